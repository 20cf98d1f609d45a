/*
 * Opens Edit Schools from the menu and checks that sites are listed sorted by title. A tap on a
 * row toggles that site's id in the favourites saved for the served domain, and the row's check
 * icon follows the change.
 */
package com.brivaza.bfandroid.ui.fragment

import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.brivaza.bfandroid.AppHost
import com.brivaza.bfandroid.R
import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.models.api.BFSite
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditSitesFragmentTest : AppHost() {

    @Test
    fun `lists the sites sorted and toggles a favourite of the domain`() {
        val level = openFromMenu(launchRoot(), "Edit Schools")
        assertEquals("Edit Schools", level.findViewById<TextView>(R.id.headerTitle).text)
        val list = level.findViewById<ListView>(R.id.editSitesListView)
        assertEquals(listOf("East Valley", "North High", "South Academy"), (0 until list.adapter.count).map { (list.adapter.getItem(it) as BFSite).title })
        // Builds row 0's view afresh from the adapter, so the icon shows the current favourite
        // state.
        fun checkOfFirst() = list.adapter.getView(0, null, list).findViewById<ImageView>(R.id.checkIcon).visibility

        assertEquals(View.INVISIBLE, checkOfFirst())
        list.performItemClick(list.getChildAt(0), 0, 0)
        // The favourite is saved under the served domain only; the favourites of another domain
        // stay empty.
        assertEquals(listOf(3L), SettingsManager.fetchFavoredSites(app, "miaa"))
        assertEquals(emptyList<Long>(), SettingsManager.fetchFavoredSites(app, "other"))
        assertEquals(View.VISIBLE, checkOfFirst())

        // A second tap on the same row removes the id again.
        list.performItemClick(list.getChildAt(0), 0, 0)
        assertEquals(emptyList<Long>(), SettingsManager.fetchFavoredSites(app, "miaa"))
    }
}
