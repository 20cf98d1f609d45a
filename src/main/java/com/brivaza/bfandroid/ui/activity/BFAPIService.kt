package com.brivaza.bfandroid.ui.activity

import com.brivaza.bfsdk.models.appconfig.BFAppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * The result of a service call: the parsed body when the call succeeded, else the HTTP status code or the error that
 * stopped it.
 */
class APIResponse(val isSuccessful: Boolean, val body: Any?, val code: Int = 0, val error: Throwable? = null)

class AppConfigResponse(val appConfig: BFAppConfig)

/**
 * Runs the call off the main thread. A thrown error becomes a failed response.
 */
suspend fun serviceCallResponse(call: () -> APIResponse): APIResponse = withContext(Dispatchers.IO) {
    /**
     * Any Exception from the call, such as a timeout or unparsable JSON, becomes a failed response
     * that carries it, with code 0.
     */
    try {
        call()
    } catch (e: Exception) {
        APIResponse(false, null, error = e)
    }
}

class BFAPIService(private val url: String) {

    fun getAppConfigData(): APIResponse {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // Both limits are 10 s. They must be set before responseCode is read, because reading
            // it connects and reads the headers.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            // Any status but 200 fails with that code and no body, and the stream is never read.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                return APIResponse(false, null, connection.responseCode)
            }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            return APIResponse(true, AppConfigResponse(BFAppConfig.fromJson(JSONObject(body))), connection.responseCode)
        } finally {
            // Runs on every return and on a thrown error alike.
            connection.disconnect()
        }
    }
}
