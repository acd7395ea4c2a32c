/*
 * Writes three shared states for a single-task delete request: pendingDelete holds only this id,
 * clearingList becomes false and deletingDownloaded becomes true.
 */
package com.lorlalor.ui.download

import androidx.compose.runtime.MutableState

/** 删除这首已下载：记下目标，清掉清空标记，标记为删除已下载。 */
internal class RequestDeleteDownloaded(
    private val task: com.lorlalor.data.download.DownloadTask,
    private val pendingDelete: MutableState<List<String>>,
    private val clearingList: MutableState<Boolean>,
    private val deletingDownloaded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Replaces any earlier pending ids rather than appending.
        pendingDelete.value = listOf(task.id)
        clearingList.value = false
        deletingDownloaded.value = true
    }
}
