/*
 * Exports a download to a user-chosen Uri: finds the task by id, runs CopyToDestination with it on
 * the IO dispatcher, and reports the outcome with a Toast.
 */
package com.lorlalor.ui.download

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.lorlalor.data.download.DownloadManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * 把下载任务 [taskId] 导出到 [uri]（用户选择的目标位置），
 * 结束后用 Toast 提示成功或失败。
 */
internal suspend fun exportDownloadTask(
    context: Context,
    taskId: String,
    uri: Uri,
) {
    val ok = try {
        // 等待 DownloadManager.tasks 完成首次加载。
        DownloadManager.isLoading.first(NotLoadingPredicate())
        // An unknown taskId throws here, which the generic catch turns into a failure Toast.
        val task = DownloadManager.tasks.value.firstOrNull { it.id == taskId }
            ?: error("Missing download")
        withContext(Dispatchers.IO) {
            CopyToDestination(task, context, uri)(this)
        }
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }

    Toast.makeText(
        context,
        if (ok) "歌曲已导出" else "导出失败，请重试",
        Toast.LENGTH_SHORT,
    ).show()
}
