/*
 * Shows a list of broadcasts grouped under day headers, pages in more as the user scrolls, and
 * starts playback when a row is tapped. onCreateView builds the two view models, subscribes to
 * their events, attaches the paging listener and adapter, then calls refresh to start loading.
 * Fetched lists flow through updateContainer into the shared items list, which the adapter and the
 * paging listener both read. A tap sets the global navigation lock and asks the access view model
 * to check the broadcast; its error or presentation event clears the lock and either shows an
 * alert or opens the player.
 */
package com.brivaza.bfandroid.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.brivaza.bfandroid.BuildConfig
import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.utils.ConstructIntent
import com.brivaza.bfcommon.BFAnalytics
import com.brivaza.bfcommon.BFAnalyticsEventManager
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.adapters.Location
import com.brivaza.bfsdk.authentication.BroadcastPresentation
import com.brivaza.bfsdk.models.api.AppAuthLimits
import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.models.appconfig.BFBroadcastSearch
import com.brivaza.bfsdk.models.general.BFBroadcastEnums
import com.brivaza.bfsdk.viewmodels.BroadcastAccessError
import com.brivaza.bfsdk.viewmodels.BroadcastAccessViewModel
import com.brivaza.bfsdk.viewmodels.BroadcastAccessViewModelFactory
import com.brivaza.bfsdk.viewmodels.BroadcastFilterModel
import com.brivaza.bfsdk.viewmodels.BroadcastViewModel
import com.brivaza.bfsdk.viewmodels.BroadcastViewModelFactory
import com.brivaza.bfsdk.viewmodels.BroadcastViewModelStatus
import com.brivaza.bfsdk.viewmodels.ContentViewModel
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.text.SimpleDateFormat

/**
 * Fragment that fills the inherited items list with CellSectionHeader rows and BFBroadcast rows
 * and binds them to containerRecyclerView.
 */
class BroadcastCellContainerFragment : CellContainerFragment() {

    /**
     * Row whose spinner is showing while an access check runs; either access event hides it again.
     */
    private var lastTappedHolder: BroadcastViewHolder? = null
    private lateinit var accessHandlerViewModel: BroadcastAccessViewModel
    private lateinit var broadcastViewModel: BroadcastViewModel

    /**
     * The steps run in a set order: the lateinit view models must exist before they are observed
     * or handed to the adapter and listener, and refresh must run last because it calls
     * notifyDataSetChanged on the adapter set just before it.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        val viewModel = BFApplication.getViewModelFromBundle(requireArguments())
        // This filter is captured once here; the attach listener reuses it for every later page
        // load, while refresh builds a new one from the current filtered fields.
        val filterOptions = BroadcastFilterModel(filteredTitle, filteredSectionId, filteredAfterDate, filteredBeforeDate)
        // The "broadcastSearchParams" argument is required, and a missing value throws here.
        val broadcastSearchParams = requireArguments().getParcelable<BFBroadcastSearch>("broadcastSearchParams")!!
        isLoading(true)
        createViewModels()
        setViewModelObservations(viewModel)

        // Loads the next page when the row holding the last loaded broadcast attaches.
        containerRecyclerView.addOnChildAttachStateChangeListener(BroadcastCellAttachListener(this, broadcastViewModel, filterOptions, broadcastSearchParams))
        containerRecyclerView.adapter = BroadcastAdapter(this, viewModel,broadcastViewModel)
        refresh()

        return view
    }

    /**
     * Empties items and notifies the adapter straight away, so old rows vanish while the new fetch
     * runs; results arrive through the status observer.
     */
    override fun refresh() {
        isLoading(true)
        items = ArrayList()
        val filterOptions = BroadcastFilterModel(filteredTitle, filteredSectionId, filteredAfterDate, filteredBeforeDate)
        val broadcastSearchParams = requireArguments().getParcelable<BFBroadcastSearch>("broadcastSearchParams")!!
        broadcastViewModel.refreshBroadcasts(filterOptions, broadcastSearchParams)
        containerRecyclerView.adapter!!.notifyDataSetChanged()
        containerMessage.text = ""
    }

    override fun sendViewToFront() {
        super.sendViewToFront()
        BFAnalyticsEventManager.sendEvent(BFAnalytics.Shown.BroadcastContainer)
    }

    /**
     * Both observers use viewLifecycleOwner, so they stop delivering once the fragment's view is
     * destroyed.
     */
    private fun setViewModelObservations(viewModel: ContentViewModel) {
        broadcastViewModel.status.observe(viewLifecycleOwner, object : Observer<BroadcastViewModelStatus> {
            override fun onChanged(status: BroadcastViewModelStatus) {
                when(status) {
                    is BroadcastViewModelStatus.Error -> {
                        // On failure the alert is shown and an empty list is passed on, so the
                        // container displays its "No ..." message.
                        BFApplication.showAlert(parentFragmentManager, BFAlertCode.failedToLoadBroadcastSet)
                        updateContainer(ArrayList(), viewModel)
                        isLoading(false)
                    }
                    is BroadcastViewModelStatus.FinishedLastLoad -> {
                        isLoading(false)
                    }
                    is BroadcastViewModelStatus.FetchingBroadcasts -> {}
                    is BroadcastViewModelStatus.Refreshing -> {}
                    is BroadcastViewModelStatus.FinishedPagination -> {}
                    is BroadcastViewModelStatus.FetchedBroadcasts -> {
                        // Non-empty lists replace the whole items list, so each update must carry
                        // every broadcast to be shown, not just the new page.
                        updateContainer(status.broadcasts, viewModel)
                    }
                }
            }
        })

        accessHandlerViewModel.accessErrorEvent.observe(viewLifecycleOwner, object: Observer<BroadcastAccessError> {
            override fun onChanged(e: BroadcastAccessError) {
                // Each access result releases the lock set in broadcastHolderTapped, so another
                // row can be tapped again.
                BFApplication.navigationLocked = false
                lastTappedHolder?.isLoading(false)
                when(e) {
                    is BroadcastAccessError.FailWithAuthCode -> {
                        TODO("OTT ONLY")
                    }
                    is BroadcastAccessError.PresentAlert -> {
                        BFApplication.showAlert(parentFragmentManager, e.code)
                    }
                    is BroadcastAccessError.PresentAlertWithCustomMessage -> {
                        BFApplication.showAlertWithCustomMessage(parentFragmentManager, e.code, e.message)
                    }
                    is BroadcastAccessError.PresentAccessPassPurchaser -> {
                        TODO("IAP Has not been implemented yet. Cannot PresentAccessPassPurchaser")
                    }
                }
            }
        })

        accessHandlerViewModel.presentBroadcastEvent.observe(viewLifecycleOwner, object: Observer<BroadcastPresentation> {
            override fun onChanged(presentation: BroadcastPresentation) {
                BFApplication.navigationLocked = false
                lastTappedHolder?.isLoading(false)
                presentBroadcast(presentation.broadcast, presentation.isAudioOnly, presentation.limits, presentation.location)
            }
        })
    }

    /**
     * Both view models are built from one client API instance obtained from the application.
     */
    private fun createViewModels() {
        val clientAPIInstance = BFApplication.getClientAPIInstance(requireContext())
        broadcastViewModel = BroadcastViewModelFactory(clientAPIInstance).create(BroadcastViewModel::class.java)
        accessHandlerViewModel = BroadcastAccessViewModelFactory(clientAPIInstance, requireContext(), BFApplication.domain).create(BroadcastAccessViewModel::class.java)
    }

    /**
     * An empty list only sets the message and leaves items as they are; after refresh they are
     * already empty.
     */
    private fun updateContainer(broadcasts: ArrayList<BFBroadcast>, viewModel: ContentViewModel) {
        if (broadcasts.isEmpty())
            containerMessage.text = "No ${viewModel.labels.broadcastLabelPlural}"
        else {
            updateItems(broadcasts)
            containerMessage.text = ""
        }
        containerRecyclerView.adapter!!.notifyDataSetChanged()
        isLoading(false)
    }

    /**
     * Example: broadcasts on days A, B, A give the headers in first-seen order and merge the third
     * into the first group: [header A, b1, b3, header B, b2]. Each header is followed by at least
     * one broadcast, so the rebuilt list always ends with a broadcast, which the attach listener
     * relies on.
     */
    private fun updateItems(updatedBroadcasts: ArrayList<BFBroadcast>) {
        // Group broadcasts by day, keeping the order in which the days first appear
        val broadcastSections = LinkedHashMap<String, ArrayList<BFBroadcast>>()
        for (broadcast in updatedBroadcasts) {
            // The key is the day formatted as full month name, two-digit day and year, and it also
            // becomes the header label.
            val formatter = SimpleDateFormat("MMMM dd, yyyy")
            val dateKey = formatter.format(broadcast.date)

            if (broadcastSections.containsKey(dateKey)) {
                broadcastSections[dateKey]?.add(broadcast)
            } else {
                broadcastSections[dateKey] = arrayListOf(broadcast)
            }
        }

        items.clear()

        for ((dateString, broadcasts) in broadcastSections) {
            items.add(CellSectionHeader(dateString))
            items.addAll(broadcasts)
        }
    }

    /**
     * The analytics event is sent before the lock check, so taps that are ignored while another
     * check runs are still logged.
     */
    private fun broadcastHolderTapped(broadcast: BFBroadcast, holder: BroadcastViewHolder, isAudioOnly: Boolean) {
        BFAnalyticsEventManager.sendEvent(BFAnalytics.Tapped.Broadcast(broadcast))
        if (BFApplication.navigationLocked) return
        BFApplication.navigationLocked = true
        lastTappedHolder = holder
        holder.isLoading(true)
        accessHandlerViewModel.checkBroadcastAccessStatus(broadcast, isAudioOnly)
    }

    private fun presentBroadcast(broadcast: BFBroadcast, audioOnly: Boolean, purchaseDetails: AppAuthLimits, location: Location.Info) {
        // The "ViewModelKey" argument is required here and is passed on so the player activity can
        // find the same content view model.
        val vmKey = requireArguments().getString("ViewModelKey")!!
        startActivity(ConstructIntent.toPlayerActivity(requireContext(), vmKey, broadcast, audioOnly, purchaseDetails, location))
    }

    /**
     * Holder for a day header row; setting header writes its label, and setting null leaves the
     * previous text in place.
     */
    private class CellSectionHeaderViewHolder : RecyclerView.ViewHolder {
        var header: CellSectionHeader? = null
            set (value) {
                field = value
                if (value != null) {
                    headerTitle.text = value.label
                }
            }

        private val headerTitle: TextView

        constructor(itemView: View) : super(itemView) {
            headerTitle = itemView.findViewById(R.id.headerTitle)
        }
    }

    /**
     * Adapter that reads the fragment's items directly, so any change to items must be followed by
     * a notify call on it.
     */
    private class BroadcastAdapter(
        private val broadcastCellContainer: BroadcastCellContainerFragment,
        private val viewModel: ContentViewModel,
        private val broadcastViewModel: BroadcastViewModel
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * View type 0 is a header and any other type is a broadcast row, matching getItemViewType.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                0 -> createHeaderView(parent)
                else -> createBroadcastView(parent)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            if (holder is CellSectionHeaderViewHolder) {
                holder.header = broadcastCellContainer.items[position] as CellSectionHeader
            }

            if (holder is BroadcastViewHolder) {
                // Positions past the end of items are the placeholder rows added by getItemCount
                // and bind with a null broadcast.
                if (position < broadcastCellContainer.items.size && broadcastCellContainer.items[position] != null) {
                    holder.broadcast = broadcastCellContainer.items[position] as BFBroadcast
                } else {
                    holder.broadcast = null
                }
            }
        }

        override fun getItemCount(): Int {
            // While more pages can load, extra empty rows are shown as placeholders
            return if (broadcastViewModel.endOfContent() || !broadcastViewModel.hasBroadcastsToPresent()) {
                broadcastCellContainer.items.size
            } else {
                broadcastCellContainer.items.size + 25 - 1
            }
        }

        override fun getItemViewType(position: Int): Int {
            // Positions beyond items return 1, so placeholder rows use the broadcast layout.
            if (position < broadcastCellContainer.items.size && broadcastCellContainer.items[position] is CellSectionHeader)
                return 0
            return 1
        }

        private fun createHeaderView(parent: ViewGroup): RecyclerView.ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.view_holder_cell_section_header, parent, false)
            return CellSectionHeaderViewHolder(v)
        }

        private fun createBroadcastView(parent: ViewGroup): RecyclerView.ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.view_holder_broadcast, parent,false)
            return BroadcastViewHolder(v, viewModel, broadcastCellContainer)
        }
    }

    /**
     * Row for one broadcast or a blank placeholder; taps on the row and on the audio-only button
     * both go to the fragment's broadcastHolderTapped.
     */
    private class BroadcastViewHolder : RecyclerView.ViewHolder, View.OnClickListener, View.OnLongClickListener  {

        private val broadcastTitle: TextView
        private val liveLabel: TextView
        private val sectionTitle: TextView
        private val posterImage: ImageView
        private val lockLayout: FrameLayout
        private val lockImage: ImageView
        private val audioOnlyButton: ImageButton
        private val broadcastId: TextView
        private val loadingIcon: FrameLayout
        private val regionLocked: FrameLayout

        private val container: BroadcastCellContainerFragment
        private val viewModel: ContentViewModel

        /**
         * The setter redraws every field; the hidden broadcastId text it writes is what the attach
         * listener parses to detect the last loaded row.
         */
        var broadcast: BFBroadcast? = null
            set(value) {
                field = value
                if (value != null) {
                    broadcastId.text = value.id.toString()
                    broadcastTitle.text = value.title

                    when (value.requireLogin) {
                        BFBroadcast.BFRequireLogin.No -> { lockLayout.visibility = View.GONE }
                        BFBroadcast.BFRequireLogin.Login -> {
                            lockLayout.visibility = View.VISIBLE
                            lockImage.setImageResource(R.drawable.require_login_lock)
                        }
                        BFBroadcast.BFRequireLogin.PPV -> {
                            lockLayout.visibility = View.VISIBLE
                            lockImage.setImageResource(R.drawable.require_login_lock)
                        }
                    }

                    regionLocked.visibility = if (value.isRegionBlocking) View.VISIBLE else View.GONE
                    // The live label shows for both Streaming and Stopped statuses and is hidden
                    // for every other status.
                    liveLabel.visibility = if (value.status == BFBroadcastEnums.Status.Streaming || value.status == BFBroadcastEnums.Status.Stopped) View.VISIBLE else View.GONE

                    // Falls back to an empty section title when the broadcast's sectionId matches
                    // none of the content view model's sections.
                    val foundSection = viewModel.sections.find { it.id == value.sectionId }
                    if (foundSection != null) {
                        sectionTitle.text = foundSection.title
                    } else {
                        sectionTitle.text = ""
                    }

                    // Glide shows the default background until mediumImage loads, and also when
                    // loading it fails.
                    val requestOptions = RequestOptions.placeholderOf(R.drawable.default_broadcast_background)
                    Glide.with(itemView.context).load(value.mediumImage).apply(requestOptions).into(posterImage)

                    // This check runs after the when above and sets the lock's final state:
                    // INVISIBLE keeps its space for unlocked broadcasts instead of the earlier
                    // GONE.
                    if (value.requireLogin == BFBroadcast.BFRequireLogin.No) {
                        lockLayout.visibility = View.INVISIBLE
                    } else {
                        lockLayout.visibility = View.VISIBLE
                    }
                } else {
                    // Placeholder state; the empty id text makes the attach listener treat this
                    // row as not the last broadcast.
                    broadcastId.text = ""
                    broadcastTitle.text = ""
                    liveLabel.visibility = View.INVISIBLE
                    sectionTitle.text = ""
                    posterImage.setImageResource(R.drawable.default_broadcast_background)
                    lockLayout.visibility = View.INVISIBLE
                }
            }

        constructor(itemView: View, viewModel: ContentViewModel, container: BroadcastCellContainerFragment) : super(itemView) {
            broadcastTitle = itemView.findViewById(R.id.broadcastTitle)
            liveLabel = itemView.findViewById(R.id.liveLabel)
            sectionTitle = itemView.findViewById(R.id.sectionTitle)
            posterImage = itemView.findViewById(R.id.posterImage)
            lockLayout = itemView.findViewById(R.id.lockLayout)
            lockImage = itemView.findViewById(R.id.lockImage)
            audioOnlyButton = itemView.findViewById(R.id.audioOnlyButton)
            broadcastId = itemView.findViewById(R.id.broadcastId)
            loadingIcon = itemView.findViewById(R.id.loadingIcon)
            regionLocked = itemView.findViewById(R.id.regionLockedIcon)

            this.viewModel = viewModel
            this.container = container

            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)

            // New rows start with the spinner hidden; it is shown only while this row's access
            // check is pending.
            isLoading(false)

            audioOnlyButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    // Same path as a row tap but requests audio-only playback.
                    broadcast?.let { container.broadcastHolderTapped(it, this@BroadcastViewHolder, true) }
                }
            })
        }

        override fun onClick(v: View) {
            broadcast?.let { container.broadcastHolderTapped(it, this, false) }
        }

        /**
         * Outside that build the long press is not consumed and returns false.
         */
        override fun onLongClick(v: View): Boolean {
            // Dev options are only offered in the bft application build
            if (BuildConfig.APPLICATION_ID == "com.brivaza.bft") {
                this.broadcast?.let { BFApplication.showAlert(container.parentFragmentManager, "Dev Options", it.description) }
                return true
            }
            return false
        }

        fun isLoading(value: Boolean) {
            loadingIcon.visibility = if (value) View.VISIBLE else View.GONE
        }
    }

    /**
     * Pages in more broadcasts by watching which rows attach to the window, using the filter and
     * search parameters captured when the view was created.
     */
    private class BroadcastCellAttachListener(
        private val broadcastCellContainer: BroadcastCellContainerFragment,
        private val broadcastViewModel: BroadcastViewModel,
        private val broadcastFilter: BroadcastFilterModel,
        private val broadcastSearchParams: BFBroadcastSearch
    )  :RecyclerView.OnChildAttachStateChangeListener {

        override fun onChildViewAttachedToWindow(view: View) {
            // Runs on every attach, so the next page is requested again each time the last
            // broadcast row scrolls back into view.
            if (broadcastCellContainer.items.size > 0) {
                // The cast expects a broadcast last, which holds for lists built by updateItems.
                val isLastBroadcast = isLastSelectedBroadcast(broadcastCellContainer.items.last() as BFBroadcast?, view)
                if (isLastBroadcast) {
                    broadcastViewModel.loadMoreBroadcasts(broadcastFilter, broadcastSearchParams)
                }
            }
        }

        override fun onChildViewDetachedFromWindow(view: View) { }

        /**
         * Header rows have no broadcastId view, so findViewById gives null, and placeholders have
         * empty text; both return false. Otherwise the text written by the holder setter is parsed
         * back into an id and compared with the last item's id.
         */
        private fun isLastSelectedBroadcast(lastBroadcast: BFBroadcast?, view: View): Boolean {
            lastBroadcast?.let { lastBroadcast ->
                val foundTextView = view.findViewById<TextView>(R.id.broadcastId)
                foundTextView?.let { foundTextView ->
                    if (foundTextView.text.length > 0) {
                        val viewHolderBroadcastId = foundTextView.text.toString().toLong()
                        return (viewHolderBroadcastId == lastBroadcast.id)
                    }
                }
            }
            return false
        }
    }
}
