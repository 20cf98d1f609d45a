/*
 * Checks the two intents that ConstructIntent builds for leaving the main screen. toPlayerActivity
 * must bring its broadcast and its audio-only flag to PlayerActivity's player view. toLogin must
 * start LoginActivity showing a "not available" message. The player test first waits for the home
 * layout's first container to load, so it uses a broadcast served by the test server.
 */
package com.brivaza.bfandroid.ui.activity

import android.view.ViewGroup
import android.widget.TextView
import com.brivaza.bfandroid.AppHost
import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.utils.ConstructIntent
import com.brivaza.bfsdk.adapters.Location
import com.brivaza.bfsdk.authentication.LoginActivity
import com.brivaza.bfsdk.models.api.AppAuthLimits
import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.player.BFPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerAndLoginTest : AppHost() {

    @Test
    fun `the player intent plays the broadcast, audio only when asked`() {
        val list = containers(launchRoot())[0]
        // The first container fills its items asynchronously, so the test waits before picking a
        // broadcast from them.
        idleUntil("the broadcasts") { list.items.isNotEmpty() }
        val broadcast = list.items.filterIsInstance<BFBroadcast>().first()
        // The lone boolean, true, is the audio-only request that isAudioOnly checks below.
        val intent = ConstructIntent.toPlayerActivity(app, "home", broadcast, true, AppAuthLimits(), Location.Info())
        val player = start(PlayerActivity::class.java, intent).get().findViewById<BFPlayer>(R.id.player)
        assertEquals(broadcast.id, player.broadcast!!.id)
        assertTrue(player.isPlaying)
        assertTrue(player.isAudioOnly)
    }

    @Test
    fun `the login intent opens the sign-in stand-in`() {
        val login = start(LoginActivity::class.java, ConstructIntent.toLogin(app)).get()
        // The first child of the content view must be a TextView; the cast throws if the layout
        // puts something else there.
        val message = login.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        assertTrue(message.text.contains("not available"))
    }
}
