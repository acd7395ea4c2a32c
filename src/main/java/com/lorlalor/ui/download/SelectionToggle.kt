/*
 * Same body as CheckboxToggle: passes the selection list and this task's id to toggle.
 */
package com.lorlalor.ui.download

import androidx.compose.runtime.snapshots.SnapshotStateList

/** 切换当前行的勾选。 */
internal class SelectionToggle(
    private val selectedKeys: SnapshotStateList<String>,
    private val task: com.lorlalor.data.download.DownloadTask,
) : () -> Unit {
    override fun invoke() {
        toggle(selectedKeys, task.id)
    }
}
