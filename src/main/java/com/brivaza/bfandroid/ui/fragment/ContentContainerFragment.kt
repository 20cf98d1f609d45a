/*
 * Builds a content screen from a view model found through the fragment's arguments. onCreateView
 * styles the header, wires the menu, back and search buttons, and registers a search view model
 * under a derived key. For live layouts it asks for a broadcast to load into livePlayer. It then
 * adds one child cell container and one footer radio tab for each supported row, all in a single
 * transaction. Tapping a tab restyles the footer and brings the matching container forward through
 * the shared selectedTabIndex and cellContainers. The lifecycle callbacks start, resume and pause
 * the player, and updateContentUI switches live layouts between a portrait view and a landscape
 * fullscreen player.
 */
package com.brivaza.bfandroid.ui.fragment

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.utils.ConstructFragmentBundle
import com.brivaza.bfandroid.utils.getParentActivity
import com.brivaza.bfcommon.BFAnalytics
import com.brivaza.bfcommon.BFAnalyticsEventManager
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.request.BroadcastRequest
import com.brivaza.bfsdk.models.appconfig.BFLayout
import com.brivaza.bfsdk.models.appconfig.BFLiveLinear
import com.brivaza.bfsdk.models.appconfig.BFRow
import com.brivaza.bfsdk.models.appconfig.BFSearch
import com.brivaza.bfsdk.models.appconfig.BFSimulatedLive
import com.brivaza.bfsdk.player.BFPlayer
import com.brivaza.bfsdk.player.FullscreenListener
import com.brivaza.bfsdk.viewmodels.ContentViewModel

/**
 * Hosts the header, a player and a footer of tabs, and keeps the footer's radio buttons
 * index-aligned with the child containers they select.
 */
class ContentContainerFragment : Fragment() {

    /**
     * Assigned in onCreateView; the lifecycle methods and helpers below read it after that.
     */
    private lateinit var livePlayer: BFPlayer
    /**
     * Index into both the footer's children and cellContainers; it starts at 0, so onResume styles
     * the first tab until another is tapped.
     */
    private var selectedTabIndex = 0
    private var isBackButtonVisible = false
    /**
     * Gains an entry only for rows that also get a tab, in the same order, so a footer child index
     * picks the matching container.
     */
    private val cellContainers = ArrayList<CellContainerFragment>()
    companion object {
        // Shared by all instances and a no-op by default; onStart replaces it with a lambda that
        // pauses this instance's player, so the instance started last is the one paused.
        var onExitContainerWithLiveLinear: () -> Unit = {}
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // getBoolean yields false when the key is absent, which shows the menu button and hides
        // the back button.
        isBackButtonVisible = requireArguments().getBoolean("isBackButtonVisible")

        val view = inflater.inflate(
            R.layout.fragment_content_container,
            container, false
        )

        // The !! throws a NullPointerException if the arguments lack this key.
        val viewModelKey = requireArguments().getString("ViewModelKey")!!
        val viewModel = BFApplication.getViewModelFromBundle(requireArguments())
        BFApplication.setDomainFrom(viewModel)

        BFAnalyticsEventManager.sendEvent(BFAnalytics.Shown.ContentContainer)

        val statusBar = view.findViewById<View>(R.id.statusBar)
        statusBar.setBackgroundColor(viewModel.primaryThemeColor)
        // Sizing the placeholder to the system status bar height keeps the header clear of the
        // bar.
        statusBar.layoutParams.height = BFApplication.getStatusBarHeight(BFApplication.applicationContext().resources)

        view.findViewById<LinearLayout>(R.id.header).setBackgroundColor(viewModel.primaryThemeColor)
        val headerTitle = view.findViewById<TextView>(R.id.headerTitle)
        headerTitle.text = viewModel.layout.mobileTitle

        val menuButton = view.findViewById<ImageButton>(R.id.menuButton)
        menuButton.setOnClickListener {
            // Each click handler here returns early while BFApplication.navigationLocked is set.
            if (BFApplication.navigationLocked) return@setOnClickListener
            getParentActivity(this).toggleLeftDrawer()
        }
        // This check and the one below are mutually exclusive: with a back button the menu is
        // hidden and left drawer swiping is locked, and without one the back button is hidden and
        // swiping is unlocked.
        if (isBackButtonVisible) {
            menuButton.visibility = View.GONE
            getParentActivity(this).lockLeftDrawerSwipe()
        }

        val backButton = view.findViewById<ImageButton>(R.id.backButton)
        backButton.setOnClickListener {
            if (BFApplication.navigationLocked) return@setOnClickListener
            BFAnalyticsEventManager.sendEvent(BFAnalytics.Tapped.Back)
            getParentActivity(this).popContent()
        }
        if (!isBackButtonVisible) {
            backButton.visibility = View.GONE
            getParentActivity(this).unlockLeftDrawerSwipe()
        }

        // Derived from the page key, for example "Home" gives "HomeSearch"; the search bundle
        // built on tap refers to the view model saved under it.
        val siteSearchModelKey = viewModelKey + "Search"
        // Defaults used when no row carries search settings; the loop keeps the last row that has
        // them, so if rows 1 and 3 both do, row 3's settings win.
        var searchConfig = BFSearch().also {
            it.title = "Search"
            it.description = "Find your favorite broadcasts with search!"
            it.showSites = true
        }
        viewModel.layout.rows?.let { rows ->
            for (row in rows) {
                if (row?.settingsParams?.search != null) {
                    searchConfig = row.settingsParams.search
                }
            }
        }
        // Built, saved and configured here so it is ready before the search button can open it.
        val siteSearchViewModel = ContentViewModel(
            BFApplication.getClientAPIInstance(requireContext()),
            requireContext(),
            viewModel.appConfig,
            siteSearchModelKey)
        BFApplication.saveViewModel(siteSearchModelKey, siteSearchViewModel)
        siteSearchViewModel.configure()

        // Only these two layout types request a broadcast; other layouts never load video into the
        // player.
        if (viewModel.layout.type == BFLayout.Type.LiveLinear) {
            configureLivePlayer(viewModel.layout.liveLinearParams)
        }
        if (viewModel.layout.type == BFLayout.Type.SimulatedLive) {
            configureLivePlayer(viewModel.layout.simulatedLiveParams)
        }

        view.findViewById<ImageButton>(R.id.searchButton).setOnClickListener {
            if (BFApplication.navigationLocked) return@setOnClickListener
            // The live stream is paused before the search screen is pushed on top of this one.
            stopLiveLiner()
            BFAnalyticsEventManager.sendEvent(BFAnalytics.Tapped.Search)
            val searchBundle = ConstructFragmentBundle.forSearch(searchConfig, siteSearchModelKey)
            val siteSearchListBundle = ConstructFragmentBundle.forInfo("Information", searchConfig.description)
            val emptyRightDrawerBundle = ConstructFragmentBundle.forEmpty()
            getParentActivity(this).pushContent(
                emptyRightDrawerBundle,
                searchBundle,
                siteSearchListBundle)
        }

        // Stays locked unless updateContentUI, for a live layout in portrait, unlocks it.
        getParentActivity(this).lockRightDrawerSwipe()

        livePlayer = view.findViewById(R.id.livePlayer)
        // A tap on fullscreen flips the requested orientation: ROTATION_90 is not portrait, so
        // portrait is requested, while ROTATION_0 requests landscape.
        livePlayer.addFullscreenListener(object : FullscreenListener {
            override fun onFullscreen() {
                // Upright or upside-down rotation counts as portrait
                val rotation = activity?.windowManager?.defaultDisplay?.rotation
                val isPortrait = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180
                if (isPortrait) {
                    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                } else {
                    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
        })

        view.findViewById<FrameLayout>(R.id.rowContainer).setBackgroundColor(viewModel.secondaryThemeColor)
        val footer = view.findViewById<RadioGroup>(R.id.footer)
        footer.setBackgroundColor(viewModel.primaryThemeColor)
        // All containers go into one transaction that commitNow runs synchronously before the
        // method returns, so their views exist by the time onResume sets elevations.
        val fragTx = childFragmentManager.beginTransaction()
        // Containers restored with a recreated fragment are dropped, so each row has one.
        childFragmentManager.fragments.filterIsInstance<CellContainerFragment>().forEach { fragTx.remove(it) }
        for (row in viewModel.layout.rows) {
            var handled = false
            // Each supported type passes the same ViewModelKey plus its row parameters under its
            // own argument key, and sets handled so a tab is created.
            when(row.type) {
                BFRow.Type.Broadcast -> {
                    val fragBundle = Bundle()
                    fragBundle.putString("ViewModelKey", viewModelKey)
                    fragBundle.putParcelable("broadcastSearchParams", row.broadcastSearchParams)
                    val frag = BroadcastCellContainerFragment()
                    frag.arguments = fragBundle
                    cellContainers.add(frag)
                    fragTx.add(R.id.rowContainer, frag)
                    handled = true
                }
                BFRow.Type.Site -> {
                    val fragBundle = Bundle()
                    fragBundle.putString("ViewModelKey", viewModelKey)
                    fragBundle.putParcelable("siteSearchParams", row.siteSearchParams)
                    val frag = SiteCellContainerFragment()
                    frag.arguments = fragBundle
                    cellContainers.add(frag)
                    fragTx.add(R.id.rowContainer, frag)
                    handled = true
                }
                BFRow.Type.EmbeddedApp -> {
                    val fragBundle = Bundle()
                    fragBundle.putString("ViewModelKey", viewModelKey)
                    fragBundle.putParcelable("embeddedAppParams", row.embeddedAppParams)
                    val frag = EmbeddedAppCellContainerFragment()
                    frag.arguments = fragBundle
                    cellContainers.add(frag)
                    fragTx.add(R.id.rowContainer, frag)
                    handled = true
                }
                BFRow.Type.News -> {
                    val fragBundle = Bundle()
                    fragBundle.putString("ViewModelKey", viewModelKey)
                    fragBundle.putParcelable("newsParams", row.newsParams)
                    val frag = NewsCellContainerFragment()
                    frag.arguments = fragBundle
                    cellContainers.add(frag)
                    fragTx.add(R.id.rowContainer, frag)
                    handled = true
                }
                BFRow.Type.VideoSourceSchedule -> {
                    val fragBundle = Bundle()
                    fragBundle.putString("ViewModelKey", viewModelKey)
                    fragBundle.putParcelable("videosourceScheduleparams", row.videoSourceScheduleSearchParams)
                    val frag = VideoSourceScheduleCellContainerFragment()
                    frag.arguments = fragBundle
                    cellContainers.add(frag)
                    fragTx.add(R.id.rowContainer, frag)
                    handled = true
                }
                else -> {}
            }
            // Rows of unsupported types get no tab
            if (!handled) {
                continue
            }
            // The cast fails if the fragment is not attached to an activity.
            val tab = RadioButton(activity as Context)
            // A null or empty mobileTitle falls back to the row's title.
            tab.text = if (row.mobileTitle.isNullOrEmpty()) {
                row.title
            } else {
                row.mobileTitle
            }
            tab.gravity = Gravity.CENTER
            tab.buttonDrawable = null
            tab.setOnClickListener {
                if (BFApplication.navigationLocked) return@setOnClickListener

                // Every tab is reset to white text on the theme color, and the tapped one is then
                // inverted to theme-colored text on white.
                val childCount = footer.childCount
                for (i in 0 until childCount) {
                    val tab = footer.getChildAt(i) as RadioButton
                    tab.setTextColor(Color.WHITE)
                    tab.setBackgroundColor(viewModel.primaryThemeColor)
                }
                val tab = it as RadioButton
                tab.setTextColor(viewModel.primaryThemeColor)
                tab.setBackgroundColor(Color.WHITE)
                // Inside this loop every container's elevation is zeroed and the previously
                // selected container is sent to the rear; the tapped tab's container is then
                // brought forward below.
                for (frag in cellContainers) {
                    frag.view?.elevation = 0.0f
                    cellContainers[selectedTabIndex].sendViewToRear()
                }
                // The footer position equals the cellContainers position because tabs and
                // containers are added together for handled rows only.
                selectedTabIndex = footer.indexOfChild(tab)
                cellContainers[selectedTabIndex].sendViewToFront()
            }

            footer.addView(tab)
        }
        fragTx.commitNow()

        // With zero or one tab there is nothing to switch between, so the footer is hidden.
        if (footer.childCount <= 1) {
            footer.visibility = View.GONE
        }

        return view
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A portrait flag from the new configuration relayouts the player and the tabs.
        updateContentUI(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
    }

    override fun onStart() {
        super.onStart()

        // Reassigned on every start so the shared hook targets this instance's player.
        onExitContainerWithLiveLinear = {
            stopLiveLiner()
        }

        livePlayer.onStart()
        // Asked again on each start while the permission is denied, and the result reaches the
        // activity's permission callback with request code 0.
        checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, 0)
    }

    override fun onResume() {
        super.onResume()

        val viewModelKey = requireArguments().getString("ViewModelKey")!!
        // The !! throws if no view model was saved under this key.
        val viewModel = BFApplication.getViewModelFromKey(viewModelKey)!!
        BFApplication.setClientWithDomain(viewModel.domain)

        // Rotation 0 or 180 counts as portrait, the same rule the fullscreen listener uses.
        val orientation = activity?.windowManager?.defaultDisplay?.rotation
        updateContentUI(orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180)
        // Background playback is re-enabled here because disableLiveLinearPlayer can turn it off
        // while the fragment is away.
        livePlayer.enableBackgroundPlayback()
        livePlayer.onResume()
        livePlayer.play()

        // This reapplies the selected-tab styling after resume, because the tab colors are only
        // set on click. A layout whose rows all lack a tab has nothing to style.
        if (requireView().findViewById<RadioGroup>(R.id.footer).childCount > 0) {
            val tab = requireView().findViewById<RadioGroup>(R.id.footer).getChildAt(selectedTabIndex) as RadioButton
            tab.setTextColor(viewModel.primaryThemeColor)
            tab.setBackgroundColor(Color.WHITE)
            for (frag in cellContainers) {
                frag.view?.elevation = 0.0f
            }
            val index = requireView().findViewById<RadioGroup>(R.id.footer).indexOfChild(tab)
            // A raised elevation of 1000 puts the selected container above the others, which were
            // zeroed just before.
            cellContainers[index].view?.elevation = 1000.0f
        }
    }

    override fun onPause() {
        super.onPause()

        // Pausing in both onPause and onStop keeps the player paused however the fragment leaves
        // the screen.
        stopLiveLiner()
    }

    override fun onStop() {
        super.onStop()

        stopLiveLiner()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Releases the player when the fragment itself is destroyed.
        livePlayer.onDestroy()
    }

    private fun stopLiveLiner() {
        livePlayer.pause()
    }

    /**
     * Public, so other code can stop background playback; the next onResume enables it again.
     */
    fun disableLiveLinearPlayer() {
        livePlayer.disableBackgroundPlayback()
    }

    private fun configureLivePlayer(liveLinearParams: BFLiveLinear?) {
        // Null parameters mean no request is made and the player stays empty.
        if (liveLinearParams == null) {
            return
        }
        val request = BroadcastRequest()
        // Asks only for the proxy broadcast on its single site, and includes unavailable
        // broadcasts.
        request.siteIds = arrayListOf(liveLinearParams.proxyBroadcastSiteId)
        request.id = liveLinearParams.proxyBroadcastId
        request.includeUnavailable = true
        // An error shows "code: message" in a dialog. A non-empty result loads its first broadcast
        // with the configured player URL, and an empty list shows "Unable to load broadcast". A
        // null response or null data does nothing, and if the activity is gone by then, no dialog
        // is shown.
        BFApplication.getBroadcasts(request, Callback { error, response ->
            error?.let {
                AlertDialog.Builder(activity ?: return@Callback)
                    .setMessage("${error.code}: ${error.message}")
                    .setNegativeButton(android.R.string.ok, null)
                    .show()
                return@Callback
            }
            response?.data?.let { data ->
                val broadcast = data.firstOrNull()
                broadcast?.let { success ->
                    success.playerURL = liveLinearParams.playerURL
                    livePlayer.loadVideo(success)
                } ?: run {
                    AlertDialog.Builder(activity ?: return@Callback)
                        .setMessage("Unable to load broadcast")
                        .setNegativeButton(android.R.string.ok, null)
                        .show()
                    return@Callback
                }
            }
        })
    }

    private fun configureLivePlayer(simulatedLiveParams: BFSimulatedLive?) {
        TODO()
    }

    private fun updateContentUI(isPortrait: Boolean) {
        // The view model is reread from the arguments on each call rather than cached.
        val viewModel = BFApplication.getViewModelFromBundle(requireArguments())
        if (viewModel.layout.type == BFLayout.Type.LiveLinear || viewModel.layout.type == BFLayout.Type.SimulatedLive) {
            if (isPortrait) {
                requireView().findViewById<View>(R.id.statusBar).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.header).visibility = View.VISIBLE
                requireView().findViewById<FrameLayout>(R.id.rowContainer).visibility = View.VISIBLE
                val metrics = DisplayMetrics()
                activity?.windowManager?.defaultDisplay?.getRealMetrics(metrics)
                // Sets a 16:9 player height from the display width; 1080 px wide gives 1080*9/16 =
                // 607 px after integer division.
                livePlayer.layoutParams.height = (metrics.widthPixels*9)/16
                updateSystemUI(false)
                if (!isBackButtonVisible) {
                    getParentActivity(this).unlockLeftDrawerSwipe()
                }
                getParentActivity(this).unlockRightDrawerSwipe()
            } else {
                requireView().findViewById<View>(R.id.statusBar).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.header).visibility = View.GONE
                requireView().findViewById<FrameLayout>(R.id.rowContainer).visibility = View.GONE
                // Landscape swaps in MATCH_PARENT params, and portrait later changes only their
                // height, so the width stays MATCH_PARENT.
                livePlayer.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
                updateSystemUI(true)
                // Any drawer left open is closed so it does not cover the fullscreen player.
                if (getParentActivity(this).isLeftDrawerOpen()) {
                    getParentActivity(this).toggleLeftDrawer()
                }
                if (getParentActivity(this).isRightDrawerOpen()) {
                    getParentActivity(this).toggleRightDrawer()
                }
                if (!isBackButtonVisible) {
                    getParentActivity(this).lockLeftDrawerSwipe()
                }
                getParentActivity(this).lockRightDrawerSwipe()
            }
        }
        // Tab widths are recomputed for every layout type; a width of 1080 with 4 tabs gives 270
        // each, and maxOf prevents division by zero when the footer is empty.
        val size = Point()
        activity?.windowManager?.defaultDisplay?.getSize(size)
        val width = size.x
        val tabWidth = width/maxOf(requireView().findViewById<RadioGroup>(R.id.footer).childCount, 1)
        for (x in 0 until requireView().findViewById<RadioGroup>(R.id.footer).childCount) {
            val button = requireView().findViewById<RadioGroup>(R.id.footer).getChildAt(x)
            button.layoutParams = LinearLayout.LayoutParams(
                tabWidth,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        }
    }

    private fun updateSystemUI(makeFullscreen: Boolean) {
        if (makeFullscreen) {
            // Hides both system bars in sticky immersive mode, so a swipe shows them only for a
            // moment.
            activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                .or(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
                .or(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                .or(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                .or(View.SYSTEM_UI_FLAG_FULLSCREEN)
                .or(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        } else {
            // Keeps only LAYOUT_STABLE, which brings both system bars back.
            activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }

    /**
     * Suppressed because the only caller passes request code 0.
     */
    @Suppress("SameParameterValue")
    private fun checkPermission(permission: String, requestCode: Int) {
        // A request is made only when the permission is currently denied.
        if (ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(requireActivity(), arrayOf(permission), requestCode)
        }
    }
}
