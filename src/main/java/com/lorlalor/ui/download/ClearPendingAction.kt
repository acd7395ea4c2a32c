/*
 * Resets the shared pending-delete list to empty when invoked as a no-argument callback.
 */
package com.lorlalor.ui.download

import androidx.compose.runtime.MutableState

/** Clears the deletion buffer. */
internal class ClearPendingAction(
    private val pendingDelete: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = emptyList()
    }
}
