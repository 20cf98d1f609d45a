/*
 * Covers SplashActivity. On launch it fetches the app config from the test server, starts
 * ParentActivity with a menu bundle, a home content bundle and an empty right bundle, and then
 * finishes. A failed fetch must leave the splash open with the network alert and start nothing.
 * The Play Services warning appears only on the first launch, and a settings flag records that it
 * was shown. A splash that is not the task root finishes without starting anything.
 */
package com.brivaza.bfandroid.ui.activity

import android.widget.ImageView
import com.brivaza.bfandroid.AppHost
import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.ui.fragment.ContentContainerFragment
import com.brivaza.bfandroid.ui.fragment.MenuFragment
import com.brivaza.bfandroid.utils.ConstructFragmentBundle
import com.brivaza.bfcommon.BootStrapConfig
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest : AppHost() {

    @Test
    fun `fetches the app config and opens the root screen`() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // A non-null animation shows the splash image is animating while the config loads.
        assertNotNull(splash.findViewById<ImageView>(R.id.splashImage).animation)
        val intent = nextStarted(splash)
        assertEquals(ParentActivity::class.java.name, intent.component!!.className)
        // Each pane's bundle names its fragment class under FRAGMENT_CLASS, and the central one
        // also carries the layout key "home".
        assertEquals(MenuFragment::class.java.name, intent.getBundleExtra("Left Bundle")!!.getString(ConstructFragmentBundle.FRAGMENT_CLASS))
        val central = intent.getBundleExtra("Central Bundle")!!
        assertEquals(ContentContainerFragment::class.java.name, central.getString(ConstructFragmentBundle.FRAGMENT_CLASS))
        assertEquals("home", central.getString("ViewModelKey"))
        assertTrue(intent.getBundleExtra("Right Bundle")!!.isEmpty)
        // The fetched config sets the API base to the server's URL with /api appended and stores
        // it in AppConfig.current.
        assertEquals(server.baseURL + "/api", AppConfig.current!!.apiBaseURL)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun `a failed fetch shows the network alert and the splash stays`() {
        // a bad status, a body that is no app config, and the server down
        for (url in listOf(server.baseURL + "/missing", server.baseURL + "/api/sections", "stop")) {
            // The "stop" entry shuts the server down instead of pointing the config URL somewhere
            // else. It comes last so the earlier cases still have a server, and the server is
            // started again after the loop.
            if (url == "stop") server.stop() else BootStrapConfig.setAppConfigURL(app, url)
            // Clearing dialogs on each pass keeps an earlier pass's alert from satisfying this
            // pass's wait.
            ShadowAlertDialog.reset()
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            idleUntil("the network alert for $url") { alertTitle() == BFAlertCode.networkError.title }
            assertFalse(splash.isFinishing)
            assertNull(shadowOf(splash).nextStartedActivity)
        }
        server.start()
    }

    @Test
    fun `warns once while Play Services are unavailable`() {
        val first = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(BFAlertCode.googlePlayServicesError.title, alertTitle())
        // The first launch sets the flag, and the second launch reads it and shows no alert.
        assertTrue(SettingsManager.fetchUserWarnedAboutGooglePlayServices(app))
        // The splash still goes on to the next screen after the warning.
        nextStarted(first)
        ShadowAlertDialog.reset()
        val second = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        nextStarted(second)
        assertNull(latestAlert())
        assertTrue(SettingsManager.fetchUserWarnedAboutGooglePlayServices(app))
    }

    @Test
    fun `a relaunch into a task that holds screens just finishes`() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java)
        shadowOf(controller.get()).setIsTaskRoot(false)
        val splash = controller.setup().get()
        // The sleep and the idle give any delayed start a chance to run, so the null check below
        // means something.
        Thread.sleep(300)
        idle()
        assertTrue(splash.isFinishing)
        assertNull(shadowOf(splash).nextStartedActivity)
    }
}
