/*
 * Builds the starting route stack: a fresh snapshot list holding only MusicRoute.Main, so each
 * call yields a new, independent stack.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

internal object MusicRoutesInitializer : (() -> SnapshotStateList<MusicRoute>) {
    override fun invoke(): SnapshotStateList<MusicRoute> = mutableStateListOf<MusicRoute>(
        MusicRoute.Main,
    )
}
