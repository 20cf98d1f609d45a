/*
 * Exercises ParentActivity under Robolectric. ParentActivity fills three fragment panes (left,
 * central and right drawers) from bundles in its intent, and adds levels by starting more
 * instances of itself. The tests launch a root level and check the fragment class in each pane.
 * They push a level and pop it, switch the live player's background playback off, and drive the
 * drawers through open, close, lock and unlock. One test recreates a level to check that restoring
 * it does not add duplicate fragments or containers.
 */
package com.brivaza.bfandroid.ui.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.brivaza.bfandroid.AppHost
import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.ui.fragment.ContentContainerFragment
import com.brivaza.bfandroid.ui.fragment.MenuFragment
import com.brivaza.bfandroid.utils.ConstructFragmentBundle
import com.brivaza.bfsdk.player.BFPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParentActivityTest : AppHost() {

    @Test
    fun `builds three panes, pushes a level and pops it`() {
        val root = launchRoot()
        val fragments = root.supportFragmentManager
        assertTrue(fragments.findFragmentById(R.id.leftDrawer) is MenuFragment)
        assertTrue(central(root) is ContentContainerFragment)
        // javaClass is compared for equality, so a Fragment subclass would fail here; the root
        // level's right pane must be the plain empty one.
        assertEquals(Fragment::class.java, fragments.findFragmentById(R.id.rightDrawer)!!.javaClass)

        val pushed = push(root, ConstructFragmentBundle.forInfo("Information", "More"))
        assertEquals("More", pushed.findViewById<TextView>(R.id.infoText).text)
        // Back on the pushed level finishes only that activity, and the root below stays alive,
        // which is why isFinishing is checked on both.
        pushed.onBackPressed()
        assertTrue(pushed.isFinishing)
        assertFalse(root.isFinishing)

        val player = root.findViewById<BFPlayer>(R.id.livePlayer)
        assertTrue(player.isBackgroundPlaybackEnabled)
        // The root's livePlayer starts with background playback on, and disableLiveLinearPlayer
        // turns it off.
        root.disableLiveLinearPlayer()
        assertFalse(player.isBackgroundPlaybackEnabled)
    }

    @Test
    fun `a missing bundle becomes an empty pane`() {
        // The intent carries no bundle extras at all, yet each of the three panes must still hold
        // a plain Fragment rather than stay empty.
        val level = start(ParentActivity::class.java, Intent(app, ParentActivity::class.java)).get()
        for (pane in listOf(R.id.leftDrawer, R.id.centralDrawer, R.id.rightDrawer)) {
            assertEquals(Fragment::class.java, level.supportFragmentManager.findFragmentById(pane)!!.javaClass)
        }
    }

    @Test
    fun `a recreated level keeps one fragment a pane and one container a row`() {
        val controller = start(ParentActivity::class.java, launchRoot().intent)
        // recreate runs a save and a restore; if restored fragments were added again, a pane id
        // would match two fragments and the count of 1 would fail.
        controller.recreate()
        val level = controller.get()
        for (pane in listOf(R.id.leftDrawer, R.id.centralDrawer, R.id.rightDrawer)) {
            assertEquals(1, level.supportFragmentManager.fragments.count { it.id == pane })
        }
        // Five containers, one for each tabbed row of the home layout.
        assertEquals(5, containers(level).size)
        assertEquals("MIAA Live", level.findViewById<TextView>(R.id.headerTitle).text)
    }

    @Test
    fun `drawers open, close, lock and unlock`() {
        val root = launchRoot()
        val drawers = root.findViewById<DrawerLayout>(R.id.drawerLayout)
        val left = root.findViewById<View>(R.id.leftDrawer)
        val right = root.findViewById<View>(R.id.rightDrawer)
        root.toggleLeftDrawer()
        // settle runs after every toggle so the drawer has finished moving before its open state
        // is read.
        settle(root)
        assertTrue(root.isLeftDrawerOpen())
        root.toggleLeftDrawer()
        settle(root)
        assertFalse(root.isLeftDrawerOpen())

        root.lockLeftDrawerSwipe()
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawers.getDrawerLockMode(left))
        root.unlockLeftDrawerSwipe()
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawers.getDrawerLockMode(left))
        // the content container locks the right drawer
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawers.getDrawerLockMode(right))
        // The right drawer starts locked closed, so it is unlocked before the toggle is expected
        // to open it.
        root.unlockRightDrawerSwipe()
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawers.getDrawerLockMode(right))
        root.toggleRightDrawer()
        settle(root)
        assertTrue(root.isRightDrawerOpen())
    }
}
