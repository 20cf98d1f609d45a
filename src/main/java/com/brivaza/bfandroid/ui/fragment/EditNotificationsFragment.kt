/*
 * Shows an expandable list in which every site has every section under it, and lets the user
 * subscribe to or unsubscribe from Firebase Cloud Messaging topics for each site and section pair.
 * onCreateView finds the ContentViewModel from the "ViewModelKey" argument, builds the
 * site-to-section structure, styles the header and sets up the list. The list's click handler
 * reads the stored topic list from SettingsManager, changes the Firebase subscriptions and that
 * list together, saves the list and refreshes the adapter. The adapter and the handler share one
 * organizedSites list, indexed by group and child position, so both depend on the same order.
 */
package com.brivaza.bfandroid.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.utils.getParentActivity
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.models.api.BFSection
import com.brivaza.bfsdk.models.api.BFSite
import com.brivaza.bfsdk.viewmodels.ContentViewModel
import com.google.firebase.messaging.FirebaseMessaging

class EditNotificationsFragment : Fragment() {

    companion object {

        /**
         * Joins the domain, site id and section id with dots, so domain "news", site id 4 and
         * section id 12 give "news.4.12". The click handler uses this name for both the Firebase
         * calls and the stored topic list, and the two stay in step only while every caller builds
         * names this way.
         */
        fun getTopic(domain: String, site: BFSite, section: BFSection): String {
            return "${domain}.${site.id}.${section.id}"
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_edit_notifications, container, false)

        // When the argument is absent, the literal key "Null" is looked up instead.
        val viewModelKey = arguments?.getString("ViewModelKey")?: kotlin.run {
            "Null"
        }

        // The !! throws if no view model is registered for the key, so the fragment cannot be
        // created without a valid one.
        val viewModel = BFApplication.getViewModelFromKey(viewModelKey)!!

        val organizedSites = createSectionToSiteRepresentation(viewModel)

        configureHeader(view, viewModel)

        configureListView(view, viewModel, organizedSites)

        return view
    }

    /**
     * Every site gets a new list that wraps all of the view model's sections, not a subset per
     * site, so every group has the same number of children. Both lists are sorted with their
     * comparators first, and that sorted order is what group and child positions in the list refer
     * to.
     */
    private fun createSectionToSiteRepresentation(viewModel: ContentViewModel): ArrayList<NotificationSite> {

        val organizedSites = arrayListOf<NotificationSite>()

        viewModel.sites.sortedWith(EditNotificationsFragmentSiteComparator()).forEach { site ->

            val notificationSections = arrayListOf<NotificationSection>()

            viewModel.sections.sortedWith(EditNotificationsFragmentSectionComparator()).forEach { section ->

                notificationSections.add(NotificationSection(section))
            }

            val notificationSite = NotificationSite(
                    domain = viewModel.vCloud.domain,
                    site = site,
                    sections = notificationSections
            )

            organizedSites.add(notificationSite)
        }

        return organizedSites
    }

    /**
     * Both buttons ignore taps while BFApplication.navigationLocked is exactly true. The left
     * drawer swipe is locked as soon as the view is built, not when a button is pressed.
     */
    private fun configureHeader(view: View, viewModel: ContentViewModel) {

        // Matching status bar background to color defined for app

        view.findViewById<View>(R.id.statusBar).apply {
            this.setBackgroundColor(viewModel.primaryThemeColor)
            // The strip's height is set to the system status bar height so that the themed color
            // fills the area behind it.
            this.layoutParams.height = BFApplication.getStatusBarHeight(BFApplication.applicationContext().resources)
        }

        // Style header

        view.findViewById<LinearLayout>(R.id.header).apply {
            this.setBackgroundColor(viewModel.primaryThemeColor)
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

    private fun configureListView(view: View, viewModel: ContentViewModel, organizedSites: ArrayList<NotificationSite>) {

        view.findViewById<ExpandableListView>(R.id.editNotificationsExpandableListView).apply {

            this.setAdapter(EditNotificationsAdapter(
                    requireActivity(),
                    organizedSites, viewModel.vCloud.domain))

            this.setOnChildClickListener { _, _, groupPosition, childPosition, _ ->

                val topics = SettingsManager.fetchNotificationTopics(requireContext())

                // Child 0 of each group acts as a switch for the whole site. If all sections are
                // selected, it unsubscribes from the topics of sections 1 onward. Otherwise it
                // subscribes only to topics not yet stored, so no topic is added twice. This
                // branch never touches section index 0 itself.
                if (childPosition == 0) {
                    if (organizedSites[groupPosition].checkIfAllSectionsAreSelected()) {
                        for (i in 1 until organizedSites[groupPosition].sections.size) {
                            val topic = getTopic(viewModel.vCloud.domain, organizedSites[groupPosition].site,
                                    organizedSites[groupPosition].sections[i].section)
                            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                            topics.remove(topic)
                        }
                    }
                    else {
                        for (i in 1 until organizedSites[groupPosition].sections.size) {
                            val topic = getTopic(viewModel.vCloud.domain, organizedSites[groupPosition].site,
                                    organizedSites[groupPosition].sections[i].section)

                            if (!topics.contains(topic)) {
                                FirebaseMessaging.getInstance().subscribeToTopic(topic)
                                topics.add(topic)
                            }
                        }
                    }
                }
                else {
                    // Any other child switches a single section. A stored topic is unsubscribed
                    // and every copy of it is removed from the list. A topic that is not stored is
                    // subscribed and added.
                    val topic = getTopic(viewModel.vCloud.domain, organizedSites[groupPosition].site,
                            organizedSites[groupPosition].sections[childPosition].section)

                    if (topics.contains(topic)) {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)

                        topics.removeAll { it == topic }
                    }
                    else if (!topics.contains(topic)) {
                        FirebaseMessaging.getInstance().subscribeToTopic(topic)

                        topics.add(topic)
                    }
                }

                // Saving after every click keeps the stored list in step with the subscriptions
                // just requested. notifyDataSetChanged then redraws the rows from the changed
                // data. Returning true marks the click as handled.
                SettingsManager.saveNotificationTopics(requireContext(), topics)
                (this.expandableListAdapter as EditNotificationsAdapter).notifyDataSetChanged()
                true
            }
        }
    }
}
