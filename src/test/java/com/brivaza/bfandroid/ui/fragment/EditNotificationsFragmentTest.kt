/*
 * Opens Notifications from the menu. Checks that the expandable list shows sites sorted by title,
 * and that tapping children saves notification topics through SettingsManager. Select All
 * subscribes every section of the site, a single row subscribes only its own section, and a second
 * tap removes them again.
 */
package com.brivaza.bfandroid.ui.fragment

import android.widget.CheckedTextView
import android.widget.ExpandableListView
import com.brivaza.bfandroid.AppHost
import com.brivaza.bfandroid.R
import com.brivaza.bfsdk.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditNotificationsFragmentTest : AppHost() {

    @Test
    fun `select all and single rows subscribe the topics of a site's sections`() {
        val list = openFromMenu(launchRoot(), "Notifications").findViewById<ExpandableListView>(R.id.editNotificationsExpandableListView)
        val adapter = list.expandableListAdapter
        assertEquals(listOf("East Valley", "North High", "South Academy"), (0 until adapter.groupCount).map { (adapter.getGroup(it) as NotificationSite).site.title })
        list.expandGroup(0)
        idle()
        fun tap(child: Int) {
            // A group and child pair becomes the flat list position that performItemClick expects,
            // which counts the group rows and the expanded children.
            val position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child))
            list.performItemClick(null, position, 0)
        }
        // Asks the adapter for a new child view and reads its check mark.
        fun checked(child: Int) = (adapter.getChildView(0, child, false, null, list) as CheckedTextView).isChecked

        // East Valley is site 3; its rows are Select All, Basketball (2), Football (1), Hockey (3)
        tap(0)
        // Each topic joins a domain, site id 3 and a section id, in the row order Basketball (2),
        // Football (1), Hockey (3).
        assertEquals(listOf("miaa.3.2", "miaa.3.1", "miaa.3.3"), SettingsManager.fetchNotificationTopics(app))
        assertTrue(checked(0))
        tap(0)
        assertEquals(emptyList<String>(), SettingsManager.fetchNotificationTopics(app))

        tap(2)
        assertEquals(listOf("miaa.3.1"), SettingsManager.fetchNotificationTopics(app))
        assertTrue(checked(2))
        // Checking one section does not check Select All.
        assertFalse(checked(0))
        tap(2)
        assertEquals(emptyList<String>(), SettingsManager.fetchNotificationTopics(app))
    }
}
