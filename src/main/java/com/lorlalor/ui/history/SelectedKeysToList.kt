/*
 * Save half of a Saver-style pair: copies the current keys, in order, into a plain List for
 * saving.
 */
package com.lorlalor.ui.history

import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.snapshots.SnapshotStateList

internal object SelectedKeysToList : (SaverScope, SnapshotStateList<String>) -> List<String> {
    override fun invoke(
        scope: SaverScope,
        selected: SnapshotStateList<String>,
    ): List<String> = selected.toList()
}
