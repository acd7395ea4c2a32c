/*
 * Callable that clears history: it calls onClearHistory, then empties the selected keys, leaves
 * selection mode and hides the clear confirmation.
 */
package com.lorlalor.ui.history

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ClearHistoryAction(
    private val onClearHistory: () -> Unit,
    private val selectedKeys: SnapshotStateList<String>,
    private val isSelecting: MutableState<Boolean>,
    private val showClearConfirmation: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        // If this throws, the selection and confirmation state below stay as they were.
        onClearHistory()
        selectedKeys.clear()
        isSelecting.value = false
        showClearConfirmation.value = false
    }
}
