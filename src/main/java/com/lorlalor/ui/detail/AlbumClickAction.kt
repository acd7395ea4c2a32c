/*
 * Forwards the track's albumMid to onAlbumClick when invoked, so it fits a plain () -> Unit click
 * slot.
 */
package com.lorlalor.ui.detail

import com.lorlalor.data.music.PlayableTrack

internal class AlbumClickAction(
    private val onAlbumClick: (String) -> Unit,
    private val track: PlayableTrack,
): () -> Unit {

    override fun invoke() {
        return onAlbumClick(track.albumMid)
    }

}
