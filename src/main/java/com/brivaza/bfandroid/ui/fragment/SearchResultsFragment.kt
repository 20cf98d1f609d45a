/*
 * Builds a search results screen. It reads the search criteria from the fragment arguments,
 * colours the status bar and header from a shared ContentViewModel found by key, and stops both
 * drawers from opening by swipe. It watches the view model's status and then starts the search
 * with configureForSearch. On Finished it builds a broadcast or site cell container from the first
 * layout row, gives it the title, section and any dates set, and adds it to the row container. Any
 * other status shows an alert with the matching error code.
 */
package com.brivaza.bfandroid.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.utils.getParentActivity
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.models.appconfig.BFRow
import com.brivaza.bfsdk.viewmodels.ContentViewModel
import com.brivaza.bfsdk.viewmodels.ContentViewModelStatus
import java.util.Date

class SearchResultsFragment : Fragment() {

  // Date value meaning that no date filter was given
  private var defaultDate: Long = 0L

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {

    // This is null when there are no arguments. In the Finished branch only 0 picks the broadcast
    // container, so null or any other number picks the site container.
    val searchType = this.arguments?.getInt("searchType")
    val searchedTitle = requireArguments().getString("searchedTitle")!!
    val searchedSectionId = requireArguments().getLong("searchedSectionId")
    // Bundle.getLong returns 0 for a missing key, so an absent date equals defaultDate. The elvis
    // fallback only applies when arguments is null.
    val searchedAfterDate = this.arguments?.getLong("searchedAfterDate") ?: defaultDate
    val searchedBeforeDate = this.arguments?.getLong("searchedBeforeDate") ?: defaultDate

    val rootView =
      inflater.inflate(R.layout.fragment_search_results, container, false)

    val viewModelKey = requireArguments().getString("ViewModelKey")!!
    val viewModel: ContentViewModel = BFApplication.getViewModelFromKey(viewModelKey)!!
    val statusBar = rootView.findViewById<View>(R.id.statusBar)!!
    statusBar.setBackgroundColor(viewModel.primaryThemeColor)
    val layoutParams = statusBar.layoutParams
    layoutParams.height = BFApplication.getStatusBarHeight(BFApplication.applicationContext().resources)
    val header = rootView.findViewById<LinearLayout>(R.id.header)!!
    header.setBackgroundColor(viewModel.primaryThemeColor)

    rootView.findViewById<ImageButton>(R.id.backButton).setOnClickListener {
      // Back clicks are ignored while navigation is locked.
      if (BFApplication.navigationLocked) {
        return@setOnClickListener
      }
      getParentActivity(this).popContent()
    }

    getParentActivity(this).lockLeftDrawerSwipe()
    getParentActivity(this).lockRightDrawerSwipe()

    val rowContainer = rootView.findViewById<FrameLayout>(R.id.rowContainer)!!
    rowContainer.setBackgroundColor(viewModel.secondaryThemeColor)

    // The observer is bound to the view's lifecycle, so it stops getting updates once the view is
    // destroyed.
    viewModel.status.observe(viewLifecycleOwner, Observer { newStatus ->
      when(newStatus) {
        ContentViewModelStatus.Finished -> {
          val bundle = Bundle()
          var containerFragment: CellContainerFragment?
          if (searchType == 0) {
            // Only the first row is used, and the cast throws if that row is not a BFRow.
            val row = viewModel.layout.rows[0] as BFRow
            bundle.putParcelable("broadcastSearchParams", row.broadcastSearchParams)
            bundle.putString("ViewModelKey", viewModelKey)
            containerFragment = BroadcastCellContainerFragment().apply {
              arguments = bundle
            }
          } else {
            val row = viewModel.layout.rows[0] as BFRow
            bundle.putParcelable("siteSearchParams", row.siteSearchParams)
            bundle.putString("ViewModelKey", viewModelKey)
            containerFragment = SiteCellContainerFragment().apply {
              arguments = bundle
            }
          }
          // The filters are set on the new instance before the transaction adds it.
          containerFragment.filteredTitle = searchedTitle
          containerFragment.filteredSectionId = searchedSectionId
          if (searchedAfterDate != defaultDate) {
            containerFragment.filteredAfterDate = Date(searchedAfterDate)
          }
          if (searchedBeforeDate != defaultDate) {
            containerFragment.filteredBeforeDate = Date(searchedBeforeDate)
          }
          this.childFragmentManager.beginTransaction().add(R.id.rowContainer, containerFragment).commitNow()
        }
        else -> {
          BFApplication.showAlert(parentFragmentManager, viewModel.getErrorCodeFromStatus(newStatus))
        }
      }
    })

    // Passes true only when searchType is 1, so a searchType of 0 or null passes false.
    viewModel.configureForSearch(searchType == 1)

    return rootView
  }

}
