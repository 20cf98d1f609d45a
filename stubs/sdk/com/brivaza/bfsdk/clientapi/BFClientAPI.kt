// Stand-in for the maker's SDK: the client of the platform's content API, over HTTP and JSON. Calls block: run them
// off the main thread.
package com.brivaza.bfsdk.clientapi

import android.content.Context
import com.brivaza.bfsdk.adapters.Cache
import com.brivaza.bfsdk.clientapi.request.BroadcastRequest
import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.models.api.BFNewsItem
import com.brivaza.bfsdk.models.api.BFSection
import com.brivaza.bfsdk.models.api.BFSite
import com.brivaza.bfsdk.models.api.VideoSourceSchedule
import com.brivaza.bfsdk.models.appconfig.objects
import com.brivaza.bfsdk.models.appconfig.optStringOrNull
import com.brivaza.bfsdk.models.general.BFBroadcastEnums
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.util.Date

fun interface Callback<T> {
    fun onResult(error: BFError?, response: T?)
}

class BFError(val code: Int, override val message: String?) : Exception(message)

class BFResponse<T>(val data: List<T>)

class BFClientAPI(context: Context, val baseURL: String, var domain: String) {

    private val cache = Cache(context)

    fun getSites(ids: List<Long> = emptyList(), title: String? = null): List<BFSite> {
        val query = mapOf("ids" to ids.joinToString(","), "title" to title)
        val body = if (ids.isEmpty() && title == null) cached("sites-$domain") { get("sites", query) } else get("sites", query)
        return data(body).map { BFSite(it.getLong("id"), it.getString("title"), it.optStringOrNull("largeImage")) }
    }

    fun getSections(): List<BFSection> =
        data(cached("sections-$domain") { get("sections", emptyMap()) }).map { BFSection(it.getLong("id"), it.getString("title")) }

    fun getBroadcasts(request: BroadcastRequest): List<BFBroadcast> = data(get("broadcasts", mapOf(
        "ids" to request.id?.toString(),
        "siteIds" to request.siteIds.joinToString(","),
        "sectionId" to request.sectionId.toString(),
        "title" to request.title,
        "after" to request.after?.time?.toString(),
        "before" to request.before?.time?.toString(),
        "includeUnavailable" to request.includeUnavailable.toString(),
        "offset" to request.offset.toString(),
        "limit" to request.limit.toString()))).map { broadcast(it) }

    /** Each schedule with the broadcast that it currently carries, if any. */
    fun getVideoSourceSchedules(ids: List<Long>, offset: Int, limit: Int): List<Pair<VideoSourceSchedule, BFBroadcast?>> =
        data(get("videosourceschedules", mapOf("ids" to ids.joinToString(","), "offset" to offset.toString(), "limit" to limit.toString()))).map {
            Pair(VideoSourceSchedule(it.getLong("id"), it.getString("title"), it.optLong("sectionId"), it.optStringOrNull("mediumImage"),
                it.optStringOrNull("message")), it.optJSONObject("broadcast")?.let { b -> broadcast(b) })
        }

    fun getNews(siteIds: List<Long>): List<BFNewsItem> = data(get("news", mapOf("siteIds" to siteIds.joinToString(",")))).map {
        BFNewsItem(it.getLong("id"), it.getLong("siteId"), it.getString("title"), date(it.getString("date")))
    }

    private fun broadcast(json: JSONObject) = BFBroadcast(
        json.getLong("id"),
        json.getLong("siteId"),
        json.getLong("sectionId"),
        json.getString("title"),
        json.optString("description"),
        date(json.getString("date")),
        BFBroadcast.BFRequireLogin.valueOf(json.optString("requireLogin", "No")),
        json.optBoolean("isRegionBlocking"),
        BFBroadcastEnums.Status.valueOf(json.getString("status")),
        json.optStringOrNull("mediumImage"),
        json.optStringOrNull("playerURL"))

    private fun date(value: String) = Date.from(Instant.parse(value))

    private fun data(body: String) = JSONObject(body).getJSONArray("data").objects()

    private fun cached(key: String, load: () -> String): String = cache.read(key) ?: load().also { cache.write(key, it) }

    private fun get(path: String, query: Map<String, String?>): String {
        val parameters = (query + ("domain" to domain)).filterValues { !it.isNullOrEmpty() }
            .map { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }.joinToString("&")
        val connection = URL("$baseURL/$path?$parameters").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw BFError(connection.responseCode, connection.responseMessage)
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
