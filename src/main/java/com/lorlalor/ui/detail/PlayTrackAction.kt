/*
 * Captures onPlayTrack, a playlist and a row index so that a plain () -> Unit click starts
 * playlist.tracks at that index.
 */
package com.lorlalor.ui.detail

import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.data.music.PlaylistDetail

internal class PlayTrackAction(
    private val onPlayTrack: (List<PlayableTrack>, Int) -> Unit,
    private val playlist: PlaylistDetail,
    private val index: Int,
) : () -> Unit{

    override fun invoke() {
        return onPlayTrack(playlist.tracks, index)
    }

}
