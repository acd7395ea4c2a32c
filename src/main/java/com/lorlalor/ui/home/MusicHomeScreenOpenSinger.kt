/*
 * Click handler that appends a singer route, keyed by the tapped singer summary's mid, to the
 * shared observable routes list.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorlalor.data.singer.SingerSummary

internal class MusicHomeScreenOpenSinger(
    private val routes: SnapshotStateList<MusicRoute>
) : (SingerSummary) -> Unit {
    override fun invoke(it: SingerSummary) {
        routes += MusicRoute.Singer(it.mid)
    }
}
