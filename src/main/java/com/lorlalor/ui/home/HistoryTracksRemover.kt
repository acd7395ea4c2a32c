/*
 * Removes a whole collection of history tracks in one view model call, not one call per track.
 */
package com.lorlalor.ui.home

import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.playback.PlaybackViewModel

internal class HistoryTracksRemover(
    private val receiver: PlaybackViewModel,
) : (Collection<PlayableTrack>) -> Unit {
    override fun invoke(tracks: Collection<PlayableTrack>) = receiver.removeHistoryTracks(tracks)
}
