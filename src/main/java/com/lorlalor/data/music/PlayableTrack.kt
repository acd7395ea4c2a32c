package com.lorlalor.data.music

/**
 * Only songMid, title and artist have no defaults.
 */
data class PlayableTrack(
    val songId: Long = 0,
    val songMid: String,
    val mediaMid: String = "",
    val title: String,
    val artist: String,
    val album: String = "",
    val albumMid: String = "",
    val coverUrl: String = "",
    val durationMs: Long = 0,
    val singerMid: String = "",
)
