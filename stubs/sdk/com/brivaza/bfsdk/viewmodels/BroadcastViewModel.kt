// Stand-in for the maker's SDK: pages through the broadcasts of a row and its filters, 25 at a time.
package com.brivaza.bfsdk.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brivaza.bfsdk.clientapi.BFClientAPI
import com.brivaza.bfsdk.clientapi.inBackground
import com.brivaza.bfsdk.clientapi.request.BroadcastRequest
import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.models.appconfig.BFBroadcastSearch
import java.util.Date

/** A section id of 0 means every section. */
class BroadcastFilterModel(val title: String?, val sectionId: Long, val afterDate: Date?, val beforeDate: Date?)

sealed class BroadcastViewModelStatus {
    object Refreshing : BroadcastViewModelStatus()
    object FetchingBroadcasts : BroadcastViewModelStatus()
    /** Every broadcast loaded so far. */
    class FetchedBroadcasts(val broadcasts: ArrayList<BFBroadcast>) : BroadcastViewModelStatus()
    object FinishedPagination : BroadcastViewModelStatus()
    object FinishedLastLoad : BroadcastViewModelStatus()
    object Error : BroadcastViewModelStatus()
}

class BroadcastViewModel(private val client: BFClientAPI) : ViewModel() {

    companion object {
        const val PAGE_SIZE = 25
    }

    private val mutableStatus = MutableLiveData<BroadcastViewModelStatus>()
    val status: LiveData<BroadcastViewModelStatus> = mutableStatus

    private val broadcasts = ArrayList<BFBroadcast>()
    private var reachedEnd = false
    private var isFetching = false
    // A refresh drops the answers of the loads that started before it.
    private var generation = 0

    fun refreshBroadcasts(filter: BroadcastFilterModel, searchParams: BFBroadcastSearch) {
        generation++
        broadcasts.clear()
        reachedEnd = false
        mutableStatus.value = BroadcastViewModelStatus.Refreshing
        fetch(filter, searchParams)
    }

    fun loadMoreBroadcasts(filter: BroadcastFilterModel, searchParams: BFBroadcastSearch) {
        if (isFetching || reachedEnd) return
        mutableStatus.value = BroadcastViewModelStatus.FetchingBroadcasts
        fetch(filter, searchParams)
    }

    fun endOfContent() = reachedEnd

    fun hasBroadcastsToPresent() = broadcasts.isNotEmpty()

    private fun fetch(filter: BroadcastFilterModel, searchParams: BFBroadcastSearch) {
        val request = BroadcastRequest().apply {
            siteIds = ArrayList(searchParams.siteIds)
            sectionId = if (filter.sectionId != 0L) filter.sectionId else searchParams.sectionId
            title = filter.title
            after = filter.afterDate
            before = filter.beforeDate
            offset = broadcasts.size
            limit = PAGE_SIZE
        }
        val fetchGeneration = generation
        isFetching = true
        inBackground({ client.getBroadcasts(request) }) { result ->
            if (fetchGeneration != generation) return@inBackground
            isFetching = false
            result.onSuccess { page ->
                broadcasts.addAll(page)
                reachedEnd = page.size < PAGE_SIZE
                mutableStatus.value = BroadcastViewModelStatus.FetchedBroadcasts(ArrayList(broadcasts))
                mutableStatus.value = if (reachedEnd) BroadcastViewModelStatus.FinishedLastLoad else BroadcastViewModelStatus.FinishedPagination
            }.onFailure { mutableStatus.value = BroadcastViewModelStatus.Error }
        }
    }
}

class BroadcastViewModelFactory(private val client: BFClientAPI) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = BroadcastViewModel(client) as T
}
