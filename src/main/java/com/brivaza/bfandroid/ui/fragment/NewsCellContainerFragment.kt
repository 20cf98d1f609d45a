/*
 * Shows news titles in a cell container; each refresh reads the newsParams argument again and
 * fetches through loadItems, which replaces the whole list.
 */
package com.brivaza.bfandroid.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.models.api.BFNewsItem
import com.brivaza.bfsdk.models.appconfig.BFNewsSearch

/**
 * The news items of the row's params, newest first.
 */
class NewsCellContainerFragment : CellContainerFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // The title lambda casts every item to BFNewsItem, so the list may hold only news items.
        containerRecyclerView.adapter = TitleAdapter(this) { (it as BFNewsItem).title }
        refresh()
        return view
    }

    override fun refresh() {
        // Throws if the arguments hold no newsParams.
        val newsParams = requireArguments().getParcelable<BFNewsSearch>("newsParams")!!
        val client = BFApplication.getClientAPIInstance(requireContext())
        loadItems("News") { client.getNews(newsParams.siteIds) }
    }
}
