/*
 * Every builder starts from forFragment, which stores the fragment class name and the view model
 * key, and then adds that fragment's own arguments under fixed keys. ConstructFragment.fromBundle
 * later makes the named class and gives it this same bundle as its arguments, so the keys here
 * must match the ones each fragment reads.
 */
package com.brivaza.bfandroid.utils

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.brivaza.bfandroid.ui.fragment.AboutFragment
import com.brivaza.bfandroid.ui.fragment.ContentContainerFragment
import com.brivaza.bfandroid.ui.fragment.EditNotificationsFragment
import com.brivaza.bfandroid.ui.fragment.EditSitesFragment
import com.brivaza.bfandroid.ui.fragment.InfoFragment
import com.brivaza.bfandroid.ui.fragment.MenuFragment
import com.brivaza.bfandroid.ui.fragment.SearchFragment
import com.brivaza.bfandroid.ui.fragment.SearchResultsFragment
import com.brivaza.bfsdk.models.appconfig.BFAbout
import com.brivaza.bfsdk.models.appconfig.BFEditSites
import com.brivaza.bfsdk.models.appconfig.BFSearch

/**
 * Builds the bundle of one pane: the fragment class that ConstructFragment makes from it, and that fragment's
 * arguments. An empty bundle is an empty pane.
 */
object ConstructFragmentBundle {

    /**
     * Key of the fully qualified class name that ConstructFragment loads by reflection.
     */
    const val FRAGMENT_CLASS = "Fragment Class"

    /**
     * A null viewModelKey is still stored under its key.
     */
    private fun forFragment(fragmentClass: Class<out Fragment>, viewModelKey: String?) = Bundle().apply {
        putString(FRAGMENT_CLASS, fragmentClass.name)
        putString("ViewModelKey", viewModelKey)
    }

    fun forMenu(viewModelKey: String) = forFragment(MenuFragment::class.java, viewModelKey)

    fun forContentContainer(viewModelKey: String, isBackButtonVisible: Boolean) =
        forFragment(ContentContainerFragment::class.java, viewModelKey).apply { putBoolean("isBackButtonVisible", isBackButtonVisible) }

    fun forEmpty() = Bundle()

    /**
     * The info pane takes no view model, so its key is null; a null text is stored as it is.
     */
    fun forInfo(title: String, text: String?) = forFragment(InfoFragment::class.java, null).apply {
        putString("title", title)
        putString("text", text)
    }

    fun forSearch(search: BFSearch, viewModelKey: String) =
        forFragment(SearchFragment::class.java, viewModelKey).apply { putParcelable("search", search) }

    fun forEditSites(viewModelKey: String, editSites: BFEditSites) =
        forFragment(EditSitesFragment::class.java, viewModelKey).apply { putParcelable("editSites", editSites) }

    fun forEditNotification(viewModelKey: String) = forFragment(EditNotificationsFragment::class.java, viewModelKey)

    fun forAbout(viewModelKey: String, about: BFAbout) =
        forFragment(AboutFragment::class.java, viewModelKey).apply { putParcelable("about", about) }

    /**
     * A date left out (null) is no filter for the results.
     */
    fun forSearchResults(title: String, searchType: Int, sectionId: Long, afterDate: Long?, beforeDate: Long?, viewModelKey: String) =
        forFragment(SearchResultsFragment::class.java, viewModelKey).apply {
            putString("searchedTitle", title)
            putInt("searchType", searchType)
            putLong("searchedSectionId", sectionId)
            // A null date leaves its key out entirely, so a reader can tell "no filter" apart from
            // any stored value, 0 included.
            afterDate?.let { putLong("searchedAfterDate", it) }
            beforeDate?.let { putLong("searchedBeforeDate", it) }
        }
}
