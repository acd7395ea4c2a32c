package com.lorlalor.ui.download

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/** 当前选中的 key 列表。 */
internal val SelectedKeysState: () -> SnapshotStateList<String> = { mutableStateListOf() }
