// Stand-in for the maker's SDK: the app config, its layouts, rows and settings, read from the config JSON.
package com.brivaza.bfsdk.models.appconfig

import android.net.Uri
import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONArray
import org.json.JSONObject

class BFAppConfig(
    val apiBaseURL: String,
    val appConfigMapping: BFAppConfigMapping,
    val primaryThemeColor: String,
    val secondaryThemeColor: String,
    val labels: BFLabels,
    val links: List<BFLink>,
    val whiteLabeled: Boolean,
    val vCloud: BFVCloud,
    val layouts: Map<String, BFLayout>
) {
    companion object {
        fun fromJson(json: JSONObject): BFAppConfig {
            val labels = json.getJSONObject("labels")
            val layouts = json.getJSONObject("layouts")
            return BFAppConfig(
                json.getString("apiBaseURL"),
                BFAppConfigMapping(json.getJSONObject("appConfigMapping").getString("startScreen")),
                json.getString("primaryThemeColor"),
                json.getString("secondaryThemeColor"),
                BFLabels(labels.getString("broadcastLabelPlural"), labels.getString("sectionLabelPlural"), labels.getString("siteLabelPlural")),
                json.getJSONArray("links").objects().map { BFLink(it.getString("label"), Uri.parse(it.getString("url"))) },
                json.optBoolean("whiteLabeled"),
                BFVCloud(json.getJSONObject("vCloud").getString("domain")),
                layouts.keys().asSequence().associateWith { layout(layouts.getJSONObject(it)) })
        }

        private fun layout(json: JSONObject) = BFLayout(
            BFLayout.Type.valueOf(json.getString("type")),
            json.optString("mobileTitle"),
            json.optJSONArray("rows")?.objects()?.map { row(it) }?.toCollection(ArrayList()) ?: ArrayList(),
            json.optJSONObject("liveLinearParams")?.let {
                BFLiveLinear(it.getLong("proxyBroadcastSiteId"), it.getLong("proxyBroadcastId"), it.optStringOrNull("playerURL"))
            })

        private fun row(json: JSONObject) = BFRow(
            BFRow.Type.valueOf(json.getString("type")),
            json.optString("title"),
            json.optStringOrNull("mobileTitle"),
            json.optJSONObject("broadcastSearchParams")?.let { BFBroadcastSearch(it.longs("siteIds"), it.optLong("sectionId")) },
            json.optJSONObject("siteSearchParams")?.let { BFSiteSearch(it.longs("siteIds")) },
            json.optJSONObject("embeddedAppParams")?.let { BFEmbeddedApp(it.getString("url")) },
            json.optJSONObject("newsParams")?.let { BFNewsSearch(it.longs("siteIds")) },
            json.optJSONObject("videoSourceScheduleSearchParams")?.let { VideoSourceScheduleParams(it.longs("ids")) },
            json.optJSONObject("settingsParams")?.let { settings(it) })

        private fun settings(json: JSONObject) = BFSettings().apply {
            search = json.optJSONObject("search")?.let {
                BFSearch(it.optStringOrNull("title"), it.optStringOrNull("description"), it.optBoolean("showSites"))
            }
            editSites = json.optJSONObject("editSites")?.let { BFEditSites(it.optStringOrNull("title"), it.optStringOrNull("description")) }
            editNotifications = json.optJSONObject("editNotifications")?.let {
                BFEditNotifications(it.optStringOrNull("title"), it.optStringOrNull("description"))
            }
            about = json.optJSONObject("about")?.let {
                BFAbout(it.optStringOrNull("title"), it.optStringOrNull("description"), it.optStringOrNull("contactUrl"),
                    it.optStringOrNull("contactPhone"), it.optStringOrNull("contactEmail"), it.optStringOrNull("copyright"))
            }
            userManagement = json.optJSONObject("userManagement")?.let {
                BFUserManagement(it.optStringOrNull("title"), it.optStringOrNull("description"))
            }
        }
    }
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

fun JSONObject.optStringOrNull(name: String): String? = if (isNull(name)) null else optString(name)

private fun JSONObject.longs(name: String): ArrayList<Long> =
    optJSONArray(name)?.let { array -> (0 until array.length()).map { array.getLong(it) } }?.toCollection(ArrayList()) ?: ArrayList()

class BFAppConfigMapping(val startScreen: String)

class BFLabels(val broadcastLabelPlural: String, val sectionLabelPlural: String, val siteLabelPlural: String)

class BFLink(val label: String, val url: Uri?)

class BFVCloud(val domain: String)

class BFLayout(
    val type: Type,
    val mobileTitle: String,
    val rows: ArrayList<BFRow>,
    val liveLinearParams: BFLiveLinear? = null,
    val simulatedLiveParams: BFSimulatedLive? = null
) {
    enum class Type { Standard, LiveLinear, SimulatedLive }
}

class BFRow(
    val type: Type,
    val title: String = "",
    val mobileTitle: String? = null,
    val broadcastSearchParams: BFBroadcastSearch? = null,
    val siteSearchParams: BFSiteSearch? = null,
    val embeddedAppParams: BFEmbeddedApp? = null,
    val newsParams: BFNewsSearch? = null,
    val videoSourceScheduleSearchParams: VideoSourceScheduleParams? = null,
    val settingsParams: BFSettings? = null
) {
    enum class Type { Broadcast, Site, EmbeddedApp, News, VideoSourceSchedule, Settings }
}

/** Empty site ids mean every site; section id 0 means every section. */
@Parcelize
class BFBroadcastSearch(val siteIds: ArrayList<Long> = ArrayList(), val sectionId: Long = 0) : Parcelable

@Parcelize
class BFSiteSearch(val siteIds: ArrayList<Long> = ArrayList()) : Parcelable

@Parcelize
class BFEmbeddedApp(val url: String) : Parcelable

@Parcelize
class BFNewsSearch(val siteIds: ArrayList<Long> = ArrayList()) : Parcelable

/** Empty ids mean every schedule. */
@Parcelize
class VideoSourceScheduleParams(val ids: ArrayList<Long> = ArrayList()) : Parcelable

class BFLiveLinear(val proxyBroadcastSiteId: Long, val proxyBroadcastId: Long, val playerURL: String?)

class BFSimulatedLive

abstract class BFSetting : Parcelable {
    abstract var title: String?
    abstract var description: String?
}

@Parcelize
class BFSearch(override var title: String? = null, override var description: String? = null, var showSites: Boolean = false) : BFSetting() {
    val isShowSites: Boolean
        get() = showSites
}

@Parcelize
class BFEditSites(override var title: String? = null, override var description: String? = null) : BFSetting()

@Parcelize
class BFEditNotifications(override var title: String? = null, override var description: String? = null) : BFSetting()

@Parcelize
class BFUserManagement(override var title: String? = null, override var description: String? = null) : BFSetting()

@Parcelize
class BFAbout(
    override var title: String? = null,
    override var description: String? = null,
    val contactUrl: String? = null,
    val contactPhone: String? = null,
    val contactEmail: String? = null,
    val copyright: String? = null
) : BFSetting()
