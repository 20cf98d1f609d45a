/*
 * Builds the navigation drawer's menu from the view model's layout and links, and routes taps on
 * its entries. onCreateView finds the settings row and passes it to configureMenuItems, which
 * flattens it into one list of group headers followed by their items. MenuAdapter renders that
 * list with two kinds of holder. A tap in MenuItemViewHolder sends an analytics event and calls
 * back into menuItemClicked, which chooses a screen, intent or browser tab by the item's setting
 * type and then toggles the drawer.
 */
package com.brivaza.bfandroid.ui.fragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.brivaza.bfandroid.BuildConfig
import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.utils.ConstructFragmentBundle
import com.brivaza.bfandroid.utils.ConstructIntent
import com.brivaza.bfandroid.utils.getParentActivity
import com.brivaza.bfcommon.BFAnalytics
import com.brivaza.bfcommon.BFAnalyticsEventManager
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.models.appconfig.BFAbout
import com.brivaza.bfsdk.models.appconfig.BFEditNotifications
import com.brivaza.bfsdk.models.appconfig.BFEditSites
import com.brivaza.bfsdk.models.appconfig.BFRow
import com.brivaza.bfsdk.models.appconfig.BFSearch
import com.brivaza.bfsdk.models.appconfig.BFSetting
import com.brivaza.bfsdk.models.appconfig.BFSettings
import com.brivaza.bfsdk.models.appconfig.BFUserManagement
import com.brivaza.bfsdk.viewmodels.ContentViewModel

class MenuFragment : Fragment() {

    // MARK: Overrides
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment returns this view and the framework attaches
        // it to the container.
        val rootView = inflater.inflate(R.layout.fragment_menu, container, false)

        // The key must be in the arguments or the !! throws. It is handed to the adapter and
        // holders so that taps can open content and the login intent for the same view model.
        val viewModelKey = requireArguments().getString("ViewModelKey")!!
        val viewModel = BFApplication.getViewModelFromBundle(requireArguments())
        // Only the last Settings row counts, and null rows are passed over. With no such row or no
        // params, an empty BFSettings is used, so the menu still shows Login and the links.
        val menuSettings = (viewModel.layout.rows?.lastOrNull { it?.type == BFRow.Type.Settings }?.settingsParams) ?: BFSettings()

        val menuItems = configureMenuItems(menuSettings, viewModel)

        rootView.findViewById<RecyclerView>(R.id.menuRecyclerView).apply {
            layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            // The adapter keeps the fragment itself so that its holders can call menuItemClicked.
            adapter = MenuAdapter(this@MenuFragment, menuItems, viewModelKey, viewModel.primaryThemeColor)
        }
        configureLogo(rootView, viewModel.whiteLabeled, viewModel.primaryThemeColor)
        return rootView
    }

    // MARK: Configuration Helpers
    private fun configureLogo(rootView: View, isWhiteLabeled: Boolean, primaryColor: Int) {
        val logoButton = rootView.findViewById<ImageButton>(R.id.logoButton)
        // The activity is looked up when the logo is tapped, so requireActivity throws if the
        // fragment is detached by then.
        logoButton.setOnClickListener {
            val builder = CustomTabsIntent.Builder()
            builder.setToolbarColor(primaryColor)
            builder.setShowTitle(true)
            builder.setStartAnimations(requireActivity(), R.anim.slide_in_right, R.anim.slide_out_left)
            builder.setExitAnimations(requireActivity(), R.anim.slide_in_left, R.anim.slide_out_right)
            val customTabsIntent = builder.build()
            customTabsIntent.launchUrl(requireActivity(), Uri.parse("https://www.vendor.example/"))
        }
        // Hiding the button leaves its click listener in place; it just cannot be reached.
        if (isWhiteLabeled) {
            logoButton.visibility = View.GONE
        }
    }

    /**
     * Returns a flat list: the Settings header, its items, the Links header, then its items. For
     * example, configured items About, EditSites and Search with two links give seven entries:
     * Settings, About, EditSites, Login, Links, link1, link2.
     */
    private fun configureMenuItems(menuSettings: BFSettings, viewModel: ContentViewModel): ArrayList<MenuBaseItem> {
        val settingsItems = ArrayList<MenuItem>()
        val linkItems = ArrayList<MenuItem>()

        if (!SettingsManager.fetchUserWarnedAboutGooglePlayServices(requireContext())) {
            // This writes into menuSettings, which can be an object held by the view model rather
            // than a fresh default.
            menuSettings.editNotifications = BFEditNotifications().apply {
                title = "Edit Notifications"
                description = "Select which types of " + viewModel.labels.broadcastLabelPlural.toLowerCase() + " you'd like to receive remote notifications for."
            }
        }

        menuSettings.items.forEach {
            // Search has its own button in the header, so the menu leaves it out.
            if (it is BFSearch) {
                return@forEach
            }

            // Builds whose flavor name contains "fire" never list notification editing, even if it
            // is configured.
            if (BuildConfig.FLAVOR.contains("fire") && it is BFEditNotifications) {
                return@forEach
            }

            // Any configured user-management entry is dropped here, so exactly one Login entry
            // appears, added below.
            if (it is BFUserManagement) {
                return@forEach
            }

            // Setting items carry no link, so a tap on them is routed by the setting's type.
            settingsItems.add(MenuItem(it.title, null, it))
        }

        val loginSetting = BFUserManagement()
        // Login always comes last in the Settings group.
        settingsItems.add(MenuItem("Login", null, loginSetting))

        viewModel.links.forEach {
            // Link items carry no setting, so they fall to the else branch of menuItemClicked and
            // open in the browser.
            linkItems.add(MenuItem(it.label, it.url, null))
        }

        val settingsGroup = MenuGroup("Settings", settingsItems)
        val linksGroup = MenuGroup("Links", linkItems)

        val newMenuItems = ArrayList<MenuBaseItem>()
        newMenuItems.add(settingsGroup)
        newMenuItems.addAll(settingsGroup.items)
        newMenuItems.add(linksGroup)
        newMenuItems.addAll(linksGroup.items)

        return newMenuItems
    }

    private fun menuItemClicked(menuItem: MenuItem, viewModelKey: String, primaryColor: Int) {
        val bundle = ConstructFragmentBundle.forEmpty()
        // Setting items get an information bundle built from their description as the
        // confirmation; link items get an empty one.
        val confirmation = if (menuItem.setting != null) {
            ConstructFragmentBundle.forInfo("Information", menuItem.setting.description)
        } else {
            ConstructFragmentBundle.forEmpty()
        }

        when (menuItem.setting) {
            is BFEditSites -> {
                val editSitesBundle = ConstructFragmentBundle.forEditSites(viewModelKey, menuItem.setting)
                getParentActivity().pushContent(bundle, editSitesBundle, confirmation)
            }
            is BFUserManagement -> {
                val intent = if ("com.vendor.client".equals("com.vendor.debug", ignoreCase = true)) {
                    ConstructIntent.toDebugLogin(BFApplication.applicationContext())
                } else {
                    ConstructIntent.toLogin(BFApplication.applicationContext())
                }
                intent.putExtra("ViewModelKey", viewModelKey)
                activity?.startActivity(intent)
            }
            is BFEditNotifications -> {
                val editNotificationsBundle = ConstructFragmentBundle.forEditNotification(viewModelKey)
                getParentActivity().pushContent(bundle, editNotificationsBundle, confirmation)
            }
            is BFAbout -> {
                val editAboutBundle = ConstructFragmentBundle.forAbout(viewModelKey, menuItem.setting)
                getParentActivity().pushContent(bundle, editAboutBundle, confirmation)
            }
            else -> {
                // Covers links and any setting type not matched above. A setting with no link
                // opens nothing, but the drawer still toggles.
                val customTabsIntent = ConstructIntent.toWebBrowser(requireActivity(), primaryColor)
                menuItem.link?.let {
                    customTabsIntent.launchUrl(getParentActivity(), it)
                }
            }
        }
        // Runs after every branch, including the one that starts the login activity.
        getParentActivity().toggleLeftDrawer()
    }

    // MARK: Adapter
    private class MenuAdapter(private val menuFragment: MenuFragment, private val menuItems: ArrayList<MenuBaseItem>, private val viewModelKey: String, private val primaryColor: Int) : RecyclerView.Adapter<ViewHolder>() {

        /**
         * View types returned by getItemViewType; onCreateViewHolder picks the layout and holder
         * class by them.
         */
        private companion object {
            const val ITEM_TYPE_ITEM = 0
            const val ITEM_TYPE_GROUP = 1
        }

        // Method: RecyclerView.Adapter
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            if (viewType == ITEM_TYPE_GROUP) {
                val menuGroupViewHolder = LayoutInflater.from(parent.context).inflate(R.layout.view_holder_menu_group, parent, false)
                return MenuGroupViewHolder(menuGroupViewHolder)
            } else {
                val menuItemViewHolder = LayoutInflater.from(parent.context).inflate(R.layout.view_holder_menu_item, parent, false)
                return MenuItemViewHolder(menuItemViewHolder, menuFragment, viewModelKey, primaryColor)
            }
        }

        // Method: RecyclerView.Adapter
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // A holder is bound only if its class matches the entry's class. Otherwise it keeps
            // its previous content, which depends on getItemViewType agreeing with this check.
            val menuItem = menuItems[position]
            when (menuItem) {
                is MenuGroup -> {
                    if (holder is MenuGroupViewHolder) {
                        holder.menuGroup = menuItem
                    }
                }
                is MenuItem -> {
                    if (holder is MenuItemViewHolder) {
                        holder.menuItem = menuItem
                    }
                }
            }
        }

        // Method: RecyclerView.Adapter
        override fun getItemCount(): Int = menuItems.size

        /**
         * Only MenuGroup entries count as headers; every other entry uses the item layout.
         */
        override fun getItemViewType(position: Int): Int {
            val menuItem = menuItems[position]
            return if (menuItem is MenuGroup) ITEM_TYPE_GROUP else ITEM_TYPE_ITEM
        }
    }

    private class MenuGroupViewHolder(itemView: View) : ViewHolder(itemView) {

        /**
         * The initializer sets the field without running the setter, so groupTitle being declared
         * below is not yet needed. Each later assignment updates the title, and null clears it.
         */
        var menuGroup: MenuGroup? = null
            set(value) {
                field = value
                groupTitle.text = menuGroup?.title
            }

        private val groupTitle: TextView = itemView.findViewById(R.id.groupTitle)
    }

    private class MenuItemViewHolder(itemView: View, private val menuFragment: MenuFragment, private val viewModelKey: String, private val primaryColor: Int) : ViewHolder(itemView), View.OnClickListener {

        var menuItem: MenuItem? = null
            set(value) {
                field = value
                // Rebinding replaces the item that onClick will use, so a recycled holder always
                // acts on its current entry.
                itemTitle.text = menuItem?.title
            }

        private val itemTitle: TextView

        /**
         * The holder registers itself once as the row's click listener. Rebinding only swaps
         * menuItem.
         */
        init {
            itemTitle = itemView.findViewById(R.id.itemTitle)
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            menuItem?.let {
                // A link takes priority in choosing the analytics event. An entry with neither
                // link nor setting sends no event but is still passed on.
                if (it.link != null) {
                    BFAnalyticsEventManager.sendEvent(BFAnalytics.Tapped.MenuItemWithLink(it.link.toString()))
                } else if (it.setting != null) {
                    BFAnalyticsEventManager.sendEvent(BFAnalytics.Tapped.MenuItem(it.title))
                }
                // menuItemClicked is private to the outer fragment, but this nested class can
                // still call it through the reference it keeps.
                menuFragment.menuItemClicked(it, viewModelKey, primaryColor)
            }
        }
    }
}
