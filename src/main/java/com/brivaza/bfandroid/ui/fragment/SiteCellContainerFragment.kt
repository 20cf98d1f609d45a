/*
 * Shows site titles in a cell container; each refresh reads the siteSearchParams and the view
 * model from the arguments and fetches through loadItems, passing filteredTitle, which stays null
 * unless a search set it.
 */
package com.brivaza.bfandroid.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.models.api.BFSite
import com.brivaza.bfsdk.models.appconfig.BFSiteSearch

/**
 * The sites of the row's search params. A search result shows only the sites whose title holds the searched title.
 */
class SiteCellContainerFragment : CellContainerFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // The title lambda casts every item to BFSite, so the list may hold only sites.
        containerRecyclerView.adapter = TitleAdapter(this) { (it as BFSite).title }
        refresh()
        return view
    }

    override fun refresh() {
        val siteSearchParams = requireArguments().getParcelable<BFSiteSearch>("siteSearchParams")!!
        val viewModel = BFApplication.getViewModelFromBundle(requireArguments())
        val client = BFApplication.getClientAPIInstance(requireContext())
        // filteredTitle is read when the fetch runs, so it must be set before refresh is called.
        loadItems(viewModel.labels.siteLabelPlural) { client.getSites(siteSearchParams.siteIds, filteredTitle) }
    }
}
