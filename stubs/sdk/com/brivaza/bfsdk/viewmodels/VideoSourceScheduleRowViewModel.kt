// Stand-in for the maker's SDK: pages through the video source schedules of each row, pairing every schedule with
// the broadcast that it carries now, or with its message when it carries none.
package com.brivaza.bfsdk.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brivaza.bfsdk.clientapi.BFClientAPI
import com.brivaza.bfsdk.clientapi.inBackground
import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.models.api.VideoSourceSchedule
import com.brivaza.bfsdk.models.appconfig.VideoSourceScheduleParams

class VSSBroadcastPair(val schedule: VideoSourceSchedule, val broadcast: BFBroadcast?, val message: String?)

class VideoSourceScheduleHolder(val vssBroadcastPair: VSSBroadcastPair)

sealed class VideoSourceScheduleRowViewModelUpdate {
    /** The page that was just loaded. */
    class VSSRowUpdate(val rowId: Long, val videoSourceSchedules: List<VideoSourceScheduleHolder>) : VideoSourceScheduleRowViewModelUpdate()
    class VSSRowFailedToLoad(val rowId: Long) : VideoSourceScheduleRowViewModelUpdate()
}

class VideoSourceScheduleRowViewModel(private val client: BFClientAPI) : ViewModel() {

    companion object {
        const val PAGE_SIZE = 25
    }

    private class Row(val title: String?, val params: VideoSourceScheduleParams) {
        var loadedCount = 0
        var reachedEnd = false
        var isFetching = false
        var generation = 0
    }

    private val rows = HashMap<Long, Row>()
    private val mutableUpdate = MutableLiveData<VideoSourceScheduleRowViewModelUpdate>()
    val update: LiveData<VideoSourceScheduleRowViewModelUpdate> = mutableUpdate

    fun addRow(rowId: Long, title: String?, params: VideoSourceScheduleParams) {
        rows[rowId] = Row(title, params)
    }

    fun refreshVideoSourceScheduleForRow(rowId: Long) {
        val row = rows[rowId] ?: return
        row.generation++
        row.loadedCount = 0
        row.reachedEnd = false
        fetch(rowId, row)
    }

    fun loadMoreVideoSourceSchedulesForRow(rowId: Long) {
        val row = rows[rowId] ?: return
        if (!row.isFetching && !row.reachedEnd) fetch(rowId, row)
    }

    private fun fetch(rowId: Long, row: Row) {
        val offset = row.loadedCount
        val fetchGeneration = row.generation
        row.isFetching = true
        inBackground({ client.getVideoSourceSchedules(row.params.ids, offset, PAGE_SIZE) }) { result ->
            if (fetchGeneration != row.generation) return@inBackground
            row.isFetching = false
            result.onSuccess { page ->
                row.loadedCount += page.size
                row.reachedEnd = page.size < PAGE_SIZE
                mutableUpdate.value = VideoSourceScheduleRowViewModelUpdate.VSSRowUpdate(rowId, page.map { (schedule, broadcast) ->
                    VideoSourceScheduleHolder(VSSBroadcastPair(schedule, broadcast, if (broadcast == null) schedule.message else null))
                })
            }.onFailure { mutableUpdate.value = VideoSourceScheduleRowViewModelUpdate.VSSRowFailedToLoad(rowId) }
        }
    }
}

class VideoSourceViewModelFactory(private val client: BFClientAPI) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = VideoSourceScheduleRowViewModel(client) as T
}
