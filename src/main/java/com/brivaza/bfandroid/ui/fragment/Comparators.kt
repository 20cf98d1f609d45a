/*
 * Orders sites and sections alphabetically by title, ignoring case, so lists sort the same
 * whatever the capitalisation.
 */
package com.brivaza.bfandroid.ui.fragment

import com.brivaza.bfsdk.models.api.BFSection
import com.brivaza.bfsdk.models.api.BFSite

class EditSitesFragmentSiteComparator : Comparator<BFSite> {
    override fun compare(first: BFSite, second: BFSite) = first.title.compareTo(second.title, ignoreCase = true)
}

/**
 * The notifications screen sorts sites exactly as the sites screen does.
 */
typealias EditNotificationsFragmentSiteComparator = EditSitesFragmentSiteComparator

class EditNotificationsFragmentSectionComparator : Comparator<BFSection> {
    override fun compare(first: BFSection, second: BFSection) = first.title.compareTo(second.title, ignoreCase = true)
}
