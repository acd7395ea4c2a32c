/*
 * Restore half of a Saver-style pair: copies the saved keys, in their order, into a new snapshot
 * state list.
 */
package com.lorlalor.ui.history

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

internal object SelectedKeysFromList : (List<String>) -> SnapshotStateList<String> {
    override fun invoke(saved: List<String>): SnapshotStateList<String> =
        mutableStateListOf<String>().apply {
            addAll(saved)
        }
}
