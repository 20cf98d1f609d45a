/*
 * Tests ContentContainerFragment, the central pane that renders a layout from the app config. It
 * shows a header with the title and primary color, a footer tab for each row it handles, and one
 * cell container per tab, brought to the front by elevation. Further tests cover the menu and
 * search buttons, the back button on pushed levels, and a live linear layout that plays a proxy
 * broadcast and hides the header in landscape. serveEdited restarts the test server on an edited
 * copy of its data, so error cases and extra layouts can be served.
 */
package com.brivaza.bfandroid.ui.fragment

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.brivaza.bfandroid.AppHost
import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.utils.ConstructFragmentBundle
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfcommon.BootStrapConfig
import com.brivaza.bfsdk.models.appconfig.BFSearch
import com.brivaza.bfsdk.player.BFPlayer
import com.brivaza.stubs.server.ContentServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ContentContainerFragmentTest : AppHost() {

    /**
     * This color is expected on the header background and on the text of the selected tab.
     */
    private val primary = Color.parseColor("#0D47A1")

    /**
     * Every child of the footer is cast to RadioButton, one for each tab.
     */
    private fun tabs(view: View) = view.findViewById<RadioGroup>(R.id.footer).let { footer -> (0 until footer.childCount).map { footer.getChildAt(it) as RadioButton } }

    @Test
    fun `shows the layout's title and a tab per handled row`() {
        val root = launchRoot()
        val view = central(root).requireView()
        assertEquals("MIAA Live", view.findViewById<TextView>(R.id.headerTitle).text)
        assertEquals(primary, (view.findViewById<View>(R.id.header).background as ColorDrawable).color)
        // the embedded app's mobile title is empty, so its title shows; the Settings row has no tab
        assertEquals(listOf("Games", "Schools", "Scores", "News", "Cameras"), tabs(view).map { it.text.toString() })
        // Container classes follow the row order, one container per tab.
        assertEquals(listOf(BroadcastCellContainerFragment::class.java, SiteCellContainerFragment::class.java, EmbeddedAppCellContainerFragment::class.java,
            NewsCellContainerFragment::class.java, VideoSourceScheduleCellContainerFragment::class.java), containers(root).map { it.javaClass })
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.footer).visibility)
        // The root level hides the back button; a pushed level shows it and hides the menu button
        // instead.
        assertEquals(View.GONE, view.findViewById<View>(R.id.backButton).visibility)
    }

    @Test
    fun `a tab tap brings its container to front, unless navigation is locked`() {
        val root = launchRoot()
        val tabs = tabs(central(root).requireView())
        val containers = containers(root)
        // Selecting tab 2 gives it a white background with primary text, while the other tabs keep
        // white text.
        tabs[2].performClick()
        assertEquals(Color.WHITE, (tabs[2].background as ColorDrawable).color)
        assertEquals(primary, tabs[2].currentTextColor)
        assertEquals(Color.WHITE, tabs[0].currentTextColor)
        // The chosen container is raised to elevation 1000 so it draws above the others, which
        // stay at 0.
        assertEquals(1000.0f, containers[2].requireView().elevation)
        assertEquals(0.0f, containers[0].requireView().elevation)

        // While navigationLocked is set, neither the tab tap nor search acts: container 3 stays at
        // 0 and no activity starts.
        BFApplication.navigationLocked = true
        tabs[3].performClick()
        central(root).requireView().findViewById<View>(R.id.searchButton).performClick()
        assertEquals(0.0f, containers[3].requireView().elevation)
        assertEquals(emptyList<Any>(), startedActivities(root))
    }

    @Test
    fun `the menu button toggles the menu and search pushes the search screen`() {
        val root = launchRoot()
        val view = central(root).requireView()
        view.findViewById<View>(R.id.menuButton).performClick()
        settle(root)
        assertTrue(root.isLeftDrawerOpen())

        view.findViewById<View>(R.id.searchButton).performClick()
        val intent = nextStarted(root)
        // Search pushes a level with SearchFragment in the centre under the key homeSearch,
        // carrying the config's BFSearch, and the search description in the right pane.
        val search = intent.getBundleExtra("Central Bundle")!!
        assertEquals(SearchFragment::class.java.name, search.getString(ConstructFragmentBundle.FRAGMENT_CLASS))
        assertEquals("homeSearch", search.getString("ViewModelKey"))
        assertEquals("Search broadcasts and schools.", search.getParcelable<BFSearch>("search")!!.description)
        assertEquals("Search broadcasts and schools.", intent.getBundleExtra("Right Bundle")!!.getString("text"))
    }

    @Test
    fun `a pushed level shows the back button, which pops it`() {
        // A pushed level's central pane hides the menu button, and its back button finishes that
        // level.
        val level = push(launchRoot(), ConstructFragmentBundle.forContentContainer("home", true))
        val view = central(level).requireView()
        assertEquals(View.GONE, view.findViewById<View>(R.id.menuButton).visibility)
        view.findViewById<View>(R.id.backButton).performClick()
        assertTrue(level.isFinishing)
    }

    @Test
    fun `a live linear layout plays its proxy broadcast and flips to fullscreen`() {
        val controllerRoot = launchRoot()
        // pushContent only records a started intent on the root; start builds the live level from
        // that intent, and its controller is kept for the orientation changes below.
        controllerRoot.pushContent(ConstructFragmentBundle.forEmpty(), ConstructFragmentBundle.forContentContainer("live", true), ConstructFragmentBundle.forEmpty())
        val controller = start(com.brivaza.bfandroid.ui.activity.ParentActivity::class.java, nextStarted(controllerRoot))
        val live = controller.get()
        val player = live.findViewById<BFPlayer>(R.id.livePlayer)
        // Proxy broadcast 130 arrives from the server asynchronously, so the test waits for it
        // before checking its fields.
        idleUntil("the proxy broadcast") { player.broadcast != null }
        assertEquals(130L, player.broadcast!!.id)
        assertEquals("https://stream.example.org/live.m3u8", player.broadcast!!.playerURL)
        assertTrue(player.isPlaying)

        ((player as ViewGroup).getChildAt(1) as Button).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, live.requestedOrientation)
        val landscape = Configuration(live.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
        // Delivering a landscape configuration hides the header, and delivering portrait shows it
        // again.
        controller.configurationChange(landscape)
        assertEquals(View.GONE, live.findViewById<View>(R.id.header).visibility)
        controller.configurationChange(Configuration(landscape).apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        assertEquals(View.VISIBLE, live.findViewById<View>(R.id.header).visibility)
    }

    /** Serves a copy of the content server's data, changed by the given edit. */
    private fun serveEdited(edit: (JSONObject) -> Unit) {
        // The running server is stopped before a new ContentServer on the edited file replaces it,
        // and the config URL is pointed at the new server.
        server.stop()
        val file = File.createTempFile("content", ".json").apply { deleteOnExit() }
        // Parses content.json relative to the working directory, applies edit to the parsed object
        // and writes the result to a temporary file that is deleted on exit.
        file.writeText(JSONObject(File("stubs/server/content.json").readText()).also(edit).toString())
        server = ContentServer(file).start()
        BootStrapConfig.setAppConfigURL(app, server.appConfigURL)
    }

    @Test
    fun `a live linear proxy broadcast that is not served shows an alert`() {
        serveEdited { data ->
            val broadcasts = data.getJSONArray("broadcasts")
            // first throws if no broadcast has id 130, so a change in the data fails here and not
            // later.
            broadcasts.remove((0 until broadcasts.length()).first { broadcasts.getJSONObject(it).getLong("id") == 130L })
        }
        val live = push(launchRoot(), ConstructFragmentBundle.forContentContainer("live", true))
        // With 130 no longer served, the live layout shows the load alert and its player keeps no
        // broadcast.
        idleUntil("the alert") { "Unable to load broadcast" in alertMessages() }
        assertEquals(null, live.findViewById<BFPlayer>(R.id.livePlayer).broadcast)
    }

    @Test
    fun `a layout whose rows all lack a tab shows no footer`() {
        serveEdited { data ->
            val layouts = data.getJSONObject("appConfig").getJSONObject("layouts")
            // Row 5 of the home layout is the Settings row, which gets no tab, so a layout with
            // only that row has no tabs for its footer.
            val settingsRow = layouts.getJSONObject("home").getJSONArray("rows").getJSONObject(5)
            layouts.put("settings", JSONObject().put("type", "Standard").put("mobileTitle", "Settings").put("rows", JSONArray().put(settingsRow)))
        }
        val view = central(push(launchRoot(), ConstructFragmentBundle.forContentContainer("settings", true))).requireView()
        assertEquals(emptyList<RadioButton>(), tabs(view))
        assertEquals(View.GONE, view.findViewById<View>(R.id.footer).visibility)
    }

    @Test
    fun `a live linear load error shows an alert`() {
        val root = launchRoot()
        // The server stops after the root has loaded, so only the pushed live layout's request
        // fails. Its alert message starts with "0: ".
        server.stop()
        push(root, ConstructFragmentBundle.forContentContainer("live", true))
        idleUntil("the alert") { alertMessages().any { it.startsWith("0: ") } }
        server.start()
    }
}
