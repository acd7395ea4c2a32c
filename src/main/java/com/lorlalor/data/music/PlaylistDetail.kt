/*
 * Holds a playlist's display fields and its tracks.
 */
package com.lorlalor.data.music

data class PlaylistDetail(
    val id: String,
    val title: String,
    val creator: String,
    val description: String,
    val coverUrl: String,
    val tracks: List<PlayableTrack>,
)
