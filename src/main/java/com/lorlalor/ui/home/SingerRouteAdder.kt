/*
 * Opens a similar singer's page by appending a singer route keyed by that singer's mid.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorlalor.data.singer.SimilarSinger

private class SingerRouteAdder(
    private val routes: SnapshotStateList<MusicRoute>,
) : (SimilarSinger) -> Unit {
    override fun invoke(singer: SimilarSinger) {
        routes.add(MusicRoute.Singer(singer.mid))
    }
}
