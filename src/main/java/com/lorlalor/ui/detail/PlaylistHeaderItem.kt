/*
 * Renders the playlist header as a lazy-list item by handing the detail to PlaylistHero along with
 * a PlayAllAction that plays every track from the start.
 */
package com.lorlalor.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.data.music.PlaylistDetail

internal class PlaylistHeaderItem(
    private val playlist: PlaylistDetail,
    private val onPlayTrack: (List<PlayableTrack>, Int) -> Unit,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        return PlaylistHero(
            detail = playlist,
            onPlayAll = PlayAllAction(playlist, onPlayTrack)
        )
    }

}
