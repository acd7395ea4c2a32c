/*
 * Saved session: queued tracks, per-track qualities, current index, position, repeat mode and
 * speed.
 */
package com.lorlalor.playback

import com.lorlalor.data.music.PlayableTrack

data class PlaybackSnapshot(
    val tracks: List<PlayableTrack>,
    val qualities: List<AudioQuality>,
    val index: Int,
    val position: Long,
    val repeat: Int,
    val speed: Float,
)
