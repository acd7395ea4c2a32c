/*
 * Each public call switches to the IO dispatcher, turns its arguments into a query string or a
 * JSON body, and hands them to request. request opens one HttpURLConnection per call and returns
 * only the data object of a successful answer. A failed answer surfaces as AppAdApiException with
 * the HTTP status and the server's error code. An unconfigured base URL throws
 * IllegalStateException before any connection is opened. The data object is then mapped into
 * AppAdRewardResult or RecentAdReward, with absent fields read as empty strings or zero, and
 * nothing is kept between calls.
 */
package com.lorlalor.data.ad

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Client of the maker's reward server, which verifies reward transactions. Answers use the
 * envelope {ok, data, error: {code}}.
 */
class AppAdApi {
    /**
     * Trailing slashes are stripped because every path starts with "/".
     */
    private val baseUrl: String = "https://app.example/kunyue/ad".trim().trimEnd('/')

    /**
     * Only an https base URL counts as configured.
     */
    val isConfigured: Boolean
        get() = baseUrl.startsWith("https://")

    /**
     * The only POST: the pending transaction travels in the body, created_at carries the stored
     * millisecond value unchanged, and there are no query parameters.
     */
    suspend fun reportTransaction(transaction: PendingRewardTransaction): AppAdRewardResult =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("trans_id", transaction.transId)
                .put("device_id", transaction.deviceId)
                .put("provider", transaction.provider)
                .put("placement_id", transaction.placementId)
                .put("created_at", transaction.createdAtMillis)
            rewardResult(request("/reward/report", emptyMap(), body))
        }

    suspend fun rewardStatus(deviceId: String, provider: String, transId: String): AppAdRewardResult =
        withContext(Dispatchers.IO) {
            val parameters = mapOf("device_id" to deviceId, "provider" to provider, "trans_id" to transId)
            rewardResult(request("/reward/status", parameters))
        }

    suspend fun recentRewards(deviceId: String, provider: String, since: Long): List<RecentAdReward> =
        withContext(Dispatchers.IO) {
            // since is sent as its decimal text, so 1500L becomes since=1500.
            val parameters = mapOf("device_id" to deviceId, "provider" to provider, "since" to since.toString())
            val rewards = request("/reward/recent", parameters).optJSONArray("rewards")
            // With no rewards array the size is 0, so the builder lambda never runs and the !!
            // below is never reached.
            List(rewards?.length() ?: 0) { index ->
                val item = rewards!!.getJSONObject(index)
                RecentAdReward(
                    transId = item.optString("trans_id"),
                    placementId = item.optString("placement_id"),
                    rewardName = item.optString("reward_name"),
                    rewardAmount = item.optInt("reward_amount"),
                    purpose = item.optString("purpose"),
                    callbackAtMs = item.optLong("callback_at"),
                )
            }
        }

    private fun rewardResult(data: JSONObject) = AppAdRewardResult(
        transId = data.optString("trans_id"),
        purpose = data.optString("purpose"),
        status = data.optString("status"),
    )

    /**
     * A body makes the request a JSON POST; without one it is a GET.
     */
    private fun request(path: String, parameters: Map<String, String>, body: JSONObject? = null): JSONObject {
        // error throws IllegalStateException, not AppAdApiException, so callers that catch only
        // the latter see this case differently.
        if (!isConfigured) error("奖励服务尚未配置")
        // Keys and values are form-encoded; with no parameters, as for the report, the query is
        // empty and the URL ends in a bare "?".
        val query = parameters.entries.joinToString("&") { (key, value) ->
            "${key.encode()}=${value.encode()}"
        }
        val connection = (URL("$baseUrl$path?$query").openConnection() as HttpURLConnection).apply {
            requestMethod = if (body == null) "GET" else "POST"
            connectTimeout = CONNECT_TIMEOUT_MILLIS
            readTimeout = READ_TIMEOUT_MILLIS
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", USER_AGENT)
        }
        return try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading the status code sends the request, after any body was written above; a
            // connect or read failure throws here and reaches the caller.
            val statusCode = connection.responseCode
            // Non-2xx answers carry their body on errorStream; text that is no JSON is reported as
            // invalid_response.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null, which leaves empty text; that fails to parse and ends as
            // invalid_response.
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = runCatching { JSONObject(text) }
                .getOrElse { throw AppAdApiException(statusCode, "invalid_response") }
            // A 2xx answer still fails when ok is absent or false, and an answer without
            // error.code gives an exception whose code is empty.
            if (statusCode !in 200..299 || !json.optBoolean("ok", false)) {
                throw AppAdApiException(statusCode, json.optJSONObject("error")?.optString("code").orEmpty())
            }
            // A success without data yields an empty object, so rewardResult returns empty strings
            // and a status that is neither granted nor rejected.
            json.optJSONObject("data") ?: JSONObject()
        } finally {
            // Runs on success and on every failure, after the stream was read to its end.
            connection.disconnect()
        }
    }

    private fun String.encode(): String = URLEncoder.encode(this, Charsets.UTF_8.name())

    private companion object {
        const val CONNECT_TIMEOUT_MILLIS = 12_000
        const val READ_TIMEOUT_MILLIS = 18_000
        const val USER_AGENT = "Lorlalor/1.0.1"
    }
}
