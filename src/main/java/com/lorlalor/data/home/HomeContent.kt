/*
 * Bundles the playlist, track, album and video lists of the home content; each list defaults to
 * empty.
 */
package com.lorlalor.data.home

data class HomeContent(
    val playlists: List<QQPlaylist> = emptyList(),
    val tracks: List<QQTrack> = emptyList(),
    val albums: List<QQAlbum> = emptyList(),
    val videos: List<QQMusicVideo> = emptyList(),
)
