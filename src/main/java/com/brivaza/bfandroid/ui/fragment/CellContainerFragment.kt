package com.brivaza.bfandroid.ui.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivaza.bfandroid.R
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.BFAlertCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Date

/**
 * The header of a group of cells, such as one day of broadcasts.
 */
class CellSectionHeader(val label: String)

/**
 * One tab of a content container: a vertical list of cells with a message for an empty list and a loading indicator.
 * The containers of one screen are stacked, and the selected one is raised to the front. A search result sets the
 * filters before the container is added.
 */
abstract class CellContainerFragment : Fragment() {

    lateinit var containerRecyclerView: RecyclerView
    lateinit var containerMessage: TextView
    private lateinit var loadingIndicator: ProgressBar

    /**
     * TitleAdapter reads this list directly on every bind, so replacing it must be followed by
     * notifyDataSetChanged.
     */
    var items = ArrayList<Any?>()

    var filteredTitle: String? = null
    // 0 means every section.
    var filteredSectionId: Long = 0
    var filteredAfterDate: Date? = null
    var filteredBeforeDate: Date? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_cell_container, container, false)
        // The containers are stacked, so each one hides those behind it.
        view.setBackgroundColor(BFApplication.getViewModelFromBundle(requireArguments()).secondaryThemeColor)
        containerRecyclerView = view.findViewById(R.id.containerRecyclerView)
        containerRecyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        containerMessage = view.findViewById(R.id.containerMessage)
        loadingIndicator = view.findViewById(R.id.loadingIndicator)
        return view
    }

    abstract fun refresh()

    fun isLoading(value: Boolean) {
        loadingIndicator.visibility = if (value) View.VISIBLE else View.GONE
    }

    open fun sendViewToFront() {
        // Any elevation above the siblings' 0 draws this container in front. Before the view
        // exists, or after it is gone, nothing changes.
        view?.elevation = 1000.0f
    }

    open fun sendViewToRear() {
        view?.elevation = 0.0f
    }

    /**
     * Fetches the items off the main thread and shows them. An empty result shows "No <label>", and a failure shows
     * the alert.
     */
    protected fun loadItems(pluralLabel: String, fetch: () -> List<Any>) {
        isLoading(true)
        // The coroutine is tied to the view's lifecycle, so it is cancelled with the view and
        // never touches destroyed views.
        viewLifecycleOwner.lifecycleScope.launch {
            // The fetch runs off the main thread. runCatching keeps a thrown error as the result,
            // so it never escapes the coroutine.
            val result = withContext(Dispatchers.IO) { runCatching(fetch) }
            isLoading(false)
            // A failure leaves the list empty, so the screen shows both "No <label>" and the
            // alert.
            items = ArrayList(result.getOrDefault(emptyList()))
            containerMessage.text = if (items.isEmpty()) "No $pluralLabel" else ""
            result.onFailure { BFApplication.showAlert(parentFragmentManager, BFAlertCode.failedToLoadContent) }
            // Must come after items is replaced, since the adapter reads items itself.
            containerRecyclerView.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Shows each item as one line of text.
     */
    protected class TitleAdapter(private val container: CellContainerFragment, private val titleOf: (Any?) -> String) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
            (view as TextView).setTextColor(Color.WHITE)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = titleOf(container.items[position])
        }

        /**
         * The adapter keeps no copy of the list. The count and the rows always come from the
         * container's current items.
         */
        override fun getItemCount() = container.items.size
    }
}
