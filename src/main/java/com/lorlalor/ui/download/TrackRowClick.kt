/*
 * Row body click: while selecting it toggles this task's selection; otherwise it plays from this
 * row by passing the whole visible list and the row's index to onPlayTrack.
 */
package com.lorlalor.ui.download

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** 行体点击：多选态下切换勾选，否则播放该行。 */
internal class TrackRowClick(
    private val selectedKeys: SnapshotStateList<String>,
    private val task: com.lorlalor.data.download.DownloadTask,
    private val onPlayTrack: (List<com.lorlalor.data.download.DownloadTask>, Int) -> Unit,
    private val visibleTasks: List<com.lorlalor.data.download.DownloadTask>,
    private val index: Int,
    private val isSelecting: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (isSelecting.value) {
            toggle(selectedKeys, task.id)
        } else {
            // Assumes that index is this task's position in visibleTasks.
            onPlayTrack(visibleTasks, index)
        }
    }
}
