/*
 * Builds one lazy-list row per index, choosing a finished-download row or an in-progress row by
 * task status and wiring each row's actions to small callable objects. Selection, pending-delete,
 * clearing and export state are MutableState or SnapshotStateList values supplied by the caller,
 * so the callback objects change the same state the rows read. items supplies the task at index,
 * while visibleTasks and index go to the play handler of a completed row.
 */
package com.lorlalor.ui.download

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorlalor.data.download.DownloadStatus
import com.lorlalor.data.download.DownloadTask
import kotlinx.coroutines.CoroutineScope

/**
 * Renders a download row — finished or in-progress — bound to the
 * caller's selection/pending state.
 */
internal class DownloadItemContent(
    private val items: List<DownloadTask>,
    private val selectedKeys: SnapshotStateList<String>,
    private val pendingDelete: MutableState<List<String>>,
    private val clearingList: MutableState<Boolean>,
    private val deletingDownloaded: MutableState<Boolean>,
    private val isSelecting: MutableState<Boolean>,
    private val onPauseTask: (String) -> Unit,
    private val onResumeTask: (String) -> Unit,
    private val onPlayTrack: (List<DownloadTask>, Int) -> Unit,
    private val visibleTasks: List<DownloadTask>,
    private val exporter: ManagedActivityResultLauncher<String, Uri?>,
    private val context: Context,
    private val exportTaskId: MutableState<String?>,
    private val scope: CoroutineScope,
) {
    /**
     * Reads isSelecting.value and selectedKeys during composition, so a change to either
     * recomposes the row.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items; an index out of range throws IndexOutOfBoundsException.
        val task = items[index]
        // Only COMPLETED tasks get the downloaded row with export and share; every other status
        // falls through to the downloading row with its pause and resume toggle.
        if (task.status == DownloadStatus.COMPLETED) {
            // ShareTrackClick needs the class's CoroutineScope, so it is qualified with
            // this@DownloadItemContent to get past the shadowing parameter.
            DownloadedRow(
                task = task,
                selecting = isSelecting.value,
                selected = selectedKeys.contains(task.id),
                onSelect = TrackRowClick(
                    selectedKeys, task, onPlayTrack, visibleTasks, index, isSelecting
                ),
                onToggleSelection = SelectionToggle(selectedKeys, task),
                onSingleDelete = RequestDeleteDownloaded(
                    task,
                    pendingDelete,
                    clearingList,
                    deletingDownloaded,
                ),
                onExport = ExportTrack(task, exporter, context, exportTaskId),
                onShare = ShareTrackClick(this@DownloadItemContent.scope, task, context),
            )
        } else {
            // Here onSelect goes through PauseOrResumeClick with the pause and resume handlers, not
            // onPlayTrack, and selection uses CheckboxToggle.
            DownloadingRow(
                task = task,
                selecting = isSelecting.value,
                selected = selectedKeys.contains(task.id),
                onSelect = PauseOrResumeClick(selectedKeys, task, onPauseTask, onResumeTask, isSelecting),
                onToggleSelection = CheckboxToggle(selectedKeys, task),
                onToggle = PauseOrResumeToggle(task, onPauseTask, onResumeTask),
                onSingleDelete = RequestDeleteTask(
                    task,
                    pendingDelete,
                    clearingList,
                    deletingDownloaded,
                ),
            )
        }
    }
}
