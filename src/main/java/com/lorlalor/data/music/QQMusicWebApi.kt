/*
 * Wraps a remote JSON-over-HTTP service for song search, playlists, albums, lyrics, rankings,
 * singer details and song or MV playback URLs. Each public suspend call moves to the IO
 * dispatcher, builds a path and parameter map, and passes them to request. request sends a
 * blocking GET, checks the HTTP status and the body's ok flag, and returns the data object, which
 * is then handed to a QQMusicApiParser method. preferRemote lets callers use these calls only when
 * a base URL is set, and otherwise use their own fallback.
 */
package com.lorlalor.data.music

import com.lorlalor.data.ranking.RankingDetail
import com.lorlalor.data.search.SongSearchPage
import com.lorlalor.data.singer.SingerDetail
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.text.Charsets

object QQMusicWebApi {
    /**
     * Trimming the trailing slash lets "$baseUrl$path" join with exactly one slash, since every
     * path begins with "/".
     */
    private val baseUrl: String = "https://api.music-proxy.example/music".trim().trimEnd('/')

    /**
     * When this is false, request throws and preferRemote goes straight to fallback without
     * calling remote.
     */
    val isConfigured: Boolean
        get() = baseUrl.startsWith("https://")

    // Uses the remote service when it is configured; any non-cancellation failure falls back.
    internal suspend inline fun <T> preferRemote(
        remote: suspend () -> T,
        fallback: suspend () -> T,
    ): T {
        if (!isConfigured) return fallback()
        return try {
            remote()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fallback()
        }
    }

    /**
     * The page size is fixed at 20, and the page number is passed through unchanged.
     */
    suspend fun searchSongs(keyword: String, page: Int): SongSearchPage = withContext(Dispatchers.IO) {
        val response = request(
            path = "/api/qq/search",
            parameters = mapOf(
                "keyword" to keyword,
                "page" to page.toString(),
                "limit" to "20",
            ),
        )
        QQMusicApiParser.searchPage(response, keyword, page)
    }

    suspend fun getPlaylist(id: String): PlaylistDetail = withContext(Dispatchers.IO) {
        val response = request("/api/qq/playlist", mapOf("id" to id))
        QQMusicApiParser.playlist(response, id)
    }

    suspend fun getAlbum(albumMid: String): AlbumDetail = withContext(Dispatchers.IO) {
        val response = request("/api/qq/album", mapOf("mid" to albumMid))
        QQMusicApiParser.album(response, albumMid)
    }

    suspend fun getLyrics(songMid: String): List<LyricLine> = withContext(Dispatchers.IO) {
        val response = request("/api/qq/lyrics", mapOf("song_mid" to songMid))
        QQMusicApiParser.lyrics(response)
    }

    /**
     * Always asks for the first page of at most 100 entries.
     */
    suspend fun getRanking(topId: Int): RankingDetail = withContext(Dispatchers.IO) {
        val response = request(
            "/api/qq/ranking",
            mapOf(
                "top_id" to topId.toString(),
                "page" to "1",
                "limit" to "100",
            ),
        )
        QQMusicApiParser.ranking(response, topId)
    }

    suspend fun getSingerDetail(singerMid: String): SingerDetail = withContext(Dispatchers.IO) {
        val response = request(
            "/api/qq/artist",
            mapOf(
                "mid" to singerMid,
                "song_limit" to "30",
                "album_limit" to "20",
            ),
        )
        QQMusicApiParser.singerDetail(response, singerMid)
    }

    suspend fun resolveSongUrls(
        songMid: String,
        mediaMid: String,
        quality: String = "320",
    ): List<String> = withContext(Dispatchers.IO) {
        // linkedMapOf keeps insertion order, so the query reads song_mid, quality, then media_mid.
        // A blank media_mid is left out entirely.
        val parameters = linkedMapOf("song_mid" to songMid, "quality" to quality)
        if (mediaMid.isNotBlank()) parameters["media_mid"] = mediaMid
        val response = request("/api/qq/song/url", parameters)
        // optBoolean defaults to false, so a missing flag counts as unavailable and skips parsing.
        if (!response.optBoolean("available", false)) {
            emptyList()
        } else {
            QQMusicApiParser.playableUrls(response)
        }
    }

    suspend fun resolveMvUrl(videoId: String): String? = withContext(Dispatchers.IO) {
        val response = request("/api/qq/mv/url", mapOf("video_id" to videoId))
        if (!response.optBoolean("available", false)) {
            null
        } else {
            QQMusicApiParser.firstPlayableUrl(response)
        }
    }

    private fun request(path: String, parameters: Map<String, String>): JSONObject {
        // error throws IllegalStateException, which preferRemote catches as an ordinary failure.
        if (!isConfigured) error("QQ 音乐服务尚未配置")
        // URLEncoder uses form encoding, so keyword "a b" becomes "a+b", giving
        // keyword=a+b&page=1&limit=20.
        val query = parameters.entries.joinToString("&") { (key, value) ->
            "${key.encode()}=${value.encode()}"
        }
        val connection = (URL("$baseUrl$path?$query").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = CONNECT_TIMEOUT_MILLIS
            readTimeout = READ_TIMEOUT_MILLIS
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", USER_AGENT)
        }
        return try {
            val statusCode = connection.responseCode
            // errorStream may be null. Then text is "", JSONObject("") throws, and the exception
            // reports invalid_response with the status code.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            val body = runCatching { JSONObject(text) }
                .getOrElse { throw QQMusicWebApiException(statusCode, "invalid_response") }
            // A status of 200 with {"ok":false,"error":{"code":"x"}} still throws with code "x". A
            // missing error object yields an empty code.
            if (statusCode !in 200..299 || !body.optBoolean("ok", false)) {
                val error = body.optJSONObject("error")
                throw QQMusicWebApiException(statusCode, error?.optString("code").orEmpty())
            }
            // A missing data field gives an empty object, so parsers receive {} rather than null.
            body.optJSONObject("data") ?: JSONObject()
        } finally {
            // Runs in finally, so the connection is released whether parsing succeeds or throws.
            connection.disconnect()
        }
    }

    private fun String.encode(): String = URLEncoder.encode(this, Charsets.UTF_8.name())

    private const val CONNECT_TIMEOUT_MILLIS = 8_000
    private const val READ_TIMEOUT_MILLIS = 12_000
    private const val USER_AGENT = "Lorlalor-Android/1.01"
}
