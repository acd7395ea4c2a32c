/*
 * Holds one album's mid, title, artist and cover URL as strings.
 */
package com.lorlalor.data.home

data class QQAlbum(
    val mid: String,
    val title: String,
    val artist: String,
    val coverUrl: String,
)
