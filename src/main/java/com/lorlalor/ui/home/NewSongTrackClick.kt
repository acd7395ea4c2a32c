/*
 * Captures a track list and an index so a click reports both to the track callback.
 */
package com.lorlalor.ui.home

import com.lorlalor.data.home.QQTrack

internal class NewSongTrackClick(
    private val onTrackClick: (List<QQTrack>, Int) -> Unit,
    private val visibleTracks: List<QQTrack>,
    private val trackIndex: Int
) : () -> Unit {
    override fun invoke() {
        onTrackClick(visibleTracks, trackIndex)
    }
}
