/*
 * Drives the search screen in Robolectric the way a user would and checks what it hands on: the
 * central bundle of the results level it starts, which controls it hides, and the developer alerts
 * that typed codes and a long press on the header open. Every test first reaches the search level
 * from the root through openSearch, then works on that level's views. Results are read from the
 * intent that level starts next. The codes test also depends on the app's cache folder and the
 * saved favored sites.
 */
package com.brivaza.bfandroid.ui.fragment

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import com.brivaza.bfandroid.AppHost
import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.ui.activity.ParentActivity
import com.brivaza.bfandroid.utils.ConstructFragmentBundle
import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.models.appconfig.BFSearch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.GregorianCalendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SearchFragmentTest : AppHost() {

    /**
     * Taps the root's search button and starts a ParentActivity from the intent the root launched
     * for it, so the returned level is the search screen; the root must already be launched.
     */
    private fun openSearch(root: ParentActivity): ParentActivity {
        central(root).requireView().findViewById<View>(R.id.searchButton).performClick()
        return start(ParentActivity::class.java, nextStarted(root)).get()
    }

    @Test
    fun `search pushes the results with the title, type, section and dates`() {
        val search = openSearch(launchRoot())
        val view = central(search).requireView()
        view.findViewById<View>(R.id.sectionButton).performClick()
        // The section list comes in this order, so item 2 is Basketball, and the search below
        // sends section id 2 for it.
        assertEquals(listOf("All Sports", "Football", "Basketball", "Hockey"), shadowOf(latestAlert()).items.map { it.toString() })
        shadowOf(latestAlert()).clickOnItem(2)
        assertEquals("Basketball", view.findViewById<Button>(R.id.sectionButton).text)

        view.findViewById<View>(R.id.afterButton).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The month is zero-based, so 11 is December; the label below shows this date month first,
        // as 12-10-26.
        picker.updateDate(2026, 11, 10)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("After 12-10-26", view.findViewById<Button>(R.id.afterButton).text)

        view.findViewById<EditText>(R.id.titleEdit).setText("North")
        view.findViewById<View>(R.id.searchButton).performClick()
        // The results level gets its fragment and search fields through the Central Bundle extra
        // of the next intent the search level starts; the !! fails the test if that extra is
        // missing.
        val results = nextStarted(search).getBundleExtra("Central Bundle")!!
        assertEquals(SearchResultsFragment::class.java.name, results.getString(ConstructFragmentBundle.FRAGMENT_CLASS))
        assertEquals("North", results.getString("searchedTitle"))
        // Type 0 is the default search type; choosing sites below gives 1.
        assertEquals(0, results.getInt("searchType"))
        assertEquals(2L, results.getLong("searchedSectionId"))
        // The after date is sent as the epoch milliseconds of December 10 2026 at midnight in the
        // default time zone, which is what GregorianCalendar builds from those fields.
        assertEquals(GregorianCalendar(2026, 11, 10).timeInMillis, results.getLong("searchedAfterDate"))
        // Only the after button was set, so the before key is absent rather than stored as zero.
        assertFalse(results.containsKey("searchedBeforeDate"))

        // Switching to sites hides the section button entirely, and the next search keeps the
        // typed title but sends type 1.
        view.findViewById<View>(R.id.siteRadioButton).performClick()
        assertEquals(View.GONE, view.findViewById<View>(R.id.sectionButton).visibility)
        view.findViewById<View>(R.id.searchButton).performClick()
        assertEquals(1, nextStarted(search).getBundleExtra("Central Bundle")!!.getInt("searchType"))
    }

    @Test
    fun `taps are ignored while a drawer is open, and sites show only when allowed`() {
        val root = launchRoot()
        val search = openSearch(root)
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.searchTypeRadioGroup).visibility)
        // The tap comes only after the drawer is settled open, and the empty list of started
        // activities shows that the tap was dropped.
        search.toggleRightDrawer()
        settle(search)
        search.findViewById<View>(R.id.searchButton).performClick()
        idle()
        assertEquals(emptyList<Any>(), startedActivities(search))

        // A search level pushed from a BFSearch with false as its third argument keeps its type
        // choice INVISIBLE, unlike the VISIBLE group on the level opened from the root.
        val noSites = push(root, ConstructFragmentBundle.forSearch(BFSearch("Search", "", false), "homeSearch"))
        assertEquals(View.INVISIBLE, noSites.findViewById<View>(R.id.searchTypeRadioGroup).visibility)
    }

    @Test
    fun `hidden codes and a very long press show the developer tools`() {
        val search = openSearch(launchRoot())
        val title = search.findViewById<EditText>(R.id.titleEdit)
        // Each code is typed into the title field and sent with the IME search action.
        fun enter(code: String) {
            title.setText(code)
            title.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
        enter("@ppd&bug")
        awaitAlert("Dev Debug UI")
        assertTrue(alertMessage()!!.contains("App Config URL: ${server.appConfigURL}"))

        // A favored site is saved and the cache folder is checked first, so their loss afterwards
        // shows that the reset code cleared both.
        SettingsManager.saveFavoredSites(app, listOf(1L), "miaa")
        assertTrue(File(app.cacheDir, "bfsdk").exists())
        // The backslash keeps $ literal instead of starting a Kotlin string template.
        enter("C@\$H&RESET")
        awaitAlert("Dev options")
        assertFalse(File(app.cacheDir, "bfsdk").exists())
        assertEquals(emptyList<Long>(), SettingsManager.fetchFavoredSites(app, "miaa"))

        enter("\$upport")
        awaitAlert("Support")
        assertTrue(alertMessage()!!.contains("com.brivaza.miaa"))

        // Clears Robolectric's record of earlier dialogs, so the null check below sees only what
        // the long press opens.
        ShadowAlertDialog.reset()
        val header = search.findViewById<View>(R.id.headerTitle)
        fun touch(action: Int) = header.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1f, 1f, 0))
        // A tap, then a press held with no ACTION_UP: nothing shows after 4000 ms, and the alert
        // appears once 5000 ms have passed, so the hold needed lies between the two.
        touch(MotionEvent.ACTION_DOWN)
        touch(MotionEvent.ACTION_UP)
        touch(MotionEvent.ACTION_DOWN)
        idleFor(4000)
        assertNull(latestAlert())
        idleFor(1000)
        awaitAlert("Dev Debug UI")
    }

    /**
     * Moves the main looper's clock on by the given time and runs whatever falls due, so the
     * long-press timing is stepped without real waiting.
     */
    private fun idleFor(millis: Long) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)
    }
}
