package com.lorlalor.ui.download

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Snapshot-list saver 配对，以便 [SelectedKeysState] 跨 config 更改。 */

internal val SelectedDownloadSaver: Saver<SnapshotStateList<String>, Any> = listSaver(
    save = { it.toList() },
    restore = { saved ->
        mutableStateListOf<String>().also { it.addAll(saved) }
    },
)
