package com.brivaza.bfandroid

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.brivaza.bfandroid.ui.activity.ParentActivity
import com.brivaza.bfandroid.ui.activity.SplashActivity
import com.brivaza.bfcommon.BootStrapConfig
import com.brivaza.stubs.server.ContentServer
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The host's part for the tests and the launcher: the content server stand-in on loopback, the app config URL setting
 * pointed at it, and the activities that the app asks to start.
 */
open class AppHost {

    lateinit var server: ContentServer

    @Before
    fun startServer() {
        server = ContentServer().start()
        BootStrapConfig.setAppConfigURL(RuntimeEnvironment.getApplication(), server.appConfigURL)
    }

    @After
    fun stopServer() {
        server.stop()
        FirebaseApp.clearInstancesForTest()
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until the condition holds, for at most 15 s of real time. */
    fun idleUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            idle()
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
        idle()
    }

    /** The next activity that the given one asked to start, once it asks. */
    fun nextStarted(activity: Activity): Intent {
        var intent: Intent? = null
        idleUntil("an activity start") { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    fun <T : Activity> start(activityClass: Class<T>, intent: Intent): ActivityController<T> =
        Robolectric.buildActivity(activityClass, intent).setup().visible()

    /** Launches the splash as the launcher does, then the root screen that it opens, once its rows have loaded. */
    fun launchRoot(): ParentActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().visible().get()
        val root = start(ParentActivity::class.java, nextStarted(splash)).get()
        Thread.sleep(200)
        idle()
        return root
    }
}
