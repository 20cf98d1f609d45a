/*
 * Builds a search form: it reads a BFSearch and a view-model key from the fragment arguments,
 * themes the header and a broadcast/site toggle, and wires the filter and search buttons. Section
 * and date choices come back from separate click-listener classes through setSelectedSection,
 * setAfterDate and setBeforeDate, which store them in fields and relabel their buttons. The search
 * button packs the typed title, the search type, the section id and both dates into a results
 * bundle under a new view model, then asks the parent activity to push it. While resumed the
 * screen is held in portrait, and onPause releases that. Several handlers return early while
 * navigation is locked or either drawer is open.
 */
package com.brivaza.bfandroid.ui.fragment

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.brivaza.bfandroid.BuildConfig
import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.utils.ConstructFragmentBundle
import com.brivaza.bfandroid.utils.getParentActivity
import com.brivaza.bfcommon.BFAnalytics
import com.brivaza.bfcommon.BFAnalyticsEventManager
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfcommon.BootStrapConfig
import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.adapters.Cache
import com.brivaza.bfsdk.models.api.BFSection
import com.brivaza.bfsdk.models.appconfig.BFSearch
import com.brivaza.bfsdk.viewmodels.ContentViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SearchFragment : Fragment() {
    /**
     * Only the two radio handlers change this, and the search button sends it unchanged; it starts
     * at 0, which matches the broadcast button being styled as selected at creation.
     */
    private var selectedSearchType: Int = 0 // 0 = broadcasts, 1 = sites
    /**
     * A synthetic section with id 0 that acts as the default, so a search with no section picked
     * sends id 0.
     */
    internal lateinit var allSection: BFSection
    internal lateinit var selectedSection: BFSection
    /**
     * Both dates stay null until a date listener sets them, and a null date is sent as a null
     * time.
     */
    internal var afterDate: Date? = null
    internal var beforeDate: Date? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Both arguments must be present, because the !! throws NullPointerException if either is
        // missing.
        val search = requireArguments().getParcelable<BFSearch>("search")!!
        val view = inflater.inflate(R.layout.fragment_search, container, false)
        val vmKey = requireArguments().getString("ViewModelKey")!!
        // The view model must already be saved under this key in BFApplication, or the !! throws.
        val viewModel = BFApplication.getViewModelFromKey(vmKey)!!
        view.setBackgroundColor(viewModel.secondaryThemeColor)

        // selectedSection must be set before the buttons are wired, because reading a lateinit
        // field before assignment throws UninitializedPropertyAccessException.
        allSection = BFSection()
        allSection.id = 0
        allSection.title = "All ${viewModel.labels.sectionLabelPlural}"

        selectedSection = allSection

        configureHeader(view, viewModel, search)
        configureSearchButtons(view, viewModel, vmKey, search)

        return view
    }

    override fun onResume() {
        super.onResume()
        this.requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        val size = Point()
        activity?.windowManager?.defaultDisplay?.getSize(size)

        // The shorter screen edge is taken as the portrait width, so the result does not depend on
        // which way the display was turned when the size was read.
        val width = size.x.coerceAtMost(size.y)
        // Each toggle gets half of the width left after an 80 dp margin; at 1080 px wide and
        // density 2.625, (1080 − 210) / 2 = 435 px.
        val buttonWidth = ((width - dpToPx(80.0)) / 2)

        // The layout params are replaced on every resume, so any width set in the layout XML is
        // overwritten.
        requireView()
            .findViewById<RadioButton>(R.id.broadcastRadioButton)
            .layoutParams = LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.MATCH_PARENT )
        requireView()
            .findViewById<RadioButton>(R.id.siteRadioButton)
            .layoutParams = LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.MATCH_PARENT )
    }

    override fun onPause() {
        super.onPause()
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    private fun configureHeader(view: View, vm: ContentViewModel, search: BFSearch) {
        val statusBarLayout = view.findViewById<View>(R.id.statusBar)
        statusBarLayout.setBackgroundColor(vm.primaryThemeColor)
        val statusBarLayoutParams = statusBarLayout.layoutParams
        // The spacer takes the status-bar height reported by BFApplication.
        statusBarLayoutParams.height = BFApplication.getStatusBarHeight(BFApplication.applicationContext().resources)

        val headerLayout = view.findViewById<LinearLayout>(R.id.header)
        headerLayout.setBackgroundColor(vm.primaryThemeColor)
        val headerTitle = view.findViewById<TextView>(R.id.headerTitle)
        headerTitle.text = search.title

        view.findViewById<ImageButton>(R.id.backButton).setOnClickListener{
            if (BFApplication.navigationLocked) return@setOnClickListener
            BFAnalyticsEventManager.sendEvent(BFAnalytics.Tapped.Back)
            getParentActivity().popContent()
        }

        getParentActivity().lockLeftDrawerSwipe()

        view.findViewById<ImageButton>(R.id.infoButton).setOnClickListener {
            if (BFApplication.navigationLocked) return@setOnClickListener
           getParentActivity().toggleRightDrawer()
        }

        setOnVeryLongClickListener(headerTitle) {
            if (BFApplication.navigationLocked) return@setOnVeryLongClickListener
            showDevDebugAlert()
        }
    }

    private fun configureSearchButtons(view: View, vm: ContentViewModel, vmKey: String, search: BFSearch) {
        val radioGroup = view.findViewById<RadioGroup>(R.id.searchTypeRadioGroup)
        val showSites = search.isShowSites
        // INVISIBLE keeps the group's space in the layout, where GONE would remove it;
        // selectedSearchType then stays 0, so searches are broadcast searches.
        if (!showSites) {
            radioGroup.visibility = View.INVISIBLE
        }

        val broadcastRadioButton = view.findViewById<RadioButton>(R.id.broadcastRadioButton)
        broadcastRadioButton.text = vm.labels.broadcastLabelPlural
        broadcastRadioButton.setTextColor(vm.secondaryThemeColor)
        broadcastRadioButton.setBackgroundColor(Color.WHITE)
        // The selected toggle gets a white background with secondary-theme text, and the other
        // toggle is inverted; each handler sets both buttons.
        broadcastRadioButton.setOnClickListener {
            if (isFunctionalLock()) return@setOnClickListener

            requireView().findViewById<RadioButton>(R.id.siteRadioButton).setTextColor(Color.WHITE)
            requireView().findViewById<RadioButton>(R.id.siteRadioButton).setBackgroundColor(vm.secondaryThemeColor)

            broadcastRadioButton.setTextColor(vm.secondaryThemeColor)
            broadcastRadioButton.setBackgroundColor(Color.WHITE)

            // Broadcast searches show the section and date filters.
            requireView().findViewById<Button>(R.id.sectionButton).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.afterButton).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.beforeButton).visibility = View.VISIBLE
            selectedSearchType = 0
        }

        val siteRadioButton = view.findViewById<RadioButton>(R.id.siteRadioButton)
        siteRadioButton.text = vm.labels.siteLabelPlural
        siteRadioButton.setTextColor(Color.WHITE)
        siteRadioButton.setBackgroundColor(vm.secondaryThemeColor)
        siteRadioButton.setOnClickListener {
            if (isFunctionalLock()) return@setOnClickListener

            broadcastRadioButton.setTextColor(Color.WHITE)
            broadcastRadioButton.setBackgroundColor(vm.secondaryThemeColor)

            siteRadioButton.setTextColor(vm.secondaryThemeColor)
            siteRadioButton.setBackgroundColor(Color.WHITE)

            // Hiding the filters does not clear selectedSection, afterDate or beforeDate, so
            // earlier picks are still sent when a site search runs.
            requireView().findViewById<Button>(R.id.sectionButton).visibility = View.GONE
            requireView().findViewById<Button>(R.id.afterButton).visibility = View.GONE
            requireView().findViewById<Button>(R.id.beforeButton).visibility = View.GONE
            selectedSearchType = 1
        }

        val titleEdit = view.findViewById<EditText>(R.id.titleEdit)
        // The text is lowercased with Locale.ROOT, and so are the command strings, so matching
        // ignores case; the listener returns true for every editor action, and the search itself
        // runs only from the search button.
        titleEdit.setOnEditorActionListener { _, _, _ ->
            val searchField = titleEdit.text.toString().lowercase(Locale.ROOT)

            // Hidden developer tools
            val ppdBug = "@PPD&BUG".lowercase(Locale.ROOT)
            val cashReset = "C@\$H&RESET".lowercase(Locale.ROOT)
            val support = "\$upport".lowercase(Locale.ROOT)

            // With no else branch, any other text does nothing.
            when (searchField) {
                ppdBug -> { showDevDebugAlert() }
                cashReset -> { devResetCache() }
                support -> { BFApplication.showSupportAlert(parentFragmentManager) }
            }

            true
        }

        val sectionButton = view.findViewById<Button>(R.id.sectionButton)
        sectionButton.text = "Select ${vm.labels.sectionLabelPlural}"
        // The listener holds this fragment and reports the chosen section back through
        // selectSection.
        sectionButton.setOnClickListener(
            SearchSectionClickListener(
                this,
                vm
            )
        )

        view.findViewById<Button>(R.id.afterButton).setOnClickListener(
            SearchAfterDateClickListener(
                this
            )
        )

        view.findViewById<Button>(R.id.beforeButton).setOnClickListener(
            SearchBeforeDateClickListener(
                this
            )
        )

        view.findViewById<Button>(R.id.searchButton).setOnClickListener {
            if (isFunctionalLock()) return@setOnClickListener

            // The derived key for vmKey "home" is "homeResult"; each search builds a fresh
            // ContentViewModel and saves it under that same key.
            val searchVMKey = "${vmKey}Result"
            val searchVM = ContentViewModel(
                BFApplication.getClientAPIInstance(requireContext()),
                this.requireContext(),
                vm.appConfig,
                searchVMKey
            )
            BFApplication.saveViewModel(searchVMKey, searchVM)
            // The domain is taken from the new view model before the result bundle is built.
            BFApplication.setDomainFrom(searchVM)
            // Dates are passed as epoch milliseconds through Date.time, and a null date stays
            // null.
            val argsBundleMain = ConstructFragmentBundle.forSearchResults(
                titleEdit.text.toString(),
                selectedSearchType,
                selectedSection.id,
                afterDate?.time,
                beforeDate?.time,
                searchVMKey
            )
            // The same empty bundle is passed in the first and third positions around the main
            // bundle.
            val argsBundleToolbarRight = ConstructFragmentBundle.forEmpty()
            getParentActivity().pushContent(
                argsBundleToolbarRight,
                argsBundleMain,
                argsBundleToolbarRight)
        }
    }

    /**
     * Java callers see this method under the JVM name selectSection.
     */
    @JvmName("selectSection")
    internal fun setSelectedSection(sectionForButton: BFSection) {
        selectedSection = sectionForButton
        val sectionButton = requireView().findViewById<Button>(R.id.sectionButton)
        sectionButton.text = selectedSection.title
    }

    @JvmName("selectAfterDate")
    internal fun setAfterDate(selectedAfterDate: Date?) {
        afterDate = selectedAfterDate
        val afterButton = requireView().findViewById<Button>(R.id.afterButton)
        // The pattern gives a two-digit month, day and year joined by hyphens, formatted with the
        // default locale.
        val sdf = SimpleDateFormat("MM-dd-yy")
        afterButton.text = "After ${sdf.format(afterDate)}"
    }

    @JvmName("selectBeforeDate")
    internal fun setBeforeDate(selectedBeforeDate: Date?) {
        // The stored value replaces any earlier before-date, and the new value is shown on the
        // button.
        beforeDate = selectedBeforeDate
        val beforeButton = requireView().findViewById<Button>(R.id.beforeButton)
        val sdf = SimpleDateFormat("MM-dd-yy")
        beforeButton.text = "Before ${sdf.format(beforeDate)}"
    }

    /**
     * Rounds up to whole pixels; 80 dp at density 1.3312 gives 106.496, which becomes 107.
     */
    private fun dpToPx(dps: Double): Int {
        var displayMetrics = DisplayMetrics()
        // If the activity is gone, the metrics keep their defaults.
        this.activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        return Math.ceil(dps * displayMetrics.density).toInt()
    }

    private fun showDevDebugAlert() {
        // trimIndent removes the shared leading indentation, so each line of the alert starts at
        // column zero.
        val message = """
                App Version: ${BuildConfig.VERSION_NAME} (${BuildConfig.BuildNumber})  (${BuildConfig.GitHash})
                App Git Branch: ${BuildConfig.GitBranch}
                Flavor: ${BuildConfig.FLAVOR}
                BuildType: ${BuildConfig.BUILD_TYPE}
                SDK Version Code: 160486802246 (${BuildConfig.SDKGitHash})
                SDK Version Name: 1.0.13
                SDK Git Branch: ${BuildConfig.SDKGitBranch}
                App Config URL: ${BootStrapConfig.getAppConfigURL(
            BootStrapConfig.getConfigType(),
            BFApplication.applicationContext()
        )}
                """.trimIndent()

        // The alert is shown through the parent fragment manager.
        BFApplication.showAlert(this.parentFragmentManager, "Dev Debug UI", message)
    }

    /**
     * The local cache and the settings for the current domain are both cleared, and then an alert
     * confirms it.
     */
    private fun devResetCache() {
        val cache = Cache(BFApplication.applicationContext())
        cache.resetCache()
        SettingsManager.reset(this.requireContext(), BFApplication.getDomain())
        BFApplication.showAlert(this.parentFragmentManager, "Dev options", "Cache has been reset")
    }

    private fun setOnVeryLongClickListener(view: View, onLongPressCallback: () -> Unit) {
        // This installs a touch listener on the view, which replaces any touch listener set
        // earlier.
        view.setOnTouchListener(VeryLongClickTouchListener(onLongPressCallback))
    }

    /**
     * True while either drawer is open; the toggle and search handlers use it to ignore taps.
     */
    internal fun isFunctionalLock(): Boolean {
        return getParentActivity().isRightDrawerOpen() || getParentActivity().isLeftDrawerOpen()
    }
}
