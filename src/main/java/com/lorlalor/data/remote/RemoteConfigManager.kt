/*
 * Downloads a JSON app config over HTTP on a background dispatcher and publishes it as a StateFlow
 * of loading flag, config and error. Callers watch state and call refresh, which runs one download
 * at a time. It parses the body with parseRemoteAppConfig and then either replaces the state or
 * keeps the old config and sets an error. After each attempt it may send a one-off startup request
 * whose outcome is never reported.
 */
package com.lorlalor.data.remote

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class RemoteConfigManager(
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope, so later refresh calls
     * can still start.
     */
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    private val mutableState = MutableStateFlow(RemoteConfigUiState())
    private var refreshJob: Job? = null
    /**
     * Set before the startup request is sent and never reset, so one manager sends it at most
     * once.
     */
    private var startupRequested = false

    val state: StateFlow<RemoteConfigUiState> = mutableState.asStateFlow()

    fun refresh() {
        val current = refreshJob
        // A refresh while one is running is dropped rather than queued; a finished or cancelled
        // job lets a new one start.
        if (current != null && current.isActive) return

        // Clears the old error but keeps the previous config visible while loading.
        mutableState.update { it.copy(isLoading = true, error = null) }
        refreshJob = scope.launch {
            try {
                val text = downloadConfig()
                if (text.isBlank()) error("远程配置为空")
                val config = parseRemoteAppConfig(JSONObject(text))
                // Success builds a fresh state, which also drops any earlier error.
                mutableState.value = RemoteConfigUiState(isLoading = false, config = config)
            } catch (throwable: CancellationException) {
                // Rethrown so coroutine cancellation is not reported as a config error.
                throw throwable
            } catch (throwable: Exception) {
                // On failure the previous config stays and only the loading flag and message
                // change.
                mutableState.update {
                    it.copy(isLoading = false, error = throwable.message ?: "远程配置加载失败")
                }
            }
            // The startup request is sent once, and only when no update is pending.
            if (!startupRequested && mutableState.value.config?.hasUpdate != true) {
                // A failed download leaves config null, and null != true holds, so the startup
                // request is still sent.
                startupRequested = true
                requestStartup()
            }
        }
    }

    private fun requestStartup() {
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(STARTUP_URL).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MILLIS
                readTimeout = READ_TIMEOUT_MILLIS
                useCaches = false
            }
            // Closing the stream without reading it still sends the request; the body is
            // discarded.
            connection.inputStream.close()
        } catch (_: IOException) {
            // Network failures of the startup request are ignored.
        } finally {
            connection?.disconnect()
        }
    }

    private fun downloadConfig(): String {
        val connection = URL(CONFIG_URL).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = CONNECT_TIMEOUT_MILLIS
        connection.readTimeout = READ_TIMEOUT_MILLIS
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cache-Control", "no-cache")
        connection.setRequestProperty("User-Agent", "Lorlalor/1.0.1")
        try {
            val code = connection.responseCode
            // A non-2xx status throws here, and refresh turns the message into the state's error.
            if (code !in 200..299) error("远程配置请求失败")
            // Reads the whole body as UTF-8 before the finally block disconnects.
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val CONFIG_URL = "https://app.example/kunyue/app.json"
        const val STARTUP_URL = "https://app.example/kunyue/qd.php"
        /**
         * Both timeouts are in milliseconds: 12 s to connect and 18 s per read.
         */
        const val CONNECT_TIMEOUT_MILLIS = 12_000
        const val READ_TIMEOUT_MILLIS = 18_000
    }
}

/**
 * Missing string keys come back blank from optString, so fields fall back to empty text or the
 * given defaults. ver goes through toString, so a JSON number also works: 2 becomes "2". adcs is
 * clamped, so 150 becomes 99 and -3 becomes 0. ad matches ok in any letter case.
 */
fun parseRemoteAppConfig(root: JSONObject): RemoteAppConfig {
    return RemoteAppConfig(
        remoteVersion = root.opt("ver")?.toString()?.trim() ?: "",
        updateText = root.optString("text").trim(),
        updateLink = root.optString("link").trim(),
        goPackageName = root.optString("gopackagname").trim(),
        adsEnabled = root.optString("ad").equals("ok", ignoreCase = true),
        adRequiredCount = root.optInt("adcs", 0).coerceIn(0, 99),
        adButtonText = root.optString("adbtn").trim().ifBlank { "观看广告" },
        adDescription = root.optString("adtext").trim().ifBlank { "观看广告即可解锁当天的清爽体验" },
        adAppId = root.optString("appid").trim(),
        rewardUnitId = root.optString("jlid").trim()
    )
}
