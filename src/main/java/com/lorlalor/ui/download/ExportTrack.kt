/*
 * Starts a save-document request for one download and records the task id in shared state first.
 * The suggested name is the track title with unsafe characters replaced, plus the extension of the
 * stored file. If launching throws, the id is cleared and a toast is shown.
 */
package com.lorlalor.ui.download

import android.net.Uri
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/** 导出到文件：记下目标任务并发起保存。 */
internal class ExportTrack(
    private val task: com.lorlalor.data.download.DownloadTask,
    private val exporter: ManagedActivityResultLauncher<String, Uri?>,
    private val context: android.content.Context,
    private val exportTaskId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        exportTaskId.value = task.id
        // Takes the text after the last dot, falling back to mp3: "a.flac" gives flac, and "a"
        // gives mp3.
        val ext = task.fileName.substringAfterLast('.', "mp3")
        try {
            // Each of \ / : * ? " < > | becomes an underscore, so "A/B?" becomes "A_B_".
            exporter.launch(task.track.title.replace(Regex("[\\\\/:*?\"<>|]"), "_") + "." + ext)
        } catch (e: android.content.ActivityNotFoundException) {
            // Reset so no id stays recorded when the picker never opened.
            exportTaskId.value = null
            Toast.makeText(context, "无法打开保存位置，请检查系统文件管理器", Toast.LENGTH_SHORT).show()
        } catch (e: SecurityException) {
            exportTaskId.value = null
            Toast.makeText(context, "无法访问保存位置，请检查系统权限", Toast.LENGTH_SHORT).show()
        }
    }
}
