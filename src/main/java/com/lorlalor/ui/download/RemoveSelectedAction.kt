/*
 * Confirms a pending deletion by handing the queued ids to onRemoveTasks, then resets selection
 * and the pending list.
 */
package com.lorlalor.ui.download

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Removes the tasks awaiting deletion and exits selection. */
internal class RemoveSelectedAction(
    private val onRemoveTasks: (Collection<String>) -> Unit,
    private val selectedKeys: SnapshotStateList<String>,
    private val pendingDelete: MutableState<List<String>>,
    private val isSelecting: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Must run before pendingDelete is cleared below; reversing the order would pass an empty
        // list.
        onRemoveTasks(pendingDelete.value)
        selectedKeys.clear()
        isSelecting.value = false
        pendingDelete.value = emptyList()
    }
}
