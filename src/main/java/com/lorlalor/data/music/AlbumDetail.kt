/*
 * Details of one album: its metadata, cover URL, publish time and tracks.
 */
package com.lorlalor.data.music

data class AlbumDetail(val mid: String, val title: String, val artist: String, val description: String, val coverUrl: String, val publishTime: String, val tracks: List<PlayableTrack>)
