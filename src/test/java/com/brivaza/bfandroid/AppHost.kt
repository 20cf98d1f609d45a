package com.brivaza.bfandroid

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivaza.bfandroid.ui.activity.ParentActivity
import com.brivaza.bfandroid.ui.activity.SplashActivity
import com.brivaza.bfandroid.ui.fragment.CellContainerFragment
import com.brivaza.bfandroid.ui.fragment.ContentContainerFragment
import com.brivaza.bfandroid.utils.ConstructFragmentBundle
import com.brivaza.bfcommon.BFApplication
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The host's part for the tests and the launcher: the content server stand-in on loopback, the app config URL setting
 * pointed at it, and the activities that the app asks to start.
 */
open class AppHost {

    lateinit var server: ContentServer
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = ContentServer().start()
        // Runs after start so that the server's URL is set before any splash reads the setting.
        BootStrapConfig.setAppConfigURL(RuntimeEnvironment.getApplication(), server.appConfigURL)
    }

    @After
    fun stopServer() {
        server.stop()
        // Clears the Firebase instances so the next test can initialise them again.
        FirebaseApp.clearInstancesForTest()
    }

    fun idle() {
        // Runs only the tasks due now, without moving the looper clock.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper, a frame at a time, until the condition holds, for at most 15 s of real time. */
    fun idleUntil(what: String, condition: () -> Boolean) {
        // The limit is real time because fetches run on other threads. Each pass moves the looper
        // clock one 16 ms frame, then sleeps 10 ms so those threads progress.
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
        // Runs whatever the last passing check left queued.
        idle()
    }

    /** The next activity that the given one asked to start, once it asks (permission requests aside). */
    fun nextStarted(activity: Activity): Intent {
        var intent: Intent? = null
        idleUntil("an activity start") {
            intent = shadowOf(activity).nextStartedActivity
            // Permission requests are skipped so that a permission prompt is not taken for the
            // screen start.
            intent != null && intent!!.action != PackageManager.ACTION_REQUEST_PERMISSIONS
        }
        // Never null here: idleUntil returns only after the condition saw a non-null intent, and
        // otherwise it fails.
        return intent!!
    }

    fun <T : Activity> start(activityClass: Class<T>, intent: Intent): ActivityController<T> =
        Robolectric.buildActivity(activityClass, intent).setup().visible()

    /** Launches the splash as the launcher does, then the root screen that it opens, and forgets the splash's alert. */
    fun launchRoot(): ParentActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().visible().get()
        // The root is started from the very intent the splash sent, as the launcher flow would.
        val root = start(ParentActivity::class.java, nextStarted(splash)).get()
        idleUntil("the sections") { BFApplication.getViewModelFromKey("home")!!.sections.isNotEmpty() }
        // Cleared so that later alert checks see only alerts shown after launch.
        ShadowAlertDialog.reset()
        return root
    }

    /** Pushes a level with the given central pane from the root, as the app's screens do, and starts it. */
    fun push(root: ParentActivity, central: Bundle, right: Bundle = ConstructFragmentBundle.forEmpty()): ParentActivity {
        // The left pane is empty. The new level comes from the intent the root sends.
        root.pushContent(ConstructFragmentBundle.forEmpty(), central, right)
        return start(ParentActivity::class.java, nextStarted(root)).get()
    }

    fun central(activity: ParentActivity) = activity.supportFragmentManager.findFragmentByTag("centralFragment")!!

    fun containers(activity: ParentActivity) =
        (central(activity) as ContentContainerFragment).childFragmentManager.fragments.filterIsInstance<CellContainerFragment>()

    /** Taps the menu item with the given title and starts the level that it pushes. */
    fun openFromMenu(root: ParentActivity, title: String): ParentActivity {
        val menu = root.findViewById<RecyclerView>(R.id.menuRecyclerView)
        (0 until menu.childCount).map { menu.getChildAt(it) }.first { it.findViewById<TextView>(R.id.itemTitle)?.text == title }.performClick()
        return start(ParentActivity::class.java, nextStarted(root)).get()
    }

    /** Lets a second of frames run, drawing each, so that animations driven by drawing (drawers) settle. */
    fun settle(activity: Activity) {
        val decor = activity.window.decorView
        // Drawing each frame is what drives animations that advance on draw.
        val canvas = Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888))
        // 60 frames of 16 ms is about one second.
        repeat(60) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            decor.draw(canvas)
        }
    }

    fun latestAlert(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    fun awaitAlert(title: String) = idleUntil("the alert $title") { alertTitle() == title }

    fun alertTitle() = latestAlert()?.let { shadowOf(it).title.toString() }

    fun alertMessage() = latestAlert()?.let { shadowOf(it).message.toString() }

    /** The messages of every alert shown so far. */
    fun alertMessages() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().map { shadowOf(it).message.toString() }

    /** The activities that the given one asked to start so far (permission requests aside). */
    fun startedActivities(activity: Activity) = generateSequence { shadowOf(activity).nextStartedActivity }
        .filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.toList()
}
