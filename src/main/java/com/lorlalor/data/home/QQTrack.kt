/*
 * Holds one track; callers may leave out region and singerMid when building one.
 */
package com.lorlalor.data.home

data class QQTrack(
    val songMid: String,
    val mediaMid: String,
    val title: String,
    val artist: String,
    val duration: String,
    val coverUrl: String,
    val albumMid: String,
    val region: QQTrackRegion? = null,
    val singerMid: String = "",
)
