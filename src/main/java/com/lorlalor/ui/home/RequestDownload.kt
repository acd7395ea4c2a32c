/*
 * Turns a download request for a track into user feedback: it enqueues the track at the chosen
 * quality and shows one snackbar message that matches the enqueue outcome.
 */
package com.lorlalor.ui.home

import androidx.compose.material3.SnackbarHostState

import com.lorlalor.data.download.DownloadManager
import com.lorlalor.data.download.DownloadRequestResult
import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.playback.AudioQuality

internal suspend fun PlayableTrack.requestDownload(
    quality: AudioQuality,
    snackbarHostState: SnackbarHostState,
) {
    // As a when expression over the result, the enum cases must all be covered, so a new
    // DownloadRequestResult value will not compile until it gets a message here.
    val message = when (DownloadManager.enqueue(this, quality)) {
        DownloadRequestResult.STARTED -> "已加入下载"
        DownloadRequestResult.DUPLICATE -> "这首歌已经在下载列表中"
        DownloadRequestResult.ALREADY_DOWNLOADED -> "已下载"
        DownloadRequestResult.WIFI_REQUIRED -> "请连接 Wi-Fi 后再下载"
        DownloadRequestResult.UNAVAILABLE -> "这首歌暂时无法下载"
    }
    // Suspends until the snackbar is dismissed or replaced, so the caller resumes only after that.
    snackbarHostState.showSnackbar(message)
}
