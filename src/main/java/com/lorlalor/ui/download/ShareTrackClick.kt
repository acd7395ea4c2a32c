/*
 * Shares a finished download's audio through the system chooser. Inside a coroutine it looks up
 * the completed file path and converts it to a content URI through the app's FileProvider. It then
 * sends that URI with read permission granted. Any failure other than cancellation ends in a
 * toast.
 */
package com.lorlalor.ui.download

import android.content.ClipData
import android.content.Intent
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 分享这首已下载歌曲的音频文件；文件缺失或出错时提示。
 */
internal class ShareTrackClick(
    private val scope: CoroutineScope,
    private val task: com.lorlalor.data.download.DownloadTask,
    private val context: android.content.Context,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                // A null path throws through error and ends in the generic catch and its toast.
                val path =
                    com.lorlalor.data.download.DownloadManager
                        .completedFilePath(task.track, task.quality) ?: error("Missing download")
                val uri =
                    FileProvider.getUriForFile(
                        context,
                        context.packageName + ".downloads",
                        File(URI(path)),
                    )
                val send =
                    Intent(Intent.ACTION_SEND).apply {
                        type = audioMime(task.fileName)
                        putExtra(Intent.EXTRA_STREAM, uri)
                        // ClipData together with FLAG_GRANT_READ_URI_PERMISSION carries the read
                        // grant to the chosen app.
                        clipData = ClipData.newRawUri(task.track.title, uri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                context.startActivity(Intent.createChooser(send, "分享歌曲"))
            } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                // Rethrown so that cancellation is not reported as a failed share.
                throw e
            } catch (e: Exception) {
                Toast.makeText(context, "暂时无法分享这首歌", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
