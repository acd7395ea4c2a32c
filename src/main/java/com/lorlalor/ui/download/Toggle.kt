package com.lorlalor.ui.download

import androidx.compose.runtime.snapshots.SnapshotStateList

/** Adds [key] to the selection, or removes it when already selected. */
internal fun toggle(selectedKeys: SnapshotStateList<String>, key: String) {
    if (!selectedKeys.remove(key)) selectedKeys.add(key)
}
