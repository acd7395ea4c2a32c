/*
 * Starts playback of a playlist's whole track list from its first track when used as a click
 * handler.
 */
package com.lorlalor.ui.detail

import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.data.music.PlaylistDetail

internal class PlayAllAction(
    private val playlist: PlaylistDetail,
    private val onPlayTrack: (List<PlayableTrack>, Int) -> Unit,
) : () -> Unit {

    override fun invoke() {
        // With no tracks nothing happens, so index 0 is never sent for an empty list.
        if (playlist.tracks.isNotEmpty()) {
            onPlayTrack(playlist.tracks, 0)
        }
    }

}
