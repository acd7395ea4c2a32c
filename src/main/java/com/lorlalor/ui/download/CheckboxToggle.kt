/*
 * Click handler that passes the shared selection list and this row's task id to toggle.
 */
package com.lorlalor.ui.download

import androidx.compose.runtime.snapshots.SnapshotStateList

/** 切换选中。 */
internal class CheckboxToggle(
    private val selectedKeys: SnapshotStateList<String>,
    private val task: com.lorlalor.data.download.DownloadTask,
) : () -> Unit {
    override fun invoke() {
        toggle(selectedKeys, task.id)
    }
}
