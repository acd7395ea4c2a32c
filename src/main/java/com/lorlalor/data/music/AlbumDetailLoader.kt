/*
 * Fetches an album's info as JSON, parses its track list into songs and builds an AlbumDetail; a
 * nonzero code or a missing data object throws instead.
 */
package com.lorlalor.data.music

internal suspend fun loadAlbumDetail(albumMid: String): AlbumDetail {
    val url = "https://c.y.qq.com/v8/fcg-bin/fcg_v8_album_info_cp.fcg?albummid=$albumMid" +
        "&g_tk=5381&format=json&inCharset=utf8&outCharset=utf-8&notice=0&platform=yqq&needNewCode=0"
    val root = QQMusicRepository.requestJson(url)
    // A missing code counts as 0, so only an explicit nonzero code fails here.
    check(root.optInt("code", 0) == 0) { "专辑暂时无法打开" }
    val data = root.optJSONObject("data") ?: error("专辑暂时无法打开")
    val songs = QQMusicRepository.parseSongArray(data.optJSONArray("list"))
    return AlbumDetail(
        mid = albumMid,
        title = data.optString("albumname").ifBlank { songs.firstOrNull()?.album.orEmpty().ifBlank { "专辑" } },
        artist = data.optString("singername").ifBlank { songs.firstOrNull()?.artist.orEmpty().ifBlank { "未知歌手" } },
        description = with(QQMusicRepository) { data.optString("desc").plainText() },
        coverUrl = QQMusicRepository.albumCoverUrl(albumMid),
        publishTime = data.optString("aDate"),
        tracks = songs,
    )
}
