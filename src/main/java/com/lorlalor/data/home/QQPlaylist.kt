/*
 * Holds one playlist; its play count is kept as a string.
 */
package com.lorlalor.data.home

data class QQPlaylist(
    val id: String,
    val title: String,
    val playCount: String,
    val coverUrl: String,
)
