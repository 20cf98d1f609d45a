/*
 * Tests the broadcast list in the home layout's first container: paging from the test server,
 * headers that group broadcasts by day, taps that check access before opening PlayerActivity, the
 * location check for region-blocked broadcasts, and the empty and failure messages. The helpers
 * wait for the first page, pull broadcast ids and header labels out of the mixed items list, and
 * scroll a row into view before it is used.
 */
package com.brivaza.bfandroid.ui.fragment

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import com.brivaza.bfandroid.AppHost
import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.ui.activity.ParentActivity
import com.brivaza.bfandroid.ui.activity.PlayerActivity
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.models.api.BFBroadcast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class BroadcastCellContainerFragmentTest : AppHost() {

    private fun loadedList(root: ParentActivity): BroadcastCellContainerFragment {
        // The cast fails if the first container is some other kind of cell container.
        val list = containers(root)[0] as BroadcastCellContainerFragment
        idleUntil("the first page") { list.items.isNotEmpty() }
        return list
    }

    /**
     * items holds both BFBroadcast and CellSectionHeader entries; each helper keeps one kind, in
     * list order.
     */
    private fun ids(list: CellContainerFragment) = list.items.filterIsInstance<BFBroadcast>().map { it.id }

    private fun headers(list: CellContainerFragment) = list.items.filterIsInstance<CellSectionHeader>().map { it.label }

    /** The row that shows the broadcast, scrolled into view. */
    private fun row(list: CellContainerFragment, id: Long): View {
        val rows = list.containerRecyclerView
        // RecyclerView only has child views for laid-out rows, so the row is scrolled to first or
        // the search below cannot find it.
        rows.scrollToPosition(list.items.indexOfFirst { (it as? BFBroadcast)?.id == id })
        var row: View? = null
        idleUntil("the row of $id") {
            // A row is matched by its broadcastId text, which is the id written as a decimal
            // string.
            row = (0 until rows.childCount).map { rows.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.broadcastId)?.text == id.toString() }
            row != null
        }
        return row!!
    }

    @Test
    fun `groups broadcasts by day and loads the next page when the last row shows`() {
        // Day headers are formatted in the default time zone, which is pinned to UTC so the labels
        // do not vary between machines.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val list = loadedList(launchRoot())
        // The first page holds 25 broadcasts, with id 129 at the top.
        assertEquals(25, ids(list).size)
        assertEquals(129L, ids(list).first())
        assertEquals(listOf("December 19, 2026", "December 15, 2026", "December 12, 2026", "December 10, 2026", "December 05, 2026", "November 29, 2026"), headers(list))
        val adapter = list.containerRecyclerView.adapter!!
        // placeholder rows while more pages can load
        assertEquals(list.items.size + 24, adapter.itemCount)

        // Bringing row 104 into view triggers the next page, which takes the total to 28 and adds
        // an older day. After the last page the placeholders are gone, so itemCount equals
        // items.size.
        row(list, 104)
        idleUntil("the last page") { ids(list).size == 28 }
        assertEquals("November 27, 2026", headers(list).last())
        assertEquals(list.items.size, adapter.itemCount)
    }

    @Test
    fun `a tap checks access, then opens the player or shows the alert`() {
        val root = launchRoot()
        val list = loadedList(root)
        // Broadcast 129 is playable, so a tap on its row starts PlayerActivity with audioOnly
        // false and leaves navigation unlocked.
        row(list, 129).performClick()
        val intent = nextStarted(root)
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(129L, intent.getParcelableExtra<BFBroadcast>("broadcast")!!.id)
        assertFalse(intent.getBooleanExtra("audioOnly", true))
        assertFalse(BFApplication.navigationLocked)

        // The row's audio button starts the same activity with audioOnly set to true.
        row(list, 129).findViewById<View>(R.id.audioOnlyButton).performClick()
        assertTrue(nextStarted(root).getBooleanExtra("audioOnly", false))

        // Broadcast 128 needs a login, so the tap shows an alert instead of starting anything, and
        // navigationLocked is false again afterwards.
        row(list, 128).performClick()
        awaitAlert(BFAlertCode.loginRequired.title)
        assertFalse(BFApplication.navigationLocked)

        // While navigationLocked is set, a tap on 127 starts no activity.
        BFApplication.navigationLocked = true
        row(list, 127).performClick()
        idle()
        assertEquals(emptyList<Any>(), startedActivities(root))
    }

    @Test
    fun `a region-blocked broadcast needs the device's location`() {
        val root = launchRoot()
        val list = loadedList(root)
        // Broadcast 119 is blocked by region; with no permission and no location, the tap raises
        // the location alert.
        row(list, 119).performClick()
        awaitAlert(BFAlertCode.locationRequired.title)

        // Granting fine location and giving GPS a last known fix lets the same tap pass the check
        // and open the player with 119.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 42.36; longitude = -71.06 })
        row(list, 119).performClick()
        assertEquals(119L, nextStarted(root).getParcelableExtra<BFBroadcast>("broadcast")!!.id)
    }

    @Test
    fun `shows the empty message, and the alert when loading fails`() {
        val list = loadedList(launchRoot())
        // A title filter that matches nothing leaves no broadcasts after refresh, so the container
        // shows its empty message.
        list.filteredTitle = "no such game"
        list.refresh()
        idleUntil("the empty message") { list.containerMessage.text == "No Broadcasts" }

        // With the server down, refresh fails with the failedToLoadBroadcastSet title and message;
        // the server is started again for later tests.
        server.stop()
        list.refresh()
        awaitAlert(BFAlertCode.failedToLoadBroadcastSet.title)
        assertEquals(BFAlertCode.failedToLoadBroadcastSet.message, alertMessage())
        server.start()
    }
}
