/*
 * Click handler that passes the playlist's whole track list to onPlay with start index 0, the
 * first track, even when the list is empty.
 */
package com.lorlalor.ui.library

import com.lorlalor.data.library.UserPlaylist
import com.lorlalor.data.music.PlayableTrack

internal class PlayAllAction(
    private val onPlay: (List<PlayableTrack>, Int) -> Unit,
    private val playlist: UserPlaylist
) : () -> Unit {
    override fun invoke() {
        onPlay(playlist.tracks, 0)
    }
}
