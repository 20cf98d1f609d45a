/*
 * Shows one paginated row of video source schedules in a RecyclerView, where each item is a
 * schedule paired with an optional broadcast. onCreateView reads the schedule params from the
 * arguments, builds the row and access view models and subscribes to them, then registers row
 * ROW_ID and starts a load through refresh. Each VSSRowUpdate is appended to the inherited items
 * list, sorted by schedule id and redrawn by the adapter, which picks a schedule cell or a
 * broadcast cell per pair. Tapping a broadcast sets the shared BFApplication.navigationLocked flag
 * and shows that cell's spinner until the access view model reports an error or a broadcast to
 * present. The attach listener asks for the next page when the last item's broadcast cell is
 * attached.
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
import com.brivaza.bfandroid.R
import com.brivaza.bfandroid.utils.ConstructIntent
import com.brivaza.bfcommon.BFAnalytics
import com.brivaza.bfcommon.BFAnalyticsEventManager
import com.brivaza.bfcommon.BFApplication
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.adapters.Location
import com.brivaza.bfsdk.models.api.AppAuthLimits
import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.models.api.VideoSourceSchedule
import com.brivaza.bfsdk.models.appconfig.VideoSourceScheduleParams
import com.brivaza.bfsdk.models.general.BFBroadcastEnums
import com.brivaza.bfsdk.viewmodels.BroadcastAccessError
import com.brivaza.bfsdk.viewmodels.BroadcastAccessViewModel
import com.brivaza.bfsdk.viewmodels.BroadcastAccessViewModelFactory
import com.brivaza.bfsdk.viewmodels.ContentViewModel
import com.brivaza.bfsdk.viewmodels.VSSBroadcastPair
import com.brivaza.bfsdk.viewmodels.VideoSourceScheduleRowViewModel
import com.brivaza.bfsdk.viewmodels.VideoSourceScheduleRowViewModelUpdate
import com.brivaza.bfsdk.viewmodels.VideoSourceViewModelFactory
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class VideoSourceScheduleCellContainerFragment : CellContainerFragment() {

    companion object {

        /**
         * Argument key for the VideoSourceScheduleParams parcelable; when it is absent
         * onCreateView skips all setup and returns the bare inherited view.
         */
        const val VSS_KEY: String = "videosourceScheduleparams"
        /**
         * The single row id passed to every row view model call: addRow,
         * refreshVideoSourceScheduleForRow and loadMoreVideoSourceSchedulesForRow.
         */
        private const val ROW_ID: Long = 1
    }

    /**
     * Both lateinit fields are assigned only in createViewModels, inside the VSS_KEY branch of
     * onCreateView, so refresh and the observers rely on that branch having run.
     */
    private lateinit var videoSourceViewModel: VideoSourceScheduleRowViewModel
    private lateinit var accessHandlerViewModel : BroadcastAccessViewModel

    /**
     * Holder whose loading icon the last broadcast tap turned on; both access view model observers
     * turn it off again.
     */
    private var lastTappedHolder : BroadcastViewHolder? = null

    /**
     * Used to build the empty-state text "No Scheduled Video Sources" in updateContainer.
     */
    private val videoSourceSchedulesPluralLabel = "Scheduled Video Sources"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Content view model resolved from the arguments; the adapter uses it only to look up
        // section titles.
        val viewModel = BFApplication.getViewModelFromBundle(this.requireArguments())

        requireArguments().getParcelable<VideoSourceScheduleParams>(VSS_KEY)?.let {

            // The spinner stays on until updateContainer runs after the first VSSRowUpdate.
            isLoading(value = true)

            // createViewModels must run before setViewModelObservations and addRow, because both
            // read the lateinit view model fields.
            createViewModels()
            setViewModelObservations()

            // Registers row ROW_ID with the parsed params before any refresh or load-more call
            // targets it.
            videoSourceViewModel.addRow(ROW_ID, null, it)

            // Drives pagination: see VideoSourceScheduleCellAttachListener.
            containerRecyclerView.addOnChildAttachStateChangeListener(VideoSourceScheduleCellAttachListener(this, videoSourceViewModel))
            containerRecyclerView.adapter = VideoSourceScheduleAdapter(this, videoSourceViewModel, viewModel)

            // The first load goes through the same path as any later refresh.
            refresh()
        }

        return view
    }

    /**
     * Empties items and asks the row view model to reload ROW_ID; results come back through the
     * VSSRowUpdate observer, which appends to the emptied list.
     */
    override fun refresh() {

        isLoading(value = true)

        items.clear()
        items = ArrayList()
        videoSourceViewModel.refreshVideoSourceScheduleForRow(ROW_ID)
        // Redraws right after clearing, so the adapter does not keep showing rows that are no
        // longer in items.
        containerRecyclerView.adapter?.notifyDataSetChanged()
        containerMessage.text = ""
    }

    override fun sendViewToFront() {

        super.sendViewToFront()
        BFAnalyticsEventManager.sendEvent(BFAnalytics.Shown.BroadcastContainer)
    }

    private fun setViewModelObservations() {

        // Only load failures and row updates are handled; any other update type is ignored.
        videoSourceViewModel.update.observe(viewLifecycleOwner, Observer {

            when (it) {
                is VideoSourceScheduleRowViewModelUpdate.VSSRowFailedToLoad -> videoSourceScheduleRowFailedToLoadData(it)
                is VideoSourceScheduleRowViewModelUpdate.VSSRowUpdate -> {
                    // Each holder in the update contributes its schedule/broadcast pair.
                    val pairs = it.videoSourceSchedules.map { holder -> holder.vssBroadcastPair }
                    // Appends rather than replaces, so successive pages accumulate; only refresh
                    // empties the list.
                    updateItems(ArrayList(pairs))
                    updateContainer()
                }
                else -> {}
            }
        })

        accessHandlerViewModel.accessErrorEvent.observe(viewLifecycleOwner, Observer {

            // Both access events end the flow begun in broadcastHolderTapped, so each releases the
            // navigation lock and clears the tapped cell's spinner.
            BFApplication.navigationLocked = false

            lastTappedHolder?.isLoading(value = false)

            when(it) {
                is BroadcastAccessError.FailWithAuthCode -> TODO("OTT ONLY")
                is BroadcastAccessError.PresentAlert -> BFApplication.showAlert(parentFragmentManager, it.code)
                is BroadcastAccessError.PresentAlertWithCustomMessage -> BFApplication.showAlertWithCustomMessage(parentFragmentManager, it.code, it.message)
                is BroadcastAccessError.PresentAccessPassPurchaser -> TODO("IAP Has not been implemented yet. Cannot PresentAccessPassPurchaser")
            }
        })

        // Access granted: opens the player with the broadcast, audio-only flag, limits and
        // location from the event.
        accessHandlerViewModel.presentBroadcastEvent.observe(viewLifecycleOwner, Observer {

            BFApplication.navigationLocked = false

            lastTappedHolder?.isLoading(value = false)

            presentBroadcast(it.broadcast, it.isAudioOnly, it.limits, it.location)
        })
    }

    private fun createViewModels() {

        // One client API instance is shared by both view model factories.
        val clientAPI = BFApplication.getClientAPIInstance(requireContext())

        videoSourceViewModel = VideoSourceViewModelFactory(clientAPI).create(VideoSourceScheduleRowViewModel::class.java)
        accessHandlerViewModel = BroadcastAccessViewModelFactory(
            clientAPI,
            requireContext(),
            BFApplication.getDomain()).create(BroadcastAccessViewModel::class.java)
    }

    private fun videoSourceScheduleRowFailedToLoadData(failedRow: VideoSourceScheduleRowViewModelUpdate.VSSRowFailedToLoad) {

        // Shows the generic failedToLoadBroadcast alert on the parent fragment manager.
        BFApplication.showAlert(parentFragmentManager, BFAlertCode.failedToLoadBroadcast)
    }

    /**
     * Runs after every row update: sets the empty-state text, redraws the whole list and hides the
     * spinner.
     */
    private fun updateContainer() {

        if (items.isEmpty()) {
            containerMessage.text = "No $videoSourceSchedulesPluralLabel"
        } else {
            containerMessage.text = ""
        }

        containerRecyclerView.adapter?.notifyDataSetChanged()

        isLoading(value = false)
    }

    /**
     * Appends the new pairs, then re-sorts the whole list by schedule id, highest first; existing
     * ids 3 and 7 plus a new 5 give 7, 5, 3. Null keys sort last and the sort is stable.
     */
    private fun updateItems(videoSourceSchedulePairs: ArrayList<VSSBroadcastPair>) {

        items.addAll(videoSourceSchedulePairs)

        // Lists of zero or one item are already in order, so the sort is skipped.
        if (items.size > 1) {

            items.sortByDescending { (it as? VSSBroadcastPair)?.schedule?.id }
        }
    }

    /**
     * A schedule cell tap shows the pair's message, or the fallback text from the adapter, in an
     * alert on the child fragment manager; it is ignored while navigation is locked.
     */
    private fun videoSourceScheduleTapped(vssMessage: String, holder: VideoSourceScheduleViewHolder) {

        if (BFApplication.navigationLocked) return

        BFApplication.showAlert(childFragmentManager, "Alert", vssMessage)
    }

    private fun broadcastHolderTapped(broadcast: BFBroadcast, holder: BroadcastViewHolder, isAudioOnly: Boolean) {

        // Sent before the lock check, so a tap is recorded even when it is ignored.
        BFAnalyticsEventManager.sendEvent(BFAnalytics.Tapped.Broadcast(broadcast))

        if (BFApplication.navigationLocked) return

        // Holds the lock until an access error or present-broadcast event arrives; further
        // broadcast taps return early meanwhile.
        BFApplication.navigationLocked = true

        lastTappedHolder = holder
        holder.isLoading(value = true)

        accessHandlerViewModel.checkBroadcastAccessStatus(broadcast, isAudioOnly)
    }

    private fun presentBroadcast(broadcast: BFBroadcast, audioOnly: Boolean, purchaseDetails: AppAuthLimits, location: Location.Info) {

        // The arguments must hold a "ViewModelKey" string; the !! throws NullPointerException
        // otherwise.
        val viewModelKey = requireArguments().getString("ViewModelKey")!!
        val intent = ConstructIntent.toPlayerActivity(
                            requireContext(),
                            viewModelKey,
                            broadcast,
                            audioOnly,
                            purchaseDetails,
                            location)
        startActivity(intent)
    }

    /**
     * Reads the fragment's items list directly, so the adapter stays in step only through the
     * fragment's notifyDataSetChanged calls.
     */
    private class VideoSourceScheduleAdapter(private val cellContainer: VideoSourceScheduleCellContainerFragment,
                                             private val videoSourceScheduleRowViewModel: VideoSourceScheduleRowViewModel,
                                             private val viewModel: ContentViewModel) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            // View types are the layout resource ids themselves, so the value from getItemViewType
            // picks the layout to inflate.
            return when(viewType) {
                R.layout.view_holder_video_source_schedule -> createVideoSourceScheduleView(parent)
                R.layout.view_holder_broadcast -> createBroadcastView(parent)
                else -> TODO("Unrecognized ViewType")
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            // A null item at the position binds nothing; otherwise the holder's view type selects
            // the bind method.
            cellContainer.items[position]?.let { item ->

                when(holder.itemViewType) {
                    R.layout.view_holder_video_source_schedule -> bindVideoSourceScheduleView(item,holder)
                    R.layout.view_holder_broadcast -> bindBroadcastView(item,holder)
                }
            }
        }

        override fun getItemCount() = cellContainer.items.size

        override fun getItemViewType(position: Int): Int {

            // A pair without a broadcast gets the schedule layout and a pair with one gets the
            // broadcast layout; for example, a pair whose broadcast is null is drawn with
            // view_holder_video_source_schedule.
            return when (val item = cellContainer.items[position]) {
                is VSSBroadcastPair -> {
                    if (item.broadcast == null) {
                        R.layout.view_holder_video_source_schedule
                    } else {
                        R.layout.view_holder_broadcast
                    }
                }
                else -> 0
            }
        }

        private fun createVideoSourceScheduleView(parent: ViewGroup): RecyclerView.ViewHolder {

            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_holder_video_source_schedule, parent, false)
            return VideoSourceScheduleViewHolder(view)
        }

        private fun createBroadcastView(parent: ViewGroup): RecyclerView.ViewHolder {

            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_holder_broadcast, parent, false)
            return BroadcastViewHolder(view)
        }

        private fun bindBroadcastView(item: Any, holder: RecyclerView.ViewHolder) {

            // Each safe cast returns early on a mismatch, so a wrong item or holder type leaves
            // the cell unbound.
            val vssUpdate = item as? VSSBroadcastPair ?: return
            val broadcast = vssUpdate.broadcast ?: return
            val broadcastHolder = holder as? BroadcastViewHolder ?: return

            // The listener is set on every bind, so a recycled holder always taps the broadcast it
            // currently shows; audio-only is always false from here.
            broadcastHolder.itemView.setOnClickListener { cellContainer.broadcastHolderTapped(broadcast, broadcastHolder, false) }

            // Section title comes from the first ContentViewModel section whose id matches; no
            // match gives an empty string.
            val title = viewModel.getSections().firstOrNull { section -> section.id == broadcast.sectionId }?.title ?: ""
            broadcastHolder.onBind(broadcast, title)
        }

        private fun bindVideoSourceScheduleView(item: Any, holder: RecyclerView.ViewHolder) {

            val vssUpdate = item as? VSSBroadcastPair ?: return
            val vss = vssUpdate.schedule
            val videoSourceHolder = holder as? VideoSourceScheduleViewHolder ?: return

            val title = viewModel.getSections().firstOrNull { section -> section.id == vss.sectionId }?.title ?: ""
            // The tap message falls back to a fixed text when the pair has no message.
            videoSourceHolder.itemView.setOnClickListener { cellContainer.videoSourceScheduleTapped(vssUpdate.message ?: "No Broadcast is currently available", videoSourceHolder) }

            videoSourceHolder.onBind(vss, title)
        }
    }

    private class VideoSourceScheduleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val siteTitle = itemView.findViewById<TextView>(R.id.siteTitle)
        private val sectionTitle = itemView.findViewById<TextView>(R.id.sectionTitle)
        private val posterImage = itemView.findViewById<ImageView>(R.id.posterImage)
        private val loadingIcon = itemView.findViewById<FrameLayout>(R.id.loadingIcon)

        /**
         * Set on bind; nothing in the holder reads it back.
         */
        private var videoSourceSchedule : VideoSourceSchedule? = null

        fun onBind(videoSourceSchedule: VideoSourceSchedule, sectionTitle: String) {

            this.videoSourceSchedule = videoSourceSchedule
            siteTitle.text = videoSourceSchedule.title
            this.sectionTitle.text = sectionTitle

            // The default site background shows while Glide loads the schedule's medium image.
            val requestOptions = RequestOptions.placeholderOf(R.drawable.default_site_background)
            Glide.with(itemView.context)
                .load(videoSourceSchedule.mediumImage)
                .apply(requestOptions)
                .into(posterImage)
        }

        /**
         * Shows or hides the cell's loading overlay; GONE removes it from layout.
         */
        fun isLoading(value: Boolean) {

            loadingIcon.visibility = if (value) View.VISIBLE else View.GONE
        }

        fun onUnBind() {

            // Resets the poster to the same placeholder that onBind uses.
            posterImage.setImageResource(R.drawable.default_site_background)
        }
    }

    private class BroadcastViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val broadcastTitle = itemView.findViewById<TextView>(R.id.broadcastTitle)
        private val liveLabel = itemView.findViewById<TextView>(R.id.liveLabel)
        private val sectionTitle = itemView.findViewById<TextView>(R.id.sectionTitle)
        private val posterImage = itemView.findViewById<ImageView>(R.id.posterImage)
        private val lockLayout = itemView.findViewById<FrameLayout>(R.id.lockLayout)
        private val lockImage = itemView.findViewById<ImageView>(R.id.lockImage)
        private val audioOnlyButton = itemView.findViewById<ImageButton>(R.id.audioOnlyButton)
        private val broadcastId = itemView.findViewById<TextView>(R.id.broadcastId)
        private val loadingIcon = itemView.findViewById<FrameLayout>(R.id.loadingIcon)
        private val regionLocked = itemView.findViewById<FrameLayout>(R.id.regionLockedIcon)

        /**
         * The broadcast last bound to this holder; onUnBind resets it to null.
         */
        private var broadcast : BFBroadcast? = null

        fun onBind(broadcast: BFBroadcast, sectionTitle: String) {

            this.broadcast = broadcast
            this.broadcastId.text = broadcast.id.toString()
            this.broadcastTitle.text = broadcast.title

            // PPV, Login and any value other than No all show the lock icon.
            when(broadcast.requireLogin) {
                BFBroadcast.BFRequireLogin.PPV,
                BFBroadcast.BFRequireLogin.Login -> {
                    lockLayout.visibility = View.VISIBLE
                    lockImage.setImageResource(R.drawable.require_login_lock)
                }
                BFBroadcast.BFRequireLogin.No -> {
                    lockLayout.visibility = View.GONE
                }
                else -> {
                    lockLayout.visibility = View.VISIBLE
                    lockImage.setImageResource(R.drawable.require_login_lock)
                }
            }

            // Region-blocked broadcasts show an extra overlay.
            regionLocked.visibility = if (broadcast.isRegionBlocking) View.VISIBLE else View.GONE

            // The live label shows for both Streaming and Stopped status; every other status hides
            // it.
            if ((broadcast.status == BFBroadcastEnums.Status.Streaming) || (broadcast.status == BFBroadcastEnums.Status.Stopped)) {

                liveLabel.visibility = View.VISIBLE
            } else {
                liveLabel.visibility = View.GONE
            }


            this.sectionTitle.text = sectionTitle

            // The default broadcast background shows while Glide loads the broadcast's medium
            // image.
            val requestOptions = RequestOptions.placeholderOf(R.drawable.default_broadcast_background)
            Glide.with(itemView.context)
                .load(broadcast.mediumImage)
                .apply(requestOptions)
                .into(posterImage)


            // Sets the lock visibility a second time: for No it becomes INVISIBLE, keeping its
            // layout space, in place of the GONE set above.
            if (broadcast.requireLogin == BFBroadcast.BFRequireLogin.No) {

                lockLayout.visibility = View.INVISIBLE

            } else {
                lockLayout.visibility = View.VISIBLE
            }

        }

        /**
         * Clears every bound field back to its empty state and resets the poster to the
         * placeholder.
         */
        fun onUnBind() {

            broadcast = null
            broadcastId.text = ""
            broadcastTitle.text = ""
            liveLabel.visibility = View.INVISIBLE
            sectionTitle.text = ""
            posterImage.setImageResource(R.drawable.default_broadcast_background)
            lockLayout.visibility = View.INVISIBLE
        }

        /**
         * Toggled through lastTappedHolder by broadcastHolderTapped and by the access view model
         * observers.
         */
        fun isLoading(value: Boolean) {

            loadingIcon.visibility = if (value) View.VISIBLE else View.GONE
        }
    }

    private class VideoSourceScheduleCellAttachListener(private val cellContainer: VideoSourceScheduleCellContainerFragment, private val videoSourceViewModel: VideoSourceScheduleRowViewModel) : RecyclerView.OnChildAttachStateChangeListener {

        // Loads the next page once the view of the last item is attached
        override fun onChildViewAttachedToWindow(view: View) {

            // Guards last(), which throws NoSuchElementException on an empty list.
            if (cellContainer.items.size > 0) {
                val lastItem = (cellContainer.items.last() as VSSBroadcastPair?)
                if (isLastSelectedBroadcast(lastItem, view)) {
                    videoSourceViewModel.loadMoreVideoSourceSchedulesForRow(ROW_ID)
                }
            }
        }

        override fun onChildViewDetachedFromWindow(view: View) {}

        /**
         * A view without a broadcastId TextView gives false; if the last pair has no broadcast the
         * ids never match, so a schedule-only last item never triggers a load. Example: last
         * broadcast id 42 and attached text "42" triggers loadMore.
         */
        private fun isLastSelectedBroadcast(lastBroadcast: VSSBroadcastPair?, view: View): Boolean {

            lastBroadcast ?: return false

            val broadcastId = view.findViewById<TextView>(R.id.broadcastId) ?: return false
            // Compares the attached view's broadcastId text with the last item's broadcast id.
            // Empty text counts as no match, and text that is not a number throws on toLong().
            return (broadcastId.text.isNotEmpty() && (broadcastId.text.toString().toLong() == lastBroadcast.broadcast?.id))
        }
    }
}
