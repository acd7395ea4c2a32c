/*
 * Row action click: in selection mode it toggles this task's selection; otherwise it pauses an
 * active task or resumes an inactive one by id.
 */
package com.lorlalor.ui.download

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** 多选态下切换勾选，否则暂停或继续。 */
internal class PauseOrResumeClick(
    private val selectedKeys: SnapshotStateList<String>,
    private val task: com.lorlalor.data.download.DownloadTask,
    private val onPauseTask: (String) -> Unit,
    private val onResumeTask: (String) -> Unit,
    private val isSelecting: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Selection mode is checked first, so no pause or resume happens while selecting.
        if (isSelecting.value) {
            toggle(selectedKeys, task.id)
        } else if (task.isActive) {
            onPauseTask(task.id)
        } else {
            onResumeTask(task.id)
        }
    }
}
