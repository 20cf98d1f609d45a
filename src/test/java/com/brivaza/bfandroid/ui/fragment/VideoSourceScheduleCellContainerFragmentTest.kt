/*
 * Checks the schedule container at index 4 of the root: its paging, the order of its items, and
 * what tapping each kind of cell does, plus the alert shown when loading fails.
 */
package com.brivaza.bfandroid.ui.fragment

import com.brivaza.bfandroid.AppHost
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.viewmodels.VSSBroadcastPair
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoSourceScheduleCellContainerFragmentTest : AppHost() {

    @Test
    fun `shows schedules newest first, a page at a time, as broadcast or schedule cells`() {
        val root = launchRoot()
        val schedules = containers(root)[4] as VideoSourceScheduleCellContainerFragment
        fun ids() = schedules.items.map { (it as VSSBroadcastPair).schedule.id }
        // A first page of 25 holds ids 28 down to 4, so position p holds schedule 28 − p.
        idleUntil("the first page") { schedules.items.size == 25 }
        assertEquals((28L downTo 4L).toList(), ids())
        val rows = schedules.containerRecyclerView

        // scrolling to the last row (a broadcast cell) loads the next page below it
        rows.scrollToPosition(24)
        // Reaching position 24, the last row of the first page, brings the last three schedules,
        // for 28 in all.
        idleUntil("the next page") { schedules.items.size == 28 }
        assertEquals((28L downTo 1L).toList(), ids())
        rows.scrollToPosition(27)
        idle()
        fun row(position: Int) = rows.findViewHolderForAdapterPosition(position)!!.itemView

        // Row 26 is schedule 2, whose message is shown; row 25 is schedule 3, which gets the
        // default text; row 27 is schedule 1, whose cell starts broadcast 105.
        row(26).performClick()
        awaitAlert("Alert")
        assertEquals("Camera starts at 6 PM", alertMessage())
        row(25).performClick()
        idleUntil("the default text") { alertMessage() == "No Broadcast is currently available" }

        row(27).performClick()
        assertEquals(105L, nextStarted(root).getParcelableExtra<BFBroadcast>("broadcast")!!.id)
    }

    @Test
    fun `shows the alert when loading fails`() {
        val root = launchRoot()
        server.stop()
        (containers(root)[4] as VideoSourceScheduleCellContainerFragment).refresh()
        awaitAlert(BFAlertCode.failedToLoadBroadcast.title)
        server.start()
    }
}
