package com.lorlalor.data.download

import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.playback.AudioQuality

/**
 * Observable snapshot for one offline-audio job.
 *
 * [progress] is negative while the total size is unknown rather than inventing a percentage.
 */
data class DownloadTask(
    val id: String,
    val track: PlayableTrack,
    val quality: AudioQuality,
    val status: DownloadStatus,
    val bytesDone: Long = 0L,
    val bytesTotal: Long = -1L,
    val fileName: String = "",
    val addedAt: Long = 0L,
    val completedAt: Long = 0L,
    val message: String = "",
    val sourceUrl: String = "",
    val validator: String = "",
    val bytesPerSecond: Long = 0L,
) {
    /**
     * Example: 512 of 2048 bytes gives 0.25. Overshoot clamps to 1, and a zero or negative total
     * gives -1.
     */
    val progress: Float
        get() =
            if (bytesTotal > 0L) (bytesDone.toFloat() / bytesTotal.toFloat()).coerceIn(0f, 1f)
            else -1f

    /**
     * Only queued and downloading tasks count as active. Paused tasks do not.
     */
    val isActive: Boolean
        get() = status == DownloadStatus.QUEUED || status == DownloadStatus.DOWNLOADING
}
