/*
 * Hosts one screen of the app as three panes inside a DrawerLayout: a left drawer, a central area
 * and a right drawer, each filled with a fragment built from a Bundle in the launching Intent.
 * Navigation works as a stack of these activities: pushContent starts a fresh ParentActivity with
 * three new Bundles, and popContent, also reached through the back button, finishes the current
 * one so the one beneath shows again. The other public methods let callers query, toggle and lock
 * either drawer, and reach the central fragment through its tag.
 */
package com.brivaza.bfandroid.ui.activity

import android.os.Bundle
import android.widget.FrameLayout

import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentActivity

import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.ui.fragment.ContentContainerFragment
import com.brivaza.bfandroid.utils.ConstructFragment
import com.brivaza.bfandroid.utils.ConstructIntent
import com.brivaza.bfcommon.BFAnalytics
import com.brivaza.bfcommon.BFAnalyticsEventManager
import com.brivaza.bfcommon.BFApplication

class ParentActivity : FragmentActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must supply drawerLayout, leftDrawer, centralDrawer and rightDrawer, because
        // every method below looks these views up by id each time it runs.
        setContentView(R.layout.activity_root)
        // A missing extra becomes an empty Bundle, so each of the three panes always gets a
        // fragment.
        val leftBundle = this.intent.getBundleExtra("Left Bundle") ?: Bundle()
        val centralBundle = this.intent.getBundleExtra("Central Bundle") ?: Bundle()
        val rightBundle = this.intent.getBundleExtra("Right Bundle") ?: Bundle()
        extractBundles(leftBundle, centralBundle, rightBundle)
    }

    /**
     * Back always finishes this activity and then records the tap; the event is still sent because
     * finish only schedules destruction.
     */
    override fun onBackPressed() {
        popContent()
        BFAnalyticsEventManager.sendEvent(BFAnalytics.Tapped.Back)
    }

    private fun extractBundles(leftBundle: Bundle, centralBundle:Bundle, rightBundle:Bundle) {
        // commitNow adds the fragments synchronously, so the "centralFragment" tag can be looked
        // up as soon as onCreate returns. disableLiveLinearPlayer depends on that tag. A recreated
        // activity already has its panes' fragments back, so none are added again.
        if (supportFragmentManager.findFragmentByTag("centralFragment") == null) supportFragmentManager.beginTransaction()
            .add(R.id.leftDrawer, ConstructFragment.fromBundle(leftBundle))
            .add(R.id.centralDrawer, ConstructFragment.fromBundle(centralBundle), "centralFragment")
            .add(R.id.rightDrawer, ConstructFragment.fromBundle(rightBundle))
            .commitNow()
        // Both drawers get top padding equal to the status bar height so their fragments start
        // below it; this runs on every creation, including one where the fragments were restored
        // rather than added.
        this.findViewById<FrameLayout>(R.id.leftDrawer).setPadding(0,BFApplication.getStatusBarHeight(BFApplication.applicationContext().resources),0,0)
        this.findViewById<FrameLayout>(R.id.rightDrawer).setPadding(0,BFApplication.getStatusBarHeight(BFApplication.applicationContext().resources),0,0)
    }

    fun isLeftDrawerOpen(): Boolean {
        return this.findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(this.findViewById<FrameLayout>(R.id.leftDrawer))
    }

    fun isRightDrawerOpen(): Boolean {
        return this.findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(this.findViewById<FrameLayout>(R.id.rightDrawer))
    }

    /**
     * LOCKED_CLOSED closes the drawer and stops swipe gestures from opening it, while openDrawer
     * can still open it from code, so the toggle methods keep working.
     */
    fun lockLeftDrawerSwipe() {
        this.findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, this.findViewById<FrameLayout>(R.id.leftDrawer))
    }

    fun lockRightDrawerSwipe() {
        this.findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, this.findViewById<FrameLayout>(R.id.rightDrawer))
    }

    fun unlockLeftDrawerSwipe() {
        this.findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, this.findViewById<FrameLayout>(R.id.leftDrawer))
    }

    fun unlockRightDrawerSwipe() {
        this.findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, this.findViewById<FrameLayout>(R.id.rightDrawer))
    }

    /**
     * Picks close or open from the drawer's current state, so two calls in a row return it to
     * where it began.
     */
    fun toggleLeftDrawer() {
        if(isLeftDrawerOpen()) {
            this.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(this.findViewById<FrameLayout>(R.id.leftDrawer))
        } else {
            this.findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(this.findViewById<FrameLayout>(R.id.leftDrawer))
        }
    }

    fun toggleRightDrawer() {
        if(isRightDrawerOpen()) {
            this.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(this.findViewById<FrameLayout>(R.id.rightDrawer))
        } else {
            this.findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(this.findViewById<FrameLayout>(R.id.rightDrawer))
        }
    }

    /**
     * The new activity goes on top of this one, so a later popContent there brings this set of
     * panes back as it was.
     */
    fun pushContent(leftBundle: Bundle, centralBundle:Bundle, rightBundle:Bundle) {
        startActivity(ConstructIntent.toParentActivity(applicationContext, leftBundle, centralBundle, rightBundle))
    }

    fun popContent() {
        finish()
    }

    fun disableLiveLinearPlayer() {
        val centralFragment = supportFragmentManager.findFragmentByTag("centralFragment")
        // Nothing happens when no fragment carries the tag or when the central pane holds some
        // other fragment type.
        if(centralFragment != null && centralFragment is ContentContainerFragment) {
            centralFragment.disableLiveLinearPlayer()
        }
    }

}
