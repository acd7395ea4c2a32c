/*
 * Holds one ranked song's position, identifiers, display metadata, duration and trend text.
 */
package com.lorlalor.data.ranking

import com.lorlalor.data.music.songIdentityKey

data class RankingSong(
    val rank: Int,
    val songId: Long,
    val songMid: String,
    val title: String,
    val singer: String,
    val singerMid: String,
    val album: String,
    val albumMid: String,
    val coverUrl: String,
    val durationSeconds: Int,
    val trend: String,
) {
    /**
     * Computed on every read from songMid and songId via songIdentityKey.
     */
    val stableKey: String
        get() = songIdentityKey(songMid = songMid, songId = songId)
}
