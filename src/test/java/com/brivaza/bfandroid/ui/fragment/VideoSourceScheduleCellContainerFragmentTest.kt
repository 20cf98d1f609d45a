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
    fun `shows schedules newest first, as broadcast or schedule cells`() {
        val root = launchRoot()
        val schedules = containers(root)[4] as VideoSourceScheduleCellContainerFragment
        idleUntil("the schedules") { schedules.containerRecyclerView.childCount == 3 }
        assertEquals(listOf(3L, 2L, 1L), schedules.items.map { (it as VSSBroadcastPair).schedule.id })
        val rows = schedules.containerRecyclerView

        rows.getChildAt(1).performClick()
        awaitAlert("Alert")
        assertEquals("Camera starts at 6 PM", alertMessage())
        rows.getChildAt(0).performClick()
        idleUntil("the default text") { alertMessage() == "No Broadcast is currently available" }

        rows.getChildAt(2).performClick()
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
