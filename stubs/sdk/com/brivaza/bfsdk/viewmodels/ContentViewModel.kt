// Stand-in for the maker's SDK: the content of one screen: the app config's theme, labels and links, the layout that
// the config maps to the screen's key, and the sites and sections that configure() loads.
package com.brivaza.bfsdk.viewmodels

import android.content.Context
import android.graphics.Color
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.clientapi.BFClientAPI
import com.brivaza.bfsdk.clientapi.inBackground
import com.brivaza.bfsdk.models.api.BFSection
import com.brivaza.bfsdk.models.api.BFSite
import com.brivaza.bfsdk.models.appconfig.BFAppConfig
import com.brivaza.bfsdk.models.appconfig.BFBroadcastSearch
import com.brivaza.bfsdk.models.appconfig.BFLayout
import com.brivaza.bfsdk.models.appconfig.BFRow
import com.brivaza.bfsdk.models.appconfig.BFSiteSearch

enum class ContentViewModelStatus { Finished, FailedToLoad }

class ContentViewModel(private val client: BFClientAPI, context: Context, val appConfig: BFAppConfig, val key: String) {

    val primaryThemeColor = Color.parseColor(appConfig.primaryThemeColor)
    val secondaryThemeColor = Color.parseColor(appConfig.secondaryThemeColor)
    val labels = appConfig.labels
    val links = appConfig.links
    val whiteLabeled = appConfig.whiteLabeled
    val vCloud = appConfig.vCloud
    val domain = appConfig.vCloud.domain

    var layout: BFLayout = appConfig.layouts[key] ?: BFLayout(BFLayout.Type.Standard, "", ArrayList())
        private set
    var sites: List<BFSite> = emptyList()
        private set
    var sections: List<BFSection> = emptyList()
        private set

    private val mutableStatus = MutableLiveData<ContentViewModelStatus>()
    val status: LiveData<ContentViewModelStatus> = mutableStatus

    @JvmName("sectionList")
    fun getSections(): List<BFSection> = sections

    fun configure() {
        inBackground({ Pair(client.getSites(), client.getSections()) }) { result ->
            result.onSuccess {
                sites = it.first
                sections = it.second
                mutableStatus.value = ContentViewModelStatus.Finished
            }.onFailure { mutableStatus.value = ContentViewModelStatus.FailedToLoad }
        }
    }

    /** Makes the layout one row of sites or of broadcasts, with default search params, and loads. */
    fun configureForSearch(isSites: Boolean) {
        val row = if (isSites) BFRow(BFRow.Type.Site, siteSearchParams = BFSiteSearch()) else BFRow(BFRow.Type.Broadcast, broadcastSearchParams = BFBroadcastSearch())
        layout = BFLayout(BFLayout.Type.Standard, layout.mobileTitle, arrayListOf(row))
        configure()
    }

    /** The alert for a status other than Finished. */
    fun getErrorCodeFromStatus(status: ContentViewModelStatus): BFAlertCode = BFAlertCode.failedToLoadContent
}
