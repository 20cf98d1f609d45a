// Stands in for the platform's content/API server in tests: serves the app config, sites, sections,
// broadcasts, video source schedules and news from content.json over local HTTP (GET only, JSON answers).
package com.brivaza.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ContentServer(dataFile: File = File("stubs/server/content.json")) {
    private val data = JSONObject(dataFile.readText())
    private lateinit var server: HttpServer
    private lateinit var executor: ExecutorService

    val baseURL: String get() = "http://127.0.0.1:${server.address.port}"
    val appConfigURL: String get() = "$baseURL/appconfig"

    fun start(): ContentServer {
        executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "content-server").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { handle(it) }
            setExecutor(this@ContentServer.executor)
            start()
        }
        return this
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private class BadRequest(message: String) : Exception(message)

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            val q = query(exchange.requestURI.rawQuery)
            when {
                exchange.requestMethod != "GET" -> 405 to errorBody("method not allowed")
                else -> when (exchange.requestURI.path) {
                    "/appconfig" -> 200 to JSONObject(data.getJSONObject("appConfig").toString())
                        .put("apiBaseURL", "$baseURL/api")
                    "/api/sites" -> 200 to list(sites(q))
                    "/api/sections" -> 200 to list(objects("sections"))
                    "/api/broadcasts" -> 200 to list(broadcasts(q))
                    "/api/videosourceschedules" -> 200 to list(schedules(q))
                    "/api/news" -> 200 to list(news(q))
                    else -> 404 to errorBody("not found")
                }
            }
        } catch (e: BadRequest) {
            400 to errorBody(e.message ?: "bad request")
        } catch (e: Exception) {
            500 to errorBody(e.toString())
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun sites(q: Map<String, String>): List<JSONObject> {
        val ids = longs(q, "ids")
        val title = q["title"]?.takeIf { it.isNotEmpty() }
        return objects("sites").filter {
            (ids == null || it.getLong("id") in ids) &&
                (title == null || it.getString("title").contains(title, ignoreCase = true))
        }
    }

    private fun broadcasts(q: Map<String, String>): List<JSONObject> {
        val ids = longs(q, "ids")
        val siteIds = longs(q, "siteIds")
        val title = q["title"]?.takeIf { it.isNotEmpty() }
        val sectionId = long(q, "sectionId") ?: 0L
        val after = long(q, "after")
        val before = long(q, "before")
        val withUnavailable = q["includeUnavailable"].equals("true", ignoreCase = true)
        val matches = objects("broadcasts").filter {
            val date = millis(it)
            (ids == null || it.getLong("id") in ids) &&
                (siteIds == null || it.getLong("siteId") in siteIds) &&
                (title == null || it.getString("title").contains(title, ignoreCase = true)) &&
                (sectionId == 0L || it.getLong("sectionId") == sectionId) &&
                (after == null || date >= after) && (before == null || date <= before) &&
                (withUnavailable || it.optBoolean("available", true))
        }
        return page(matches.sortedWith(compareByDescending<JSONObject> { millis(it) }.thenByDescending { it.getLong("id") }), q)
    }

    private fun schedules(q: Map<String, String>): List<JSONObject> {
        val ids = longs(q, "ids")
        val broadcasts = objects("broadcasts").associateBy { it.getLong("id") }
        val matches = objects("schedules").filter { ids == null || it.getLong("id") in ids }.sortedByDescending { it.getLong("id") }
        return page(matches, q).map {
            val broadcast = if (it.isNull("broadcastId")) null else broadcasts[it.getLong("broadcastId")]
            JSONObject(it.toString()).put("broadcast", broadcast ?: JSONObject.NULL)
        }
    }

    private fun news(q: Map<String, String>): List<JSONObject> {
        val siteIds = longs(q, "siteIds")
        return objects("news").filter { siteIds == null || it.getLong("siteId") in siteIds }
            .sortedWith(compareByDescending<JSONObject> { millis(it) }.thenByDescending { it.getLong("id") })
    }

    private fun objects(key: String): List<JSONObject> =
        data.getJSONArray(key).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }

    private fun millis(o: JSONObject) = Instant.parse(o.getString("date")).toEpochMilli()

    private fun page(items: List<JSONObject>, q: Map<String, String>): List<JSONObject> {
        val offset = (long(q, "offset") ?: 0L).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        val limit = (long(q, "limit") ?: 25L).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        return items.drop(offset).take(limit)
    }

    private fun list(items: List<JSONObject>) = JSONObject().put("data", JSONArray(items))

    private fun errorBody(message: String) = JSONObject().put("error", message)

    private fun number(key: String, text: String) =
        text.trim().toLongOrNull() ?: throw BadRequest("$key: not a number: $text")

    private fun long(q: Map<String, String>, key: String): Long? = q[key]?.takeIf { it.isNotBlank() }?.let { number(key, it) }

    /** A comma list of numbers; null when absent or empty (= no filter). */
    private fun longs(q: Map<String, String>, key: String): Set<Long>? =
        q[key]?.split(',')?.filter { it.isNotBlank() }?.map { number(key, it) }?.toSet()?.takeIf { it.isNotEmpty() }

    private fun query(raw: String?): Map<String, String> = try {
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val parts = it.split('=', limit = 2)
            URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        }
    } catch (e: IllegalArgumentException) {
        throw BadRequest("malformed query: ${e.message}")
    }
}
