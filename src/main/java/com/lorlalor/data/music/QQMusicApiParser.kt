package com.lorlalor.data.music

import com.lorlalor.data.ranking.RankingDetail
import com.lorlalor.data.ranking.RankingSong
import com.lorlalor.data.search.SearchSong
import com.lorlalor.data.search.SongSearchPage
import com.lorlalor.data.singer.SimilarSinger
import com.lorlalor.data.singer.SingerAlbum
import com.lorlalor.data.singer.SingerDetail
import com.lorlalor.data.singer.SingerSong
import org.json.JSONArray
import org.json.JSONObject

object QQMusicApiParser {
    fun searchPage(data: JSONObject, keyword: String, page: Int): SongSearchPage {
        val tracks = songs(data.optJSONArray("songs"))
        // Clamping to at least 1 keeps an empty result from counting as a full page when
        // `page_size` is 0. With the default of 20, a page of 20 kept tracks reports `hasMore`
        // true and a page of 7 reports false, unless `has_more` is present in the data.
        val pageSize = data.optInt("page_size", DEFAULT_PAGE_SIZE).coerceAtLeast(1)
        return SongSearchPage(
            songs = tracks.map { it.toSearchSong() },
            total = data.optInt("total", tracks.size),
            page = data.optInt("page", page),
            hasMore = data.optBoolean("has_more", tracks.size >= pageSize),
        )
    }

    /**
     * A blank or missing id falls back to the id the caller asked for, so the result always
     * carries an identifier.
     */
    fun playlist(data: JSONObject, requestedId: String): PlaylistDetail = PlaylistDetail(
        id = data.string("id", "dissid").ifBlank { requestedId },
        title = data.string("title", "name").ifBlank { "歌单" },
        creator = data.string("creator", "nickname").ifBlank { "QQ 音乐" },
        description = data.string("description", "desc"),
        coverUrl = data.secureUrl("cover_url", "cover", "logo"),
        tracks = songs(data.optJSONArray("tracks")),
    )

    /**
     * Uses the same fallback scheme as `playlist`: the requested mid replaces a blank one, and
     * fixed labels replace a blank title or artist.
     */
    fun album(data: JSONObject, requestedMid: String): AlbumDetail = AlbumDetail(
        mid = data.string("mid", "album_mid").ifBlank { requestedMid },
        title = data.string("title", "name").ifBlank { "专辑" },
        artist = data.string("artist", "singer").ifBlank { "未知歌手" },
        description = data.string("description", "desc"),
        coverUrl = data.secureUrl("cover_url", "cover"),
        publishTime = data.string("publish_time", "publish_date"),
        tracks = songs(data.optJSONArray("tracks")),
    )

    /**
     * Drops entries with blank text and clamps negative times to 0. The stable sort then orders
     * lines by time while keeping input order for equal times.
     */
    fun lyrics(data: JSONObject): List<LyricLine> {
        val lines = data.optJSONArray("lines") ?: return emptyList()
        return buildList(lines.length()) {
            for (index in 0 until lines.length()) {
                val item = lines.optJSONObject(index) ?: continue
                val text = item.string("text")
                if (text.isNotBlank()) add(LyricLine(item.number("time_ms", "timeMs").coerceAtLeast(0L), text))
            }
        }.sortedBy(LyricLine::timeMs)
    }

    fun ranking(data: JSONObject, topId: Int): RankingDetail {
        val items = data.optJSONArray("songs")
        // When no `rank` is given, the rank is the 1-based position in the raw array, counting
        // skipped entries. The list is then re-sorted by rank.
        val songs = buildList(items?.length() ?: 0) {
            for (index in 0 until (items?.length() ?: 0)) {
                val item = items?.optJSONObject(index) ?: continue
                val mid = item.string("song_mid", "songmid", "mid")
                if (mid.isBlank()) continue
                add(
                    RankingSong(
                        rank = item.optInt("rank", index + 1),
                        songId = item.number("song_id", "songid", "id"),
                        songMid = mid,
                        title = item.string("title", "songname", "name"),
                        singer = item.string("artist", "singer").ifBlank { "未知歌手" },
                        singerMid = item.string("singer_mid", "artist_mid"),
                        album = item.string("album", "albumname"),
                        albumMid = item.string("album_mid", "albummid"),
                        coverUrl = item.secureUrl("cover_url", "cover"),
                        durationSeconds = item.durationSeconds(),
                        trend = item.string("trend", "rise"),
                    ),
                )
            }
        }.sortedBy(RankingSong::rank)

        // `total` defaults to the number of songs kept after filtering, not the raw array length.
        return RankingDetail(
            topId = topId,
            title = data.string("title", "name").ifBlank { "排行榜" },
            updateTime = data.string("update_time", "updateTime"),
            listenCount = data.number("listen_count", "listenCount"),
            total = data.optInt("total", songs.size),
            songs = songs,
        )
    }

    fun singerDetail(data: JSONObject, requestedMid: String): SingerDetail {
        // Every song's `singerMid` is overwritten with the requested mid, whatever the song entry
        // itself says.
        val songs = singerSongs(data.optJSONArray("songs")).map { it.copy(singerMid = requestedMid) }
        val albums = singerAlbums(data.optJSONArray("albums"))
        return SingerDetail(
            mid = data.string("mid", "singer_mid").ifBlank { requestedMid },
            name = data.string("name", "singer_name").ifBlank { "歌手" },
            otherName = data.string("other_name", "foreign_name"),
            imageUrl = data.secureUrl("image_url", "pic", "photo"),
            area = data.string("area").areaLabel(),
            birthday = data.string("birthday"),
            description = data.string("description", "desc"),
            songs = songs,
            songTotal = data.optInt("song_total", songs.size),
            albums = albums,
            albumTotal = data.optInt("album_total", albums.size),
            similarSingers = similarSingers(data.optJSONArray("similar_singers")),
        )
    }

    /**
     * Because `playableUrls` puts `url` before the `urls` entries, that single field wins when
     * present.
     */
    fun firstPlayableUrl(data: JSONObject): String? = playableUrls(data).firstOrNull()

    /**
     * Upgrades URLs before deduplicating, so an http and an https form of the same address
     * collapse into one entry. Blank values are dropped.
     */
    fun playableUrls(data: JSONObject): List<String> {
        val urls = buildList {
            data.string("url").secureUrl().takeIf(String::isNotBlank)?.let(::add)
            data.optJSONArray("urls")?.let { array ->
                for (index in 0 until array.length()) {
                    array.optString(index).secureUrl().takeIf(String::isNotBlank)?.let(::add)
                }
            }
        }
        return urls.distinct()
    }

    /**
     * A track needs both a song mid and a title to be kept. Its duration is normalised to
     * milliseconds through `durationMs`.
     */
    private fun songs(array: JSONArray?): List<PlayableTrack> = buildList(array?.length() ?: 0) {
        for (index in 0 until (array?.length() ?: 0)) {
            val item = array?.optJSONObject(index) ?: continue
            val songMid = item.string("song_mid", "songmid", "mid")
            val title = item.string("title", "songname", "name")
            if (songMid.isBlank() || title.isBlank()) continue
            add(
                PlayableTrack(
                    songId = item.number("song_id", "songid", "id"),
                    songMid = songMid,
                    mediaMid = item.string("media_mid", "strMediaMid"),
                    title = title,
                    artist = item.string("artist", "singer").ifBlank { "未知歌手" },
                    album = item.string("album", "albumname"),
                    albumMid = item.string("album_mid", "albummid"),
                    coverUrl = item.secureUrl("cover_url", "cover"),
                    durationMs = item.durationMs(),
                    singerMid = item.string("singer_mid", "singerMid"),
                ),
            )
        }
    }

    /**
     * Applies the same filter as `songs`, but stores the duration as display text. For example,
     * 245 seconds becomes "4:05", and a missing duration becomes empty text.
     */
    private fun singerSongs(array: JSONArray?): List<SingerSong> = buildList(array?.length() ?: 0) {
        for (index in 0 until (array?.length() ?: 0)) {
            val item = array?.optJSONObject(index) ?: continue
            val mid = item.string("song_mid", "songmid", "mid")
            val title = item.string("title", "songname", "name")
            if (mid.isBlank() || title.isBlank()) continue
            add(
                SingerSong(
                    mid = mid,
                    name = title,
                    artist = item.string("artist", "singer").ifBlank { "未知歌手" },
                    album = item.string("album", "albumname"),
                    duration = item.durationSeconds().formatDuration(),
                    coverUrl = item.secureUrl("cover_url", "cover"),
                    albumMid = item.string("album_mid", "albummid"),
                ),
            )
        }
    }

    /**
     * Albums need a mid and a title; the publish time is kept as raw text.
     */
    private fun singerAlbums(array: JSONArray?): List<SingerAlbum> = buildList(array?.length() ?: 0) {
        for (index in 0 until (array?.length() ?: 0)) {
            val item = array?.optJSONObject(index) ?: continue
            val mid = item.string("mid", "album_mid")
            val title = item.string("title", "name", "album_name")
            if (mid.isBlank() || title.isBlank()) continue
            add(
                SingerAlbum(
                    mid = mid,
                    name = title,
                    publishDate = item.string("publish_time", "publish_date"),
                    coverUrl = item.secureUrl("cover_url", "cover"),
                ),
            )
        }
    }

    /**
     * Singers missing a mid or name are skipped; the image URL may be empty.
     */
    private fun similarSingers(array: JSONArray?): List<SimilarSinger> = buildList(array?.length() ?: 0) {
        for (index in 0 until (array?.length() ?: 0)) {
            val item = array?.optJSONObject(index) ?: continue
            val mid = item.string("mid", "singer_mid")
            val name = item.string("name", "singer_name")
            if (mid.isBlank() || name.isBlank()) continue
            add(SimilarSinger(mid, name, item.secureUrl("image_url", "pic", "photo")))
        }
    }

    /**
     * The integer division truncates, so 245900 ms becomes 245 seconds.
     */
    private fun PlayableTrack.toSearchSong(): SearchSong = SearchSong(
        songId = songId,
        songMid = songMid,
        title = title,
        singer = artist,
        album = album,
        albumMid = albumMid,
        coverUrl = coverUrl,
        durationSeconds = (durationMs / 1_000L).toInt(),
        singerMid = singerMid,
    )

    /**
     * Codes "1" to "5" map to fixed labels. Any other value that parses as an integer becomes
     * empty, and non-numeric text passes through untrimmed.
     */
    private fun String.areaLabel(): String = when (trim()) {
        "1" -> "内地"
        "2" -> "港台"
        "3" -> "韩国"
        "4" -> "日本"
        "5" -> "欧美"
        else -> takeUnless { it.trim().toIntOrNull() != null }.orEmpty()
    }

    /**
     * A positive millisecond field wins. Otherwise seconds are scaled up, so `interval` 245 gives
     * 245000, and no data at all gives 0.
     */
    private fun JSONObject.durationMs(): Long {
        val direct = number("duration_ms", "durationMs")
        return if (direct > 0L) direct else durationSeconds() * 1_000L
    }

    /**
     * This is the mirror image of `durationMs`. Positive seconds win; otherwise milliseconds are
     * divided down, so 245900 ms gives 245.
     */
    private fun JSONObject.durationSeconds(): Int = number("duration_seconds", "interval")
        .toInt()
        .takeIf { it > 0 }
        ?: (number("duration_ms", "durationMs") / 1_000L).toInt()

    private fun Int.formatDuration(): String = if (this <= 0) "" else "%d:%02d".format(this / 60, this % 60)

    /**
     * Returns the first key whose value is non-blank and is not the literal text "null". An empty
     * string means none matched.
     */
    private fun JSONObject.string(vararg names: String): String = names.firstNotNullOfOrNull { name ->
        optString(name, "").takeIf { it.isNotBlank() && it != "null" }
    }.orEmpty()

    /**
     * Numbers are truncated to Long and numeric strings are parsed. A key whose value is
     * unparseable text is passed over in favour of the next key, and 0 means nothing matched.
     */
    private fun JSONObject.number(vararg names: String): Long = names.firstNotNullOfOrNull { name ->
        when (val value = opt(name)) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull()
            else -> null
        }
    } ?: 0L

    /**
     * Reads the first usable string among the keys, then upgrades its scheme.
     */
    private fun JSONObject.secureUrl(vararg names: String): String = string(*names).secureUrl()

    private fun String.secureUrl(): String = when {
        startsWith("//") -> "https:$this"
        startsWith("http://") -> "https://${removePrefix("http://")}"
        else -> this
    }

    /**
     * Used only when the response has no `page_size`.
     */
    private const val DEFAULT_PAGE_SIZE = 20
}
