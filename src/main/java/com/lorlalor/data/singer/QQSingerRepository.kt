/*
 * Fetches singer listings, singer detail pages and further song and album pages, and maps the
 * service's JSON into SingerPage, SingerDetail, SingerSong, SingerAlbum and SimilarSinger values.
 * getSingers and getSingerDetail build one batched request whose named sub-requests (req_0 to
 * req_3) each carry a module, method and param. They send it through request as a URL-encoded GET
 * and unwrap sub-responses with payload, which checks the code and returns the data.
 * getSingerDetail first tries QQMusicWebApi when it is configured, and the two paging methods go
 * through QQOfficialClient instead of request.
 */
package com.lorlalor.data.singer

import com.lorlalor.data.music.QQMusicWebApi
import com.lorlalor.data.music.QQOfficialClient
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state; only the constants below are shared between calls.
 */
object QQSingerRepository {
    private const val ENDPOINT = "https://u.y.qq.com/cgi-bin/musicu.fcg"
    private const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/142.0.0.0 Safari/537.36 Edg/142.0.0.0"
    /**
     * Entries per listing page, used only to turn the 1-based page into the offset sin; for
     * example, page 3 gives (3 - 1) * 80 = 160.
     */
    private const val PAGE_SIZE = 80

    /**
     * Runs on the IO dispatcher because request blocks on the network. page is 1-based, so page 1
     * starts at offset 0. Errors from request or payload propagate to the caller as exceptions.
     */
    suspend fun getSingers(selection: SingerSelection, page: Int): SingerPage = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("comm", JSONObject().put("ct", 24).put("cv", 0))
            .put("req_0", JSONObject()
                .put("module", "music.musichallSinger.SingerList")
                .put("method", "GetSingerListIndex")
                .put("param", JSONObject()
                    .put("area", selection.areaId)
                    .put("sex", selection.sexId)
                    .put("genre", selection.genreId)
                    .put("index", selection.letterId)
                    .put("sin", (page - 1) * PAGE_SIZE)
                    .put("cur_page", page)))
        // payload throws if req_0 is missing, has a non-zero code or has no data, so reaching the
        // next line means the service answered successfully.
        val data = request(payload).payload("req_0")
        val list = data.optJSONArray("singerlist") ?: JSONArray()
        val singers = mutableListOf<SingerSummary>()
        for (index in 0 until list.length()) {
            val item = list.optJSONObject(index) ?: continue
            val mid = item.optString("singer_mid")
            val name = item.optString("singer_name")
            // Entries without a mid or a name are dropped, so a page can hold fewer singers than
            // the service sent.
            if (mid.isNotBlank() && name.isNotBlank()) {
                singers += SingerSummary(
                    mid = mid,
                    name = name,
                    otherName = item.optString("other_name"),
                    imageUrl = secureImageUrl(item.optString("singer_pic")),
                    areaLabel = areaLabel(item.optInt("area_id", -1))
                )
            }
        }
        // total falls back to the number of singers kept on this page; for example, 37 kept and no
        // total field gives 37.
        SingerPage(singers, data.optInt("total", singers.size))
    }

    suspend fun getSingerDetail(singerMid: String): SingerDetail {
        // Falls back to the public endpoint when the web API is not configured or fails.
        if (QQMusicWebApi.isConfigured) {
            // Any failure of the web API except cancellation is swallowed here, and the code below
            // fetches the same detail from the public endpoint instead.
            try {
                return QQMusicWebApi.getSingerDetail(singerMid)
            } catch (cancelled: CancellationException) {
                // Rethrown so that coroutine cancellation is not mistaken for a web API failure
                // and still stops the caller.
                throw cancelled
            } catch (_: Exception) {
            }
        }
        // One round trip carries four sub-requests: the detail itself (req_0), the first 8 albums
        // (req_1), the first 12 songs (req_2) and 6 similar singers (req_3).
        return withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("comm", JSONObject().put("ct", 24).put("cv", 0))
            .put("req_0", JSONObject()
                .put("module", "music.musichallSinger.SingerInfoInter")
                .put("method", "GetSingerDetail")
                .put("param", JSONObject()
                    .put("singer_mids", JSONArray().put(singerMid))
                    .put("ex_singer", 1)
                    .put("wiki_singer", 1)
                    .put("group_singer", 0)
                    .put("pic", 1)
                    .put("photos", 0)))
            .put("req_1", JSONObject()
                .put("module", "music.musichallAlbum.AlbumListServer")
                .put("method", "GetAlbumList")
                .put("param", JSONObject()
                    .put("singerMid", singerMid)
                    .put("order", 0)
                    .put("begin", 0)
                    .put("num", 8)
                    .put("songNumTag", 0)
                    .put("singerID", 0)))
            .put("req_2", JSONObject()
                .put("module", "musichall.song_list_server")
                .put("method", "GetSingerSongList")
                .put("param", JSONObject()
                    .put("singerMid", singerMid)
                    .put("order", 1)
                    .put("begin", 0)
                    .put("num", 12)))
            .put("req_3", JSONObject()
                .put("module", "music.SimilarSingerSvr")
                .put("method", "GetSimilarSingerList")
                .put("param", JSONObject()
                    .put("singerMid", singerMid)
                    .put("num", 6)))

        val root = request(payload)
        // Only req_0 goes through payload, so a bad detail response fails the whole call. req_1 to
        // req_3 are read without checking their codes, and a missing data object just yields an
        // empty list.
        val detailData = root.payload("req_0")
        // An empty or missing singer_list throws with a message meant for the user.
        val singerInfo = detailData.optJSONArray("singer_list")?.optJSONObject(0)
            ?: error("歌手资料暂时不可用")
        val basic = singerInfo.optJSONObject("basic_info") ?: JSONObject()
        val extra = singerInfo.optJSONObject("ex_info") ?: JSONObject()
        val pic = singerInfo.optJSONObject("pic") ?: JSONObject()

        val songData = root.optJSONObject("req_2")?.optJSONObject("data") ?: JSONObject()
        val songArray = songData.optJSONArray("songList") ?: JSONArray()
        val songs = mutableListOf<SingerSong>()
        for (index in 0 until songArray.length()) {
            val item = songArray.optJSONObject(index) ?: continue
            // Songs without songInfo are skipped, while a missing album only leaves the album
            // name, albumMid and cover empty.
            val info = item.optJSONObject("songInfo") ?: continue
            val album = info.optJSONObject("album") ?: JSONObject()
            val albumMid = album.optString("mid")
            val songMid = info.optString("mid")
            val songName = info.optString("name")
            if (songMid.isNotBlank() && songName.isNotBlank()) {
                // Every song is tagged with the requested singerMid, even when its singer array
                // lists other singers too.
                songs += SingerSong(
                    mid = songMid,
                    name = songName,
                    artist = joinSingerNames(info.optJSONArray("singer")),
                    album = album.optString("name"),
                    duration = formatDuration(info.optInt("interval", 0)),
                    coverUrl = albumCoverUrl(albumMid),
                    albumMid = albumMid,
                    singerMid = singerMid
                )
            }
        }

        val albumData = root.optJSONObject("req_1")?.optJSONObject("data") ?: JSONObject()
        val albumArray = albumData.optJSONArray("albumList") ?: JSONArray()
        val albums = mutableListOf<SingerAlbum>()
        for (index in 0 until albumArray.length()) {
            val item = albumArray.optJSONObject(index) ?: continue
            val mid = item.optString("albumMid")
            val name = item.optString("albumName")
            if (mid.isNotBlank() && name.isNotBlank()) {
                albums += SingerAlbum(mid, name, item.optString("publishDate"), albumCoverUrl(mid))
            }
        }

        val similarData = root.optJSONObject("req_3")?.optJSONObject("data") ?: JSONObject()
        val similarArray = similarData.optJSONArray("singerlist") ?: JSONArray()
        val similar = mutableListOf<SimilarSinger>()
        for (index in 0 until similarArray.length()) {
            val item = similarArray.optJSONObject(index) ?: continue
            val mid = item.optString("singerMid")
            val name = item.optString("singerName")
            if (mid.isNotBlank() && name.isNotBlank()) {
                similar += SimilarSinger(mid, name, secureImageUrl(item.optString("singerPic")))
            }
        }

        // The wiki field is markup and only its CDATA desc section is used; the plain desc from
        // ex_info fills in when that section is absent or empty.
        val wikiDescription = extractWikiDescription(singerInfo.optString("wiki"))
        // mid falls back to the requested one, and the image prefers pic and then big_black.
        // Totals fall back to the count parsed; for example, 12 songs and no totalNum gives 12.
        SingerDetail(
            mid = basic.optString("singer_mid", singerMid),
            name = basic.optString("name").ifBlank { "歌手" },
            otherName = extra.optString("foreign_name"),
            imageUrl = secureImageUrl(pic.optString("pic").ifBlank { pic.optString("big_black") }),
            area = detailAreaLabel(extra.optInt("area", 0)),
            birthday = extra.optString("birthday"),
            description = wikiDescription.ifBlank { extra.optString("desc") }.trim(),
            songs = songs,
            songTotal = songData.optInt("totalNum", songs.size),
            albums = albums,
            albumTotal = albumData.optInt("total", albums.size),
            similarSingers = similar
        )
        }
    }

    /**
     * Loads 30 songs starting at offset, so after the 12 from getSingerDetail a caller would pass
     * 12. Unlike the detail path, it keeps songs whose name is blank.
     */
    suspend fun moreSongs(mid: String, offset: Int): List<SingerSong> {
        val data = QQOfficialClient.payload(
        QQOfficialClient.call(mapOf("songs" to QQOfficialClient.operation(
            "musichall.song_list_server",
            "GetSingerSongList",
            JSONObject()
                .put("singerMid", mid)
                .put("order", 1)
                .put("begin", offset)
                .put("num", 30)
        ))),
        "songs"
    )
        val array = data.optJSONArray("songList") ?: JSONArray()
        return buildList {
            for (index in 0 until array.length()) {
                val info = array.optJSONObject(index)?.optJSONObject("songInfo") ?: continue
                val songMid = info.optString("mid")
                // Only a blank mid drops a song here; the name may be empty.
                if (songMid.isBlank()) continue
                val album = info.optJSONObject("album")
                // Positional arguments follow the order of the named ones in getSingerDetail. A
                // missing album gives an empty album name, cover and albumMid. A missing interval
                // reads as 0, which formatDuration turns into an empty string.
                add(SingerSong(songMid, info.optString("name"), joinSingerNames(info.optJSONArray("singer")), album?.optString("name") ?: "", formatDuration(info.optInt("interval")), albumCoverUrl(album?.optString("mid") ?: ""), album?.optString("mid") ?: "", mid))
            }
        }
    }

    /**
     * Loads 20 albums starting at offset; only a blank albumMid drops an entry.
     */
    suspend fun moreAlbums(mid: String, offset: Int): List<SingerAlbum> {
        val data = QQOfficialClient.payload(
        QQOfficialClient.call(mapOf("albums" to QQOfficialClient.operation(
            "music.musichallAlbum.AlbumListServer",
            "GetAlbumList",
            JSONObject()
                .put("singerMid", mid)
                .put("order", 0)
                .put("begin", offset)
                .put("num", 20)
                .put("songNumTag", 0)
                .put("singerID", 0)
        ))),
        "albums"
    )
        val array = data.optJSONArray("albumList") ?: JSONArray()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val albumMid = item.optString("albumMid")
                if (albumMid.isNotBlank()) add(SingerAlbum(albumMid, item.optString("albumName"), item.optString("publishDate"), albumCoverUrl(albumMid)))
            }
        }
    }

    /**
     * Sends the whole batch as the data query parameter of a GET, with the JSON URL-encoded as
     * UTF-8. The call blocks, so both callers in this object wrap it in Dispatchers.IO.
     */
    internal fun request(payload: JSONObject): JSONObject {
        val encoded = URLEncoder.encode(payload.toString(), Charsets.UTF_8.name())
        val connection = (URL("$ENDPOINT?format=json&data=$encoded").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 12_000
            readTimeout = 15_000
            setRequestProperty("User-Agent", USER_AGENT)
            setRequestProperty("Referer", "https://y.qq.com/")
            setRequestProperty("Accept", "application/json, text/plain, */*")
        }
        try {
            val statusCode = connection.responseCode
            // Error responses are read from errorStream so the body is consumed before failing.
            // Either stream can be null, which leaves an empty body.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // The status is checked after reading, and any non-2xx status throws with its code,
            // for example 403, whatever the body holds.
            if (statusCode !in 200..299) error("网络请求失败 ($statusCode)")
            if (body.isBlank()) error("音乐服务暂时没有返回数据")
            // A body that is not a JSON object makes this constructor throw.
            return JSONObject(body)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns the data of the named sub-response. A missing code counts as 0, meaning success. A
     * non-zero code throws with the service's msg, or with a generic message carrying the code
     * when msg is blank.
     */
    internal fun JSONObject.payload(name: String): JSONObject {
        val module = optJSONObject(name) ?: error("音乐服务返回格式异常")
        val code = module.optInt("code", 0)
        if (code != 0) error(module.optString("msg").ifBlank { "音乐服务暂时不可用 ($code)" })
        return module.optJSONObject("data") ?: error("音乐服务返回内容为空")
    }

    private fun joinSingerNames(singers: JSONArray?): String {
        // A null or empty array gives an empty string, and blank names are skipped; for example,
        // singers A, blank and B give "A / B".
        if (singers == null || singers.length() == 0) return ""
        return buildList {
            for (index in 0 until singers.length()) {
                singers.optJSONObject(index)?.optString("name").orEmpty().takeIf { it.isNotBlank() }?.let(::add)
            }
        }.joinToString(" / ")
    }

    /**
     * Formats minutes and two-digit seconds; for example, 245 gives 4:05, and zero or a negative
     * value gives an empty string.
     */
    private fun formatDuration(seconds: Int): String {
        if (seconds <= 0) return ""
        return "%d:%02d".format(seconds / 60, seconds % 60)
    }

    private fun secureImageUrl(url: String): String = when {
        url.startsWith("http://") -> "https://${url.removePrefix("http://")}"
        url.startsWith("//") -> "https:$url"
        else -> url
    }

    /**
     * Inserts the album mid into a fixed cover pattern; a blank mid returns an empty string
     * instead of a URL with no id.
     */
    private fun albumCoverUrl(albumMid: String): String {
        if (albumMid.isBlank()) return ""
        return "https://y.gtimg.cn/music/photo_new/T002R300x300M000$albumMid.jpg"
    }

    /**
     * Maps the listing's area_id to a label. -1, which means the field was missing, and any id
     * outside 1 to 5 fall to the default label.
     */
    private fun areaLabel(areaId: Int): String = when (areaId) {
        1 -> "内地"
        2 -> "港台"
        3 -> "韩国"
        4 -> "日本"
        5 -> "欧美"
        else -> "华语"
    }

    /**
     * Same mapping for the detail's ex_info area, where a missing field reads as 0 and gets the
     * default label.
     */
    private fun detailAreaLabel(areaId: Int): String = when (areaId) {
        1 -> "内地"
        2 -> "港台"
        3 -> "韩国"
        4 -> "日本"
        5 -> "欧美"
        else -> "华语"
    }

    /**
     * Returns the trimmed text between <desc><![CDATA[ and the next ]]></desc>, or an empty string
     * if either marker is missing. For example, <desc><![CDATA[ Bio ]]></desc> gives Bio.
     */
    private fun extractWikiDescription(wiki: String): String {
        val marker = "<desc><![CDATA["
        val start = wiki.indexOf(marker).takeIf { it >= 0 } ?: return ""
        val contentStart = start + marker.length
        val end = wiki.indexOf("]]></desc>", contentStart).takeIf { it >= 0 } ?: return ""
        return wiki.substring(contentStart, end).trim()
    }
}
