/*
 * Builds an About screen from a `BFAbout` passed in the fragment arguments: a themed header with
 * back and info buttons, and a list of label/value rows. `onCreateView` reads the "about"
 * parcelable and a view-model key, then looks up the `ContentViewModel` through `BFApplication`.
 * Only when that lookup succeeds does it theme the header, wire the buttons and fill the list. One
 * list of `Pair(label, value)` rows feeds both the adapter and the click listener, and the tapped
 * row's label decides whether a custom tab, the dialer, a mail app or a store page opens. Back and
 * info actions go through the hosting `ParentActivity` and do nothing while
 * `BFApplication.navigationLocked` is set.
 */
package com.brivaza.bfandroid.ui.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.ui.activity.ParentActivity
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.models.appconfig.BFAbout
import com.brivaza.bfsdk.viewmodels.ContentViewModel

class AboutFragment : Fragment() {

    /**
     * Assigned only inside the view-model lookup in `onCreateView`; the click listener that reads
     * it is attached in the same block, so it is set whenever that listener runs.
     */
    private lateinit var viewModel: ContentViewModel

    private var parentActivity: ParentActivity? = null
    /**
     * Casts the hosting activity once and caches it; the cast throws if the fragment is detached
     * or its activity is not a `ParentActivity`.
     */
    private fun getParent() : ParentActivity {
        if (parentActivity == null) {
            parentActivity = activity as ParentActivity
        }
        return parentActivity as ParentActivity
    }

    /**
     * Each label is both the visible row title and the key matched in the item click listener, so
     * two labels with equal text would trigger the same action.
     */
    companion object {
        private const val CONTACT_URL_LABEL = "Support Url"
        private const val CONTACT_PHONE_LABEL = "Call Support"
        private const val CONTACT_EMAIL_LABEL = "Email Support"
        private const val COPYRIGHT_LABEL = "Copyright"
        private const val APP_INFO_LABEL = "App Info"
        private const val RATE_LABEL = "Rate this App"

    }

    private class AboutAdapter(
        val context: FragmentActivity,
        val aboutRows: ArrayList<Pair<String, String>>
    ) : BaseAdapter() {

        override fun getItem(position: Int): Any {
            return this.aboutRows[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return this.aboutRows.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val aboutRow = aboutRows[position]
            // Reuses the recycled row when `ListView` supplies one and inflates a new one
            // otherwise; both subtitle and title are rewritten, so no stale text survives
            // recycling.
            val vh = convertView ?: context.layoutInflater.inflate(
                R.layout.view_holder_about, null
            )
            vh.findViewById<TextView>(
                R.id.title
            )?.text = aboutRow.first
            vh.findViewById<TextView>(
                R.id.subtitle
            )?.text = aboutRow.second
            return vh
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Throws if the "about" argument is missing, before any view is inflated.
        val about = arguments?.getParcelable<BFAbout>("about")!!
        val view = inflater.inflate(R.layout.fragment_about, container, false)
        (arguments?.getString("ViewModelKey"))?.let {
            BFApplication.getViewModelFromKey(it)?.let { vm ->
                viewModel = vm
                // status bar
                view.findViewById<View>(R.id.statusBar).setBackgroundColor(viewModel.primaryThemeColor)
                // Sizes the status bar placeholder to the real status bar height so the header
                // sits below it.
                view.findViewById<View>(R.id.statusBar).layoutParams.height =
                    BFApplication.getStatusBarHeight(BFApplication.applicationContext().resources)
                // header section
                view.findViewById<LinearLayout>(R.id.header).setBackgroundColor(viewModel.primaryThemeColor)
                // title
                view.findViewById<TextView>(R.id.headerTitle).text =
                    about.title
                // back button
                view.findViewById<ImageButton>(R.id.backButton).setOnClickListener {
                    // make sure navigation isn't locked
                    if (BFApplication.navigationLocked) {
                        return@setOnClickListener
                    }

                    getParent().popContent()
                }
                // lock swipe left drawer
                getParent().lockLeftDrawerSwipe()

                // info button
                view.findViewById<ImageButton>(R.id.infoButton).setOnClickListener {
                    // check if navigation is locked
                    if (BFApplication.navigationLocked) {
                        return@setOnClickListener
                    }

                    getParent().toggleRightDrawer()
                }
                val aboutRows: ArrayList<Pair<String, String>> = arrayListOf()
                about.contactUrl?.let {
                    if (it.isNotEmpty()) {
                        aboutRows.add(
                            Pair(
                                CONTACT_URL_LABEL,
                                it
                            )
                        )
                    }
                }
                about.contactPhone?.let {
                    if (it.isNotEmpty()) {
                        aboutRows.add(
                            Pair(
                                CONTACT_PHONE_LABEL,
                                it
                            )
                        )
                    }
                }
                about.contactEmail?.let {
                    if (it.isNotEmpty()) {
                        aboutRows.add(
                            Pair(
                                CONTACT_EMAIL_LABEL,
                                it
                            )
                        )
                    }
                }
                about.copyright?.let {
                    if (it.isNotEmpty()) {
                        aboutRows.add(
                            Pair(
                                COPYRIGHT_LABEL,
                                it
                            )
                        )
                    }
                }
                // Falls back to null when no context is attached; `toString()` below then renders
                // the text "null".
                val appName = if (context == null || context?.applicationInfo == null) null else {
                    requireContext().applicationInfo.loadLabel(requireContext().packageManager)
                }
                val appVersion = context?.packageManager?.getPackageInfo(requireContext().packageName, 0)?.versionName
                // For an app labelled "Demo" with version name "1.2" the subtitle reads "Demo,
                // v1.2".
                aboutRows.add(
                    Pair(
                        APP_INFO_LABEL,
                        "${appName.toString()}, v${appVersion}"
                    )
                )
                // Shows the app label as the subtitle; the rate action itself uses the package
                // name, not this text.
                aboutRows.add(
                    Pair(
                        RATE_LABEL,
                        context?.applicationInfo?.loadLabel(requireContext().packageManager).toString()
                    )
                )
                val listView = view.findViewById<ListView>(R.id.aboutListView)
                listView.adapter = AboutAdapter(requireActivity(), aboutRows)
                listView.setOnItemClickListener { _, _, position, _ ->
                    when(aboutRows[position].first) {
                        CONTACT_URL_LABEL -> {
                            val builder = CustomTabsIntent.Builder()
                            // Colours the browser toolbar with the same theme colour used for the
                            // header.
                            builder.setToolbarColor(viewModel.primaryThemeColor)
                            builder.setShowTitle(true)
                            builder.setStartAnimations(
                                requireActivity(),
                                R.anim.slide_in_right,
                                R.anim.slide_out_left)
                            builder.setExitAnimations(
                                requireActivity(),
                                R.anim.slide_in_left,
                                R.anim.slide_out_right)
                            val customTabsIntent = builder.build()
                            // The stored contact URL is parsed as given, with no scheme added.
                            customTabsIntent.launchUrl(requireActivity(), Uri.parse(aboutRows[position].second))
                        }
                        CONTACT_PHONE_LABEL -> {
                            try {
                                // `ACTION_DIAL` only pre-fills the dialer and places no call; if
                                // no app handles it the tap is silently ignored.
                                startActivity(Intent(
                                    Intent.ACTION_DIAL,
                                    Uri.parse("tel:${aboutRows[position].second}")))
                            } catch (e: ActivityNotFoundException) {}
                        }
                        CONTACT_EMAIL_LABEL -> {
                            try {
                                // `ACTION_SENDTO` with a mailto URI targets email apps only; a
                                // missing handler is ignored as with the phone row.
                                startActivity(Intent(
                                    Intent.ACTION_SENDTO,
                                    Uri.parse("mailto:${aboutRows[position].second}")))
                            } catch (e: ActivityNotFoundException) {}
                        }
                        RATE_LABEL -> {
                            try {
                                // Tries the store app's market scheme first; only when no app
                                // handles it does the web store page open.
                                startActivity(Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=${context?.packageName}")))
                            } catch (e: ActivityNotFoundException) {
                                // This fallback is not wrapped, so it throws if no browser can
                                // handle the link either.
                                startActivity(Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=${context?.packageName}")))
                            }
                        }
                    }
                }
            }
        }

        // Returned in every case, including when the view-model lookup failed and nothing was
        // populated.
        return view
    }
}
