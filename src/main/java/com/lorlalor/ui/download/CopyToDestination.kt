/*
 * Copies a completed download's local file into the destination URI, resolving the source path
 * through DownloadManager and streaming it across.
 */
package com.lorlalor.ui.download

import android.content.Context
import android.net.Uri
import com.lorlalor.data.download.DownloadManager
import com.lorlalor.data.download.DownloadTask
import java.io.File
import java.net.URI
import kotlinx.coroutines.CoroutineScope

/** Copies the finished download's file to the chosen destination and returns the number of bytes copied. */
internal class CopyToDestination(
    private val task: DownloadTask,
    private val context: Context,
    private val uri: Uri,
) {
    suspend operator fun invoke(scope: CoroutineScope): Long {
        // Throws IllegalStateException when no completed file exists for this track and quality.
        val source = DownloadManager.completedFilePath(task.track, task.quality)
            ?: error("Missing download")
        // Both streams are closed by use even if copying fails; the Long returned is copyTo's byte
        // count.
        return (context.contentResolver.openOutputStream(uri) ?: error("Cannot open destination")).use { out ->
            File(URI(source)).inputStream().use { input -> input.copyTo(out) }
        }
    }
}
