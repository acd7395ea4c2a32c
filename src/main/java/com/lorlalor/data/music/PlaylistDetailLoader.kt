/*
 * Fetches a playlist by id, reads the first cdlist entry, parses its songlist into tracks and
 * builds a PlaylistDetail. A nonzero code or an empty cdlist throws.
 */
package com.lorlalor.data.music

internal suspend fun loadPlaylistDetail(id: String): PlaylistDetail {
    val url = "https://c.y.qq.com/qzone/fcg-bin/fcg_ucc_getcdinfo_byids_cp.fcg?type=1&json=1&utf8=1" +
        "&onlysong=0&disstid=$id&format=json&g_tk=5381&loginUin=0&hostUin=0" +
        "&inCharset=utf8&outCharset=utf-8&notice=0&platform=yqq.json&needNewCode=0"
    val root = QQMusicRepository.requestJson(url)
    check(root.optInt("code", 0) == 0) { "歌单暂时无法打开" }
    // Only the first element is used; an absent or empty cdlist raises error.
    val detail = root.optJSONArray("cdlist")?.optJSONObject(0) ?: error("歌单暂时无法打开")
    val songs = QQMusicRepository.parseSongArray(detail.optJSONArray("songlist"))
    return PlaylistDetail(
        id = id,
        title = detail.optString("dissname").ifBlank { "歌单" },
        creator = detail.optJSONObject("creator")?.optString("nick").orEmpty()
            .ifBlank { detail.optString("nickname") },
        description = with(QQMusicRepository) { detail.optString("desc").plainText() },
        coverUrl = QQMusicRepository.secureImageUrl(detail.optString("logo")),
        tracks = songs,
    )
}
