/*
 * One song entry; duration is text, and albumMid and singerMid default to empty strings.
 */
package com.lorlalor.data.singer

data class SingerSong(
    val mid: String,
    val name: String,
    val artist: String,
    val album: String,
    val duration: String,
    val coverUrl: String,
    val albumMid: String = "",
    val singerMid: String = "",
)
