/*
 * Tests MenuFragment in the left drawer: the order of its rows, when Edit Notifications appears,
 * and what each kind of tap starts. rows reads each laid-out child of the menu RecyclerView.
 * titles takes a row's group title, or its item title when there is none. tap clicks the first
 * item whose title matches.
 */
package com.brivaza.bfandroid.ui.fragment

import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivaza.bfandroid.AppHost
import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.ui.activity.ParentActivity
import com.brivaza.bfandroid.utils.ConstructFragmentBundle
import com.brivaza.bfandroid.utils.ConstructIntent
import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.authentication.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MenuFragmentTest : AppHost() {

    private fun rows(level: ParentActivity): List<View> {
        val menu = level.findViewById<RecyclerView>(R.id.menuRecyclerView)
        return (0 until menu.childCount).map { menu.getChildAt(it) }
    }

    /**
     * Group rows carry groupTitle and item rows carry itemTitle; a row with neither throws.
     */
    private fun titles(level: ParentActivity) =
        rows(level).map { (it.findViewById<TextView>(R.id.groupTitle) ?: it.findViewById(R.id.itemTitle)).text.toString() }

    /**
     * Only item rows can match, and first throws if no item has the title.
     */
    private fun tap(level: ParentActivity, title: String) = rows(level).first { it.findViewById<TextView>(R.id.itemTitle)?.text == title }.performClick()

    @Test
    fun `lists the settings with login last, then the links`() {
        // search has its own button; the configured account setting gives way to Login
        assertEquals(listOf("Settings", "Edit Schools", "Notifications", "About", "Login", "Links", "Tournament Site", "Tickets"), titles(launchRoot()))
    }

    @Test
    fun `adds Edit Notifications while the user was not warned about Play Services`() {
        launchRoot()
        // The flag is cleared after the root has launched. The level built next from a menu bundle
        // then shows Edit Notifications third, where the root showed Notifications.
        SettingsManager.saveUserWarnedAboutGoogleServices(app, false)
        val empty = ConstructFragmentBundle.forEmpty()
        val level = start(ParentActivity::class.java, ConstructIntent.toParentActivity(app, ConstructFragmentBundle.forMenu("home"), empty, empty)).get()
        assertEquals("Edit Notifications", titles(level)[2])
    }

    @Test
    fun `a tap opens its screen, the login or the link, then toggles the menu`() {
        val root = launchRoot()
        tap(root, "Edit Schools")
        val intent = nextStarted(root)
        // A screen item pushes a level with that screen's fragment in the centre and its help text
        // in the right pane. The tap also toggles the drawer, which was closed, so the drawer is
        // open afterwards.
        assertEquals(EditSitesFragment::class.java.name, intent.getBundleExtra("Central Bundle")!!.getString(ConstructFragmentBundle.FRAGMENT_CLASS))
        assertEquals("Pick your favourite schools.", intent.getBundleExtra("Right Bundle")!!.getString("text"))
        settle(root)
        assertTrue(root.isLeftDrawerOpen())

        tap(root, "Login")
        val login = nextStarted(root)
        // Login starts LoginActivity and passes along the current layout key.
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals("home", login.getStringExtra("ViewModelKey"))

        tap(root, "Tickets")
        assertEquals(Uri.parse("https://tickets.example.org/"), nextStarted(root).data)
        // The logo button opens a fixed vendor web page as a view intent.
        root.findViewById<View>(R.id.logoButton).performClick()
        assertEquals(Uri.parse("https://www.vendor.example/"), nextStarted(root).data)
    }
}
