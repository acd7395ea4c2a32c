/*
 * Describes a playable track and converts it to and from a JSON object. Both directions use the
 * same ten keys, so a track survives a round trip unchanged.
 */
package com.lorlalor.data.music

import org.json.JSONObject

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

fun PlayableTrack.toJson(): JSONObject = JSONObject()
    .put("songId", songId)
    .put("songMid", songMid)
    .put("mediaMid", mediaMid)
    .put("title", title)
    .put("artist", artist)
    .put("album", album)
    .put("albumMid", albumMid)
    .put("coverUrl", coverUrl)
    .put("durationMs", durationMs)
    .put("singerMid", singerMid)

/**
 * Missing keys are read as 0 or an empty string through optLong and optString. This matches the
 * defaults, but songMid and title, which have no defaults, become empty.
 */
fun JSONObject.toPlayableTrack(): PlayableTrack = PlayableTrack(
    songId = optLong("songId"),
    songMid = optString("songMid"),
    mediaMid = optString("mediaMid"),
    title = optString("title"),
    artist = optString("artist"),
    album = optString("album"),
    albumMid = optString("albumMid"),
    coverUrl = optString("coverUrl"),
    durationMs = optLong("durationMs"),
    singerMid = optString("singerMid"),
)
