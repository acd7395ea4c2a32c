/*
 * Builds a song key from a non-blank mid, or else from the numeric id.
 */
package com.lorlalor.data.music

fun songIdentityKey(songMid: String, songId: Long): String =
    if (songMid.isNotBlank()) "mid:$songMid" else "id:$songId"
