/*
 * Feeds an expandable list of sites, each opening to a select-all row followed by its sections,
 * with each row's check mark read from the notification topics saved in SettingsManager.
 * NotificationSite puts the select-all row in front, and the adapter checks that row through
 * checkIfAllSectionsAreSelected, while every other row checks its own topic from
 * EditNotificationsFragment.getTopic. Nothing is cached: every bind reads the saved topics again,
 * so a change to them shows once the list redraws.
 */
package com.brivaza.bfandroid.ui.fragment

import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.models.api.BFSection
import com.brivaza.bfsdk.models.api.BFSite

class NotificationSection(val section: BFSection)

/**
 * A site and its sections for the notification list. Sections 1 and on are the given ones; section 0 is the
 * "Select All" row, which has no topic of its own.
 */
class NotificationSite(val domain: String, val site: BFSite, sections: ArrayList<NotificationSection>) {

    /**
     * Index 0 is always the select-all row with section id 0, so the given sections start at index
     * 1; two given sections make a list of three.
     */
    val sections = arrayListOf(NotificationSection(BFSection(0, "Select All"))).apply { addAll(sections) }

    fun checkIfAllSectionsAreSelected(): Boolean {
        val topics = SettingsManager.fetchNotificationTopics(BFApplication.applicationContext())
        // True only if every real section's topic is saved; a site with no given sections has an
        // empty range, so it reports true.
        return (1 until sections.size).all { topics.contains(EditNotificationsFragment.getTopic(domain, site, sections[it].section)) }
    }
}

/**
 * One group per site, with a checked row for each of its sections that has a saved topic, and the select-all row
 * checked when all of them have.
 */
class EditNotificationsAdapter(private val activity: FragmentActivity, private val sites: ArrayList<NotificationSite>, private val domain: String) :
    BaseExpandableListAdapter() {

    override fun getGroupCount() = sites.size

    override fun getChildrenCount(groupPosition: Int) = sites[groupPosition].sections.size

    override fun getGroup(groupPosition: Int) = sites[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int) = sites[groupPosition].sections[childPosition]

    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()

    /**
     * Ids are only positions, which is why hasStableIds returns false.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()

    override fun hasStableIds() = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        // Reuses the recycled row when one is given, else inflates a platform layout whose text
        // view has the id text1.
        val view = convertView ?: activity.layoutInflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false)
        view.findViewById<TextView>(android.R.id.text1).text = sites[groupPosition].site.title
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: activity.layoutInflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false)
        val site = sites[groupPosition]
        val section = site.sections[childPosition].section
        view.findViewById<CheckedTextView>(android.R.id.text1).apply {
            text = section.title
            // Row 0 is checked when all of the site's sections are; any other row is checked when
            // its own topic is saved.
            isChecked = if (childPosition == 0) {
                site.checkIfAllSectionsAreSelected()
            } else {
                SettingsManager.fetchNotificationTopics(activity).contains(EditNotificationsFragment.getTopic(domain, site.site, section))
            }
        }
        return view
    }
}
