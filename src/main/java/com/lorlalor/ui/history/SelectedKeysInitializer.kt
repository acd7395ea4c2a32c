/*
 * Supplies the initial selection state: each call returns a new, empty snapshot list that Compose
 * observes.
 */
package com.lorlalor.ui.history

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/** 创建空的已选 key 列表。 */
internal object SelectedKeysInitializer : () -> SnapshotStateList<String> {
    override fun invoke(): SnapshotStateList<String> = mutableStateListOf()
}
