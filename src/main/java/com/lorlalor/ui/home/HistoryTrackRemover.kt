/*
 * Removes one track from playback history by passing it to the view model's single-track removal.
 */
package com.lorlalor.ui.home

import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.playback.PlaybackViewModel

internal class HistoryTrackRemover(
    private val receiver: PlaybackViewModel,
) : (PlayableTrack) -> Unit {
    override fun invoke(track: PlayableTrack) = receiver.removeHistoryTrack(track)
}
