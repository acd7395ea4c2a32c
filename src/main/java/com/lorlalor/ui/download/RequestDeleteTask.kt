/*
 * Same single-task delete request as RequestDeleteDownloaded, except that deletingDownloaded is
 * set to false. pendingDelete is replaced with a one-element list holding the task id.
 */
package com.lorlalor.ui.download

import androidx.compose.runtime.MutableState

/** 删除：记下目标，清掉清空标记和删除已下载标记。 */
internal class RequestDeleteTask(
    private val task: com.lorlalor.data.download.DownloadTask,
    private val pendingDelete: MutableState<List<String>>,
    private val clearingList: MutableState<Boolean>,
    private val deletingDownloaded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = listOf(task.id)
        clearingList.value = false
        deletingDownloaded.value = false
    }
}
