/*
 * Manages a persistent queue of music track downloads and the network and service rules around it.
 * init builds one DownloadQueue from lambdas for the download folder, playback URL lookup, and
 * JSON load and save in SharedPreferences. It then watches both the default network and
 * UserPreferences, pausing active tasks whenever Wi-Fi-only is on without Wi-Fi. Public calls
 * forward to the queue on the application scope, and enqueue and resume first check network policy
 * and start MusicDownloadService. The lateinit fields mean init must run before any other member.
 */
package com.lorlalor.data.download

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Environment
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.lorlalor.data.UserPreferences
import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.data.music.toJson
import com.lorlalor.data.music.toPlayableTrack
import com.lorlalor.data.music.QQMusicRepository
import com.lorlalor.playback.AudioQuality

import java.io.File

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

import org.json.JSONArray
import org.json.JSONObject

object DownloadManager {
    private lateinit var queue: DownloadQueue
    private lateinit var applicationScope: CoroutineScope
    private lateinit var appContext: Context
    val tasks: StateFlow<List<DownloadTask>> get() = queue.tasks
    val isLoading: StateFlow<Boolean> get() = queue.isLoading

    fun init(
        context: Context,
        scope: CoroutineScope,
        ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    ) {
        // Repeated init calls do nothing, so only the first context and scope are used.
        if (::queue.isInitialized) return
        applicationScope = scope
        appContext = context.applicationContext
        // Opening preferences lazily delays the disk read until the queue first loads or saves.
        val preferences = lazy { appContext.getSharedPreferences("lorlalor_downloads", Context.MODE_PRIVATE) }
        // The folder falls back to internal filesDir when external storage is unavailable. On
        // load, unparsable stored JSON becomes an empty list, and any entry that fails to parse or
        // is rejected by toTask is dropped instead of failing the whole load.
        queue = DownloadQueue(
            scope = scope,
            directory = { File(appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: appContext.filesDir, "downloads").apply { mkdirs() } },
            resolveUrl = { track, quality -> QQMusicRepository.resolvePlaybackUrl(track, quality.sourceValue) },
            load = { runCatching { JSONArray(preferences.value.getString("tasks", "[]")) }.getOrDefault(JSONArray()).let { array -> List(array.length()) { index -> runCatching { array.optJSONObject(index)?.toTask() }.getOrNull() }.filterNotNull() } },
            save = { list -> preferences.value.edit().putString("tasks", JSONArray().apply { list.forEach { task -> put(task.toJson()) } }.toString()).apply() },
            ioDispatcher = ioDispatcher,
        )
        // Both a capability change and a lost network recheck the Wi-Fi policy.
        appContext.getSystemService(ConnectivityManager::class.java)!!
            .registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(
                    network: Network,
                    capabilities: NetworkCapabilities,
                ) {
                    pauseWithoutWifi()
                }

                override fun onLost(network: Network) = pauseWithoutWifi()
            })
        // Every preferences emission triggers the check, so turning on Wi-Fi-only while on mobile
        // data pauses running tasks at once.
        scope.launch { UserPreferences.state.collect { pauseWithoutWifi() } }
    }

    suspend fun enqueue(track: PlayableTrack, quality: AudioQuality): DownloadRequestResult {
        // The completed-file check runs before the network check, so a finished track reports
        // ALREADY_DOWNLOADED even offline.
        if (completedFilePath(track) != null) return DownloadRequestResult.ALREADY_DOWNLOADED
        if (!allowedNetwork()) return DownloadRequestResult.WIFI_REQUIRED
        val result = queue.enqueue(track, quality)
        // If the service cannot start, every active task is paused, not just the new one, and the
        // caller gets UNAVAILABLE.
        if (result == DownloadRequestResult.STARTED && !startService()) {
            queue.pause(tasks.value.filter(DownloadTask::isActive).map(DownloadTask::id))
            return DownloadRequestResult.UNAVAILABLE
        }
        return result
    }

    fun restoreInterrupted() {
        // This only starts the service when interrupted tasks exist; resuming itself happens in
        // resumeInterrupted, which rechecks the network.
        applicationScope.launch { if (queue.hasInterrupted()) startService() }
    }

    internal suspend fun resumeInterrupted() {
        if (allowedNetwork()) queue.resumeInterrupted()
    }

    private fun allowedNetwork(): Boolean {
        if (!UserPreferences.state.value.wifiOnly) return true
        val manager = appContext.getSystemService(ConnectivityManager::class.java)!!
        // With no active network the capabilities are null, the comparison gives false, and
        // downloading is refused.
        return manager.getNetworkCapabilities(manager.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    private fun pauseWithoutWifi() {
        if (!allowedNetwork()) pause(tasks.value.filter(DownloadTask::isActive).map(DownloadTask::id))
    }

    private suspend fun canResume(): Boolean {
        if (allowedNetwork()) return true
        // The toast, which asks the user to connect to Wi-Fi before downloading, is shown on the
        // main thread.
        withContext(Dispatchers.Main) { Toast.makeText(appContext, "请连接 Wi-Fi 后再下载", Toast.LENGTH_SHORT).show() }
        return false
    }

    /**
     * Any exception from starting the foreground service becomes false rather than propagating.
     */
    private fun startService(): Boolean = runCatching {
        ContextCompat.startForegroundService(appContext, Intent(appContext, MusicDownloadService::class.java))
    }.isSuccess

    fun pause(id: String) = pause(listOf(id))

    fun pause(ids: Collection<String>) {
        applicationScope.launch { queue.pause(ids) }
    }

    fun resume(id: String) {
        applicationScope.launch {
            if (canResume() && startService()) queue.resume(id)
        }
    }

    fun resume(ids: Collection<String>) {
        applicationScope.launch {
            // Policy and service are checked once for the whole batch; if either fails, none of
            // the ids resume.
            if (!canResume() || !startService()) return@launch
            ids.forEach { id -> queue.resume(id) }
        }
    }

    fun remove(ids: Collection<String>) {
        applicationScope.launch { queue.remove(ids) }
    }

    suspend fun completedFilePath(track: PlayableTrack, quality: AudioQuality? = null): String? {
        return queue.completedFilePath(track, quality)
    }

    /**
     * Task fields are added onto the track's own JSON, and these keys must match what toTask
     * reads.
     */
    private fun DownloadTask.toJson(): JSONObject = track.toJson()
        .put("id", id)
        .put("quality", quality.preferenceValue)
        .put("status", status.name)
        .put("bytesDone", bytesDone)
        .put("bytesTotal", bytesTotal)
        .put("fileName", fileName)
        .put("addedAt", addedAt)
        .put("completedAt", completedAt)
        .put("sourceUrl", sourceUrl)
        .put("validator", validator)
        .put("message", message)

    private fun JSONObject.toTask(): DownloadTask? {
        // Stored ids and file names are only accepted if they are plain, path-safe tokens.
        val id = optString("id")
        // For example, "abc_1" passes, while "../x" or an empty id returns null and the entry is
        // skipped.
        if (!id.matches(Regex("[a-zA-Z0-9_-]+"))) return null
        // A name such as "a/b.mp3" has base name "b.mp3", which differs from it, so it becomes an
        // empty string.
        val fileName = optString("fileName").takeIf { name -> name == File(name).name && name.matches(Regex("[a-zA-Z0-9_.-]+")) }.orEmpty()
        // An unknown status string falls back to PAUSED, and a missing bytesTotal defaults to -1.
        return DownloadTask(
            id = id,
            track = toPlayableTrack(),
            quality = AudioQuality.fromPreference(optString("quality")),
            status = runCatching { DownloadStatus.valueOf(optString("status")) }.getOrDefault(DownloadStatus.PAUSED),
            bytesDone = optLong("bytesDone"),
            bytesTotal = optLong("bytesTotal", -1L),
            fileName = fileName,
            addedAt = optLong("addedAt"),
            completedAt = optLong("completedAt"),
            sourceUrl = optString("sourceUrl"),
            validator = optString("validator"),
            message = optString("message"),
        )
    }
}
