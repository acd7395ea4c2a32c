/*
 * Holds one song search hit; as a data class, equality and copy use every constructor field but
 * not the computed stableKey.
 */
package com.lorlalor.data.search

import com.lorlalor.data.music.songIdentityKey

data class SearchSong(
    val songId: Long,
    val songMid: String,
    val title: String,
    val singer: String,
    val album: String,
    val albumMid: String,
    val coverUrl: String,
    val durationSeconds: Int,
    /** 歌手 mid，默认为空 */
    val singerMid: String = "",
) {
    /** 由 songMid 与 songId 生成的稳定身份键。 */
    val stableKey: String
        get() = songIdentityKey(songMid, songId)
}
