/*
 * Checks what three more containers of the home layout show once they load. The site list is at
 * index 1, the embedded app's web page at index 2 and the news list at index 3. Each check reads
 * the rendered rows, or the URL the WebView loaded last.
 */
package com.brivaza.bfandroid.ui.fragment

import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.brivaza.bfandroid.AppHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CellContainersTest : AppHost() {

    private fun shownTitles(container: CellContainerFragment): List<String> {
        // Waits for at least one row, then reads each laid-out row as a TextView; rows that are
        // not laid out are not included.
        idleUntil("the rows") { container.containerRecyclerView.childCount > 0 }
        val rows = container.containerRecyclerView
        return (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun `a site row lists the sites`() {
        assertEquals(listOf("North High", "South Academy", "East Valley"), shownTitles(containers(launchRoot())[1]))
    }

    @Test
    fun `an embedded app row shows the app's page`() {
        // The WebView is expected as the fourth child of the container's root view; the index and
        // the cast break if the layout changes.
        val page = (containers(launchRoot())[2].requireView() as ViewGroup).getChildAt(3) as WebView
        assertEquals("https://scores.example.org/", shadowOf(page).lastLoadedUrl)
    }

    @Test
    fun `a news row lists the news, newest first`() {
        // The expected titles are in newest-first order, so the test fails if the container keeps
        // any other order.
        assertEquals(listOf("East Valley hockey schedule released", "North High wins the league opener", "South Academy adds a camera in the gym"),
            shownTitles(containers(launchRoot())[3]))
    }
}
