/*
 * Shows every site from the view model in a list and lets the user mark sites as favored by
 * tapping them. onCreateView needs the "editSites" parcelable for the header title and the
 * "ViewModelKey" argument to find the ContentViewModel. The sites are then sorted and handed to a
 * ListView. Each tap flips the site's id in the favored-site list that SettingsManager stores for
 * BFApplication.domain, saves the list and refreshes the adapter. The adapter's rows read that
 * stored list again to show or hide a check mark.
 */
package com.brivaza.bfandroid.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.utils.getParentActivity
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.models.api.BFSite
import com.brivaza.bfsdk.models.appconfig.BFEditSites
import com.brivaza.bfsdk.viewmodels.ContentViewModel
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class EditSitesFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // requireArguments throws when the fragment has no arguments, and the !! throws when
        // "editSites" is missing, so both are required before anything is inflated.
        val editSites = requireArguments().getParcelable<BFEditSites>("editSites")!!
        val view = inflater.inflate(R.layout.fragment_edit_sites, container, false)

        // If the view model key or the view model itself is missing, the header and list are never
        // configured and the bare inflated layout is returned.
        arguments?.let { args ->
            args.getString("ViewModelKey")?.let { key ->
                BFApplication.getViewModelFromKey(key)?.let { viewModel ->

                    // Set header title and style

                    configureHeader(view, viewModel, editSites)

                    // The adapter and the click handler both index this one sorted list by
                    // position, so they must receive the same instance.
                    configureListViewWith(
                            sites = configureSites(viewModel), view = view
                    )
                }
            }
        }
        return view
    }

    private fun configureSites(viewModel: ContentViewModel): ArrayList<BFSite> {
        return viewModel.sites.sortedWith(EditSitesFragmentSiteComparator()).toCollection(ArrayList())
    }

    /**
     * Sets up the same header as the notifications screen, plus the title from the editSites
     * config. Back and info taps are ignored while navigationLocked is exactly true, and the left
     * drawer swipe is locked once, when the view is created.
     */
    private fun configureHeader(view: View, viewModel: ContentViewModel, editSites: BFEditSites) {

        // Matching status bar background to color defined for app

        view.findViewById<View>(R.id.statusBar).apply {
            this.setBackgroundColor(viewModel.primaryThemeColor)
            this.layoutParams.height = BFApplication.getStatusBarHeight(BFApplication.applicationContext().resources)
        }

        // Style header

        view.findViewById<LinearLayout>(R.id.header).apply {
            this.setBackgroundColor(viewModel.primaryThemeColor)
        }

        // Set up page title

        view.findViewById<TextView>(R.id.headerTitle)
                .apply {
                    this.text = editSites.title
                }

        view.findViewById<ImageButton>(R.id.backButton).apply {
            this.setOnClickListener {
                if (BFApplication.navigationLocked == true) {
                    return@setOnClickListener
                }
                // Navigate back

                getParentActivity().popContent()
            }
        }
        // Disable left drawer swipe
        getParentActivity().lockLeftDrawerSwipe()

        // Set up info button

        view.findViewById<ImageButton>(R.id.infoButton).apply {
            this.setOnClickListener {

                if (BFApplication.navigationLocked == true) {
                    return@setOnClickListener
                }

                getParentActivity().toggleRightDrawer()
            }
        }
    }

    private fun configureListViewWith(sites: ArrayList<BFSite>, view: View) {
        view.findViewById<ListView>(R.id.editSitesListView).apply {

            adapter = EditSitesAdapter(requireContext(), requireActivity(), sites)

            this.setOnItemClickListener { _, _, position, _ ->

                val site = sites[position]

                // The favored list is read fresh on every tap rather than cached. removeAll drops
                // every copy of the id, so a duplicate entry cannot keep a site marked after the
                // user switches it off. With stored ids [3, 7], tapping site 7 saves [3], and
                // tapping site 5 saves [3, 7, 5].
                val favoredSites = SettingsManager.fetchFavoredSites(requireContext(), BFApplication.domain)

                if (favoredSites.contains(site.id)) {
                    favoredSites.removeAll { it == site.id }
                }
                else {
                    favoredSites.add(site.id)
                }

                // Save new set of favored sites

                SettingsManager.saveFavoredSites(requireContext(), favoredSites, BFApplication.domain)

                // Notify adapter data changed

                (adapter as EditSitesAdapter).notifyDataSetChanged()
            }
        }
    }

    /**
     * Item ids are simply positions. getView works out each row's check state from SettingsManager
     * again, so notifyDataSetChanged is all that a tap needs to update it.
     */
    private class EditSitesAdapter(private val context: Context, val activity: FragmentActivity, val sites: ArrayList<BFSite>): BaseAdapter() {

        override fun getItem(position: Int): Any = sites[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getCount(): Int = sites.size

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val site = sites[position]

            // A recycled convertView is reused as it is. Every field below is set again on each
            // bind, so a reused row does not keep the previous site's image, title or check state.
            // Inflating with a null parent means the parent's layout params are not applied to the
            // row root.
            val currentView = convertView ?: activity.layoutInflater.inflate(R.layout.view_holder_favorite_site, null)

            val siteIcon = currentView.findViewById<ImageView>(R.id.siteIcon)

            // Glide shows the default site background while largeImage loads. Loading into
            // siteIcon also replaces any request still pending on a recycled row's image view.
            val defaultOptions = RequestOptions
                    .placeholderOf(
                            R.drawable.default_site_background
                    )

            Glide.with(currentView).load(site.largeImage).apply(defaultOptions).into(siteIcon)

            currentView.findViewById<TextView>(R.id.siteTitle)
                    .apply {
                        this.text = site.title
                    }

            currentView.findViewById<ImageView>(R.id.checkIcon)
                            .apply {
                                // The favored list is fetched once for every row that is bound.
                                // INVISIBLE, unlike GONE, keeps the icon's space in the row
                                // layout.
                                if (SettingsManager.fetchFavoredSites(this@EditSitesAdapter.context, BFApplication.domain).contains(site.id)) {
                                    this.visibility = View.VISIBLE
                                }
                                else {
                                    this.visibility = View.INVISIBLE
                                }
                            }

            return currentView
        }
    }
}
