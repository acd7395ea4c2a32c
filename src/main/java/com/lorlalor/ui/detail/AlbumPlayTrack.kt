package com.lorlalor.ui.detail

import com.lorlalor.data.music.AlbumDetail
import com.lorlalor.data.music.PlayableTrack

/**
 * Plays the whole album from this row's position.
 */
internal class AlbumPlayTrack(
    private val onPlayTrack: (List<PlayableTrack>, Int) -> Unit,
    private val album: AlbumDetail,
    private val index: Int,
) : () -> Unit {

    override fun invoke() {
        return onPlayTrack(album.tracks, index)
    }

}
