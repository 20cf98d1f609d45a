/*
 * Opens the About screen from the menu and checks its six labelled rows. It then checks the intent
 * each tap starts: a web page, the dialer, an email address and a store listing. When the package
 * manager requires a resolving activity and only a browser handles the web store link, Rate must
 * fall back to that link.
 */
package com.brivaza.bfandroid.ui.fragment

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.widget.ListView
import com.brivaza.bfandroid.AppHost
import com.brivaza.bfandroid.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutFragmentTest : AppHost() {

    @Test
    fun `shows the contact rows and opens each`() {
        val level = openFromMenu(launchRoot(), "About")
        val list = level.findViewById<ListView>(R.id.aboutListView)
        @Suppress("UNCHECKED_CAST")
        val rows = (0 until list.adapter.count).map { list.adapter.getItem(it) as Pair<String, String> }
        assertEquals(listOf("Support Url", "Call Support", "Email Support", "Copyright", "App Info", "Rate this App"), rows.map { it.first })
        // Row 4, App Info, pairs the app's name with its version.
        assertEquals("MIAA, v3.1.17", rows[4].second)
        fun tap(position: Int): Intent {
            list.performItemClick(null, position, 0)
            return nextStarted(level)
        }

        assertEquals(Uri.parse("https://support.example.org/"), tap(0).data)
        assertEquals(Intent.ACTION_DIAL, tap(1).action)
        assertEquals(Uri.parse("mailto:support@example.org"), tap(2).data)
        assertEquals(Uri.parse("market://details?id=com.brivaza.miaa"), tap(5).data)

        // without a store app, Rate opens the store's web page
        shadowOf(app).checkActivities(true)
        val store = "https://play.google.com/store/apps/details?id=com.brivaza.miaa"
        // With checkActivities(true), a start needs an activity that resolves the intent. Only the
        // web link is given one here, so the market link cannot be used and Rate takes the web
        // fallback.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(store)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        assertEquals(Uri.parse(store), tap(5).data)
    }
}
