/*
 * Runs real searches through the search screen and checks what the results level loads from the
 * test server: broadcast ids filtered by title, section and dates, site results, and the alert
 * shown when loading fails. search() builds each query by tapping the same widgets a user would,
 * then starts the level that the search button launches. loadedResults then waits until that
 * level's first child fragment holds items.
 */
package com.brivaza.bfandroid.ui.fragment

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import com.brivaza.bfandroid.AppHost
import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.ui.activity.ParentActivity
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.adapters.Cache
import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.models.api.BFSite
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SearchResultsFragmentTest : AppHost() {

    /** Searches from the root's search screen, and starts the results level that the search pushes. */
    private fun search(title: String, sites: Boolean = false, sectionItem: Int = 0, dateButton: Int = 0, day: Int = 0): ParentActivity {
        val root = launchRoot()
        central(root).requireView().findViewById<View>(R.id.searchButton).performClick()
        val search = start(ParentActivity::class.java, nextStarted(root)).get()
        search.findViewById<EditText>(R.id.titleEdit).setText(title)
        if (sites) search.findViewById<View>(R.id.siteRadioButton).performClick()
        // Item 0 stays selected unless changed, so only a positive index opens the section list; 3
        // picks Hockey in the order the search screen lists sections.
        if (sectionItem > 0) {
            search.findViewById<View>(R.id.sectionButton).performClick()
            shadowOf(latestAlert()).clickOnItem(sectionItem)
        }
        // A zero id skips the date; otherwise day is a day of December 2026, because the month
        // argument 11 is zero-based.
        if (dateButton != 0) {
            search.findViewById<View>(dateButton).performClick()
            val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
            picker.updateDate(2026, 11, day)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        idle()
        }
        search.findViewById<View>(R.id.searchButton).performClick()
        return start(ParentActivity::class.java, nextStarted(search)).get()
    }

    /**
     * Polls until the central fragment's first child is a CellContainerFragment with items. The
     * cast yields null while no child exists, and the loop stops only once results is set and
     * non-empty, so the !! below holds.
     */
    private fun loadedResults(level: ParentActivity): CellContainerFragment {
        var results: CellContainerFragment? = null
        idleUntil("the results") {
            results = central(level).childFragmentManager.fragments.firstOrNull() as CellContainerFragment?
            results?.items?.isNotEmpty() == true
        }
        return results!!
    }

    /**
     * Only BFBroadcast items are kept, in their shown order, so other cell types don't disturb the
     * id lists.
     */
    private fun broadcastIds(level: ParentActivity) = loadedResults(level).items.filterIsInstance<BFBroadcast>().map { it.id }

    @Test
    fun `broadcast results match the searched title, section and dates`() {
        // North High's hockey games are 121 (December 15) and 112 (December 10)
        assertEquals(listOf(121L, 112L), broadcastIds(search("north", sectionItem = 3)))
        // After December 11 keeps 121 (December 15) and drops 112 (December 10); before December
        // 11 keeps only 112.
        assertEquals(listOf(121L), broadcastIds(search("north", sectionItem = 3, dateButton = R.id.afterButton, day = 11)))
        assertEquals(listOf(112L), broadcastIds(search("north", sectionItem = 3, dateButton = R.id.beforeButton, day = 11)))
    }

    @Test
    fun `site results match the searched title`() {
        val results = loadedResults(search("acad", sites = true))
        // Comparing javaClass demands exactly SiteCellContainerFragment, and a subclass would
        // fail.
        assertEquals(SiteCellContainerFragment::class.java, results.javaClass)
        assertEquals(listOf("South Academy"), results.items.map { (it as BFSite).title })
    }

    @Test
    fun `a failed load shows its alert`() {
        val root = launchRoot()
        central(root).requireView().findViewById<View>(R.id.searchButton).performClick()
        val search = start(ParentActivity::class.java, nextStarted(root)).get()
        // Emptying the cache and stopping the server leave the search nothing to load, so the
        // results level must show failedToLoadContent.
        Cache(app).resetCache()
        server.stop()
        search.findViewById<View>(R.id.searchButton).performClick()
        // The level is started without get(), since only its alert is awaited.
        start(ParentActivity::class.java, nextStarted(search))
        awaitAlert(BFAlertCode.failedToLoadContent.title)
        server.start()
    }
}
