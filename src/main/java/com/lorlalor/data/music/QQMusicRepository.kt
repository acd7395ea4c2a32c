/*
 * Loads QQ Music playlists, albums, lyrics and music-video links, and resolves playable audio URLs
 * for tracks. Metadata calls try QQMusicWebApi when it is configured and otherwise fall back to
 * direct lookups on the IO dispatcher; cancellation is rethrown, so the fallback never swallows
 * it. Playback resolution runs in tiers: official vkey URLs first, then the Tencent mirror and
 * vkeys candidates, then a NetEase search-and-match, with each tier's candidates handed to
 * raceCandidates as lazy suspend lambdas. probePlaybackUrl checks a URL by fetching only its first
 * 4 KiB. requestText and requestJson are the shared blocking HTTP helpers, and they must run off
 * the main thread.
 */
package com.lorlalor.data.music

import android.text.Html
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object QQMusicRepository {
    private const val MUSIC_ENDPOINT = ""
    /**
     * Desktop browser identity sent on every request made by requestText and probePlaybackUrl.
     */
    private const val USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/142.0.0.0 Safari/537.36 Edg/142.0.0.0"
    /**
     * Queried with the numeric songId as the id parameter; used only when songId is positive.
     */
    private const val VKEYS_PLAYBACK_ENDPOINT = "https://api.vkeys.cn/v2/music/tencent"

    // Mirrors queried through metingPlaybackUrl and the Tencent candidates.
    private val PLAYBACK_SOURCES = listOf(
        "https://source-one.example/api",
        "https://source-two.example/",
        "https://source-three.example/",
        "https://source-four.example/api/",
    )
    private val AUDIO_BINARY_CONTENT_TYPES = setOf(
        "application/octet-stream",
        "binary/octet-stream",
        "application/mp4",
        "video/mp4",
    )
    /**
     * Compared against the lower-cased extension of the final URL path, with the query string
     * removed.
     */
    private val AUDIO_EXTENSIONS = setOf("", "flac", "", "", "ogg", "opus", "wav")

    suspend fun getPlaylist(id: String): PlaylistDetail {
        // A failure of any kind from the web API, other than cancellation, falls through to
        // loadPlaylistDetail.
        if (QQMusicWebApi.isConfigured) {
            try {
                return QQMusicWebApi.getPlaylist(id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // fall back to the direct lookup below
            }
        }
        return withContext(Dispatchers.IO) { loadPlaylistDetail(id) }
    }

    suspend fun getAlbum(albumMid: String): AlbumDetail {
        if (QQMusicWebApi.isConfigured) {
            try {
                return QQMusicWebApi.getAlbum(albumMid)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // fall back to the direct lookup below
            }
        }
        return withContext(Dispatchers.IO) { loadAlbumDetail(albumMid) }
    }

    suspend fun getLyrics(songMid: String): List<LyricLine> {
        // A blank mid returns no lyrics without any network call.
        if (songMid.isBlank()) return emptyList()
        if (QQMusicWebApi.isConfigured) {
            try {
                // An empty web API result is turned into an exception, so the direct lookup gets a
                // chance instead of returning nothing.
                return QQMusicWebApi.getLyrics(songMid).ifEmpty { error("lyrics_empty") }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // fall back to the direct lookup below
            }
        }
        return withContext(Dispatchers.IO) { loadLyrics(songMid) }
    }

    suspend fun resolvePlaybackUrls(
        tracks: List<PlayableTrack>,
        quality: String = "320",
    ): Map<String, String> = withContext(Dispatchers.IO) {
        resolvePlaybackUrlsWorker(tracks, quality)
    }

    suspend fun resolvePlaybackUrl(
        track: PlayableTrack,
        quality: String = "320",
    ): String? = withContext(Dispatchers.IO) {
        resolvePlaybackUrlWorker(track, quality)
    }

    internal suspend fun resolveWebApiPlaybackUrl(track: PlayableTrack, quality: String): String? {
        // Returns null when the web API is not configured, and also for a track with no songMid.
        if (!QQMusicWebApi.isConfigured || track.songMid.isBlank()) return null
        return try {
            val urls = QQMusicWebApi.resolveSongUrls(track.songMid, track.mediaMid, quality)
            // Each resolved URL becomes a deferred probe, and only the raced result is returned;
            // any non-cancellation failure yields null.
            racePlaybackCandidates(urls.map { url -> { probeWebApiPlaybackUrl(url, quality) } })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    suspend fun getMusicVideoUrl(videoId: String): String? =
        withContext(Dispatchers.IO) { loadMusicVideoUrl(videoId) }

    // Tries the official URLs first, then the Tencent mirrors, then NetEase.
    internal suspend fun resolveTrackPlaybackUrl(
        track: PlayableTrack,
        officialUrls: List<String>?,
        quality: String,
    ): String? {
        // A blank result from a tier is treated like no result, so the next tier is tried. Blank
        // and duplicate official URLs are dropped before racing.
        racePlaybackCandidates(
            officialUrls.orEmpty()
                .filter { it.isNotBlank() }
                .distinct()
                .map { url -> { probeOfficialPlaybackUrl(url, quality) } },
        )?.takeIf { it.isNotBlank() }?.let { return it }

        racePlaybackCandidates(tencentPlaybackCandidates(track, quality))
            ?.takeIf { it.isNotBlank() }?.let { return it }

        return resolveNeteasePlaybackUrl(track, quality)
    }

    /**
     * The lambdas are only built here and do nothing until raced. With the four listed sources
     * this gives five candidates, with vkeys last.
     */
    private fun tencentPlaybackCandidates(
        track: PlayableTrack,
        quality: String,
    ): List<suspend () -> String?> = buildList {
        PLAYBACK_SOURCES.forEach { source -> add { tencentMetingPlaybackUrl(source, track, quality) } }
        add { vkeysPlaybackUrl(track, quality) }
    }

    /**
     * The returns inside this inline runCatching leave the whole function, and any thrown
     * exception becomes null.
     */
    internal fun resolveVkeysPlaybackUrl(track: PlayableTrack, quality: String): String? = runCatching {
        if (track.songId <= 0L) return null
        val body = requestJson("$VKEYS_PLAYBACK_ENDPOINT?id=${track.songId}")
        if (body.optInt("code") != 200) return null
        val data = body.optJSONObject("data") ?: return null
        val url = data.optString("url")
            .secureUrl()
        val level = data.optString("")
            .removeSuffix("")
            .trim()
        // The level is normalised through Int, so "0320" with quality "320" passes, while a
        // non-numeric level never matches. A "flac" request accepts any level, and level 320 with
        // quality "128" is rejected.
        val acceptable = level.toIntOrNull().let { it?.toString() == quality } || quality == "flac"
        if (acceptable && url.isNotBlank()) probePlaybackUrl(url, quality = quality) else null
    }.getOrNull()

    private suspend fun resolveNeteasePlaybackUrl(track: PlayableTrack, quality: String): String? {
        // If no NetEase id matches, the final tier gives up with null.
        val neteaseId = resolveNeteaseTrackId(track) ?: return null
        val urls = PLAYBACK_SOURCES.map { source ->
            metingPlaybackUrl(source, "netease", neteaseId.toString(), quality)
        }
        return racePlaybackCandidates(urls.map { url -> { neteasePlaybackUrlCandidate(url, quality) } })
    }

    internal fun resolveOfficialPlaybackUrls(
        tracks: List<PlayableTrack>,
        quality: String,
    ): Map<String, List<String>> = runCatching {
        // One request covers all tracks. songmid, filename and songtype are parallel arrays with
        // one entry per track, in the order of tracks.
        val payload = JSONObject()
            .put("comm", JSONObject().put("", 24).put("", 0))
            .put(
                "req_0",
                JSONObject()
                    .put("module", "vkey.GetVkeyServer")
                    .put("method", "CgiGetVkey")
                    .put(
                        "param",
                        JSONObject()
                            .put("guid", "10000")
                            .put("songmid", JSONArray(tracks.map { it.songMid }))
                            .put("filename", JSONArray(tracks.map { officialPlaybackFilename(it, quality) }))
                            .put("songtype", JSONArray(tracks.map { 0 }))
                            .put("", "0")
                            .put("loginflag", 1)
                            .put("platform", "20"),
                    ),
            )
        val encoded = URLEncoder.encode(payload.toString(), Charsets.UTF_8.name())
        val data = requestJson("https://u.y.qq.com/cgi-bin/musicu.fcg?format=json&data=$encoded")
            .optJSONObject("req_0")
            ?.optJSONObject("data")
        // Tracks whose entry has a blank purl are left out of the map, so callers must handle
        // songMids with no key.
        val midInfo = data?.optJSONArray("midurlinfo") ?: return@runCatching emptyMap()
        // Hosts are upgraded to https and blank ones skipped. With no usable host the result is
        // empty, even if purls exist.
        val hosts = buildList {
            val sips = data.optJSONArray("")
            for (i in 0 until (sips?.length() ?: 0)) sips?.optString(i)?.secureUrl()
                ?.takeIf { it.isNotBlank() }?.let { add(it) }
        }
        if (hosts.isEmpty()) return emptyMap()
        buildMap {
            for (i in 0 until midInfo.length()) {
                val item = midInfo.optJSONObject(i) ?: continue
                val songMid = item.optString("songmid")
                val purl = item.optString("purl")
                // Every purl is prefixed with every host. For example, hosts [A, B] and purl p
                // give [A+p, B+p], deduplicated, in host order.
                if (songMid.isNotBlank() && purl.isNotBlank()) put(songMid, hosts.map { it + purl }.distinct())
            }
        }
    }.getOrDefault(emptyMap())

    // Searches NetEase by title and artist and picks the match closest in duration.
    private fun resolveNeteaseTrackId(track: PlayableTrack): Long? = runCatching {
        if (track.title.isBlank()) return null
        // Blank title or artist parts are skipped, so a track with no artist searches by title
        // alone; at most 20 results are read.
        val terms = listOf(track.title, track.artist).filter { it.isNotBlank() }.joinToString(" ")
        val encoded = URLEncoder.encode(terms, Charsets.UTF_8.name())
        val body = requestJson(
            "https://music.163.com/api/search/get/web?csrf_token=&s=$encoded&type=1&offset=0&total=true&limit=20",
            referer = "https://music.163.com/",
        )
        val songs = body.optJSONObject("result")?.optJSONArray("songs") ?: return null
        val normalizedTitle = normalizeForMatch(track.title)
        val artistParts = track.artist.artistTokens()

        val candidates = mutableListOf<NeteaseCandidate>()
        for (i in 0 until songs.length()) {
            val song = songs.optJSONObject(i) ?: continue
            val name = song.optString("name")
            // Titles must match exactly after normalisation, so "Hello, World" matches "hello
            // world" but not "Hello World (Live)".
            if (normalizeForMatch(name) != normalizedTitle) continue

            val artistNames = buildList {
                val artists = song.optJSONArray("artists")
                for (j in 0 until (artists?.length() ?: 0)) {
                    artists?.optJSONObject(j)?.optString("name")?.takeIf { it.isNotBlank() }?.let { add(it) }
                }
            }
            // The artist check is skipped when the track has no artist tokens. Otherwise some
            // result artist must contain a token, or be contained in one, after normalisation.
            if (artistParts.isNotEmpty() && artistNames.none { artistName -> artistParts.any { part -> normalizeForMatch(artistName).contains(part) || part.contains(normalizeForMatch(artistName)) } }) continue

            val candidateId = song.optLong("")
            val candidateDur = song.optLong("duration")
            // An unknown duration on either side gets Long.MAX_VALUE, which passes the filter
            // below but loses to any measured match.
            val durationDiff = if (track.durationMs > 0 && candidateDur > 0) {
                abs(candidateDur - track.durationMs)
            } else {
                Long.MAX_VALUE
            }
            candidates.add(NeteaseCandidate(id = candidateId, durationDifference = durationDiff))
        }

        // Matches more than 20 s off are dropped. For a 200 000 ms track, results at 205 000 and
        // 230 000 ms keep only the first; on equal differences minByOrNull keeps the earlier
        // search result.
        candidates
            .filter { it.id > 0 && (it.durationDifference == Long.MAX_VALUE || it.durationDifference <= 20_000) }
            .minByOrNull { it.durationDifference }
            ?.id
    }.getOrNull()

    private data class NeteaseCandidate(val id: Long, val durationDifference: Long)

    /**
     * coroutineScope ties whatever raceCandidates launches to the caller, so it finishes or is
     * cancelled before this returns.
     */
    private suspend fun racePlaybackCandidates(candidates: List<suspend () -> String?>): String? =
        coroutineScope { raceCandidates(candidates) }

    // Reads the first 4 KiB to check that the URL serves audio; a text or JSON body
    // pointing at another URL is followed once.
    internal fun probePlaybackUrl(candidateUrl: String, redirectDepth: Int = 0, quality: String): String? = runCatching {
        val trimmedUrl = candidateUrl.trim()
        // Non-HTTP schemes are rejected before any connection is opened.
        if (!trimmedUrl.startsWith("http://") && !trimmedUrl.startsWith("https://")) return null

        val connection = (URL(trimmedUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 5_000
            readTimeout = 7_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", USER_AGENT)
            val host = URL(trimmedUrl).host
            // The Referer header is chosen from the candidate URL's host.
            setRequestProperty("Referer", if (host.endsWith("")) "" else "https://music.163.com/")
            setRequestProperty("Accept", "audio/*, application/octet-stream, text/plain, */*")
            // Identity encoding keeps the probed bytes uncompressed, so the signature checks see
            // the real file header.
            setRequestProperty("Accept-Encoding", "identity")
            // Only the first 4096 bytes are requested. A server that ignores Range still works,
            // because only one buffer is read.
            setRequestProperty("Range", "bytes=0-4095")
        }
        try {
            readProbeResponse(connection, redirectDepth, quality)
        } finally {
            connection.disconnect()
        }
    }.getOrNull()

    private fun readProbeResponse(connection: HttpURLConnection, redirectDepth: Int, quality: String): String? {
        val code = connection.responseCode
        // Any 2xx passes, including 206 Partial Content, which is the usual reply to the Range
        // request.
        if (code !in 200..299) return null

        // The parameters are stripped and the type lower-cased, e.g. "Audio/MPEG; charset=x"
        // becomes "audio/mpeg".
        val contentType = connection.contentType.orEmpty()
            .substringBefore(';')
            .trim()
            .lowercase(Locale.ROOT)
        val probeBytes = ByteArray(4096)
        // A single read may return fewer than 4096 bytes. End of stream gives -1, which is clamped
        // to 0 and then rejected.
        val probedByteCount = connection.inputStream.use { it.read(probeBytes).coerceAtLeast(0) }
        if (probedByteCount == 0) return null

        val body = String(probeBytes, 0, probedByteCount, Charsets.UTF_8).trim()
        // Text, JSON or bracket-started bodies are scanned for the first http(s) URL, which is
        // treated as an indirection.
        val redirectUrl = body.takeIf { contentType.startsWith("text/") || "json" in contentType || it.startsWith("{") || it.startsWith("[") }
            ?.let { Regex("""https?://[^\s"'<>\\]+""").find(it)?.value?.trimEnd() }
        // Only depth 0 follows such a URL, so at most one hop is made; at depth 1 the body falls
        // through to the normal checks.
        if (!redirectUrl.isNullOrBlank() && redirectDepth < 1) return probePlaybackUrl(redirectUrl, redirectDepth + 1, quality)
        // HTML and JSON replies are rejected once no redirect was followed, so error pages are not
        // returned as audio.
        if (contentType == "text/html" || contentType == "application/json") return null

        // connection.url reflects any HTTP redirects already followed, so the returned URL is the
        // final one, upgraded to https.
        val url = connection.url.toString().secureUrl()
        if (!matchesPlaybackQuality(url, contentType, probeBytes, probedByteCount, quality)) {
            return null
        }

        val audioContentType = contentType.startsWith("audio/") || contentType in AUDIO_BINARY_CONTENT_TYPES
        val extension = url.substringBefore('?').substringAfterLast('.').lowercase()
        val audioExtension = extension in AUDIO_EXTENSIONS
        // Any one signal is enough: an audio content type, a listed extension, or recognised
        // leading bytes.
        if (audioContentType || audioExtension || looksLikeAudio(probeBytes, probedByteCount)) return url
        return null
    }

    private fun looksLikeAudio(bytes: ByteArray, byteCount: Int): Boolean {
        fun startsWith(signature: String, offset: Int = 0): Boolean {
            // Out-of-range signatures return false instead of reading past the probed bytes, and
            // each char is compared as one byte.
            if (byteCount < offset + signature.length) return false
            return signature.indices.all { bytes[offset + it] == signature[it].code.toByte() }
        }
        // Last check: MPEG audio frame sync.
        return startsWith("") || startsWith("") || startsWith("OggS") ||
            startsWith("WAVE", offset = 8) || startsWith("ftyp", offset = 4) ||
            (byteCount >= 2 && bytes[0] == 0xFF.toByte() && bytes[1].toInt() and 0xE0 == 0xE0)
    }

    internal fun parseSongArray(array: JSONArray?): List<PlayableTrack> {
        if (array == null) return emptyList()
        return buildList {
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val mid = item.optString("songmid")
                val title = item.optString("songname")
                // Entries without a songmid or song name are skipped silently, so the result can
                // be shorter than the array.
                if (mid.isBlank() || title.isBlank()) continue
                val albumMid = item.optString("albummid")
                // interval is in seconds and negative values become 0, so 215 gives 215 000 ms.
                // The artist mid is taken from the first singer only.
                add(
                    PlayableTrack(
                        item.optLong("songid"),
                        mid,
                        item.optString("strMediaMid"),
                        title,
                        item.optJSONArray("singer")?.joinSingers()?.ifBlank { "" } ?: "",
                        item.optString("albumname"),
                        albumMid,
                        albumCoverUrl(albumMid),
                        item.optInt("interval").coerceAtLeast(0) * 1000L,
                        item.optJSONArray("singer")?.optJSONObject(0)?.optString("mid") ?: "",
                    ),
                )
            }
        }
    }

    private fun JSONArray.joinSingers(): String = buildList {
        // Blank singer names are dropped, so [A, "", B] becomes "A / B".
        for (i in 0 until length()) optJSONObject(i)?.optString("name")?.takeIf { it.isNotBlank() }?.let { add(it) }
    }.joinToString(" / ")

    internal fun requestJson(url: String, referer: String = ""): JSONObject =
        JSONObject(requestText(url, referer))

    internal fun requestText(url: String, referer: String = ""): String {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 5_000
            readTimeout = 8_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", USER_AGENT)
            setRequestProperty("Referer", referer)
            setRequestProperty("Accept", "application/json, text/plain, */*")
        }
        return try {
            val code = connection.responseCode
            // On failure the error stream is drained before check throws, and a missing stream
            // reads as empty text.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // Any non-2xx status raises IllegalStateException with a user-facing message, so
            // callers never see the error body.
            check(code in 200..299) { "网络开小差了，请稍后重试" }
            text.trim()
        } finally {
            connection.disconnect()
        }
    }

    internal fun parseLyrics(raw: String): List<LyricLine> {
        if (raw.isBlank()) return emptyList()
        val normalized = raw.replace("", "\n")
        val timeRegex = Regex("")
        return normalized.lineSequence()
            .flatMap { line ->
                val matches = timeRegex.findAll(line).toList()
                // Lines without a timestamp, such as metadata or blank lines, produce nothing.
                if (matches.isEmpty()) return@flatMap emptySequence()
                val text = timeRegex.replace(line, "").trim()
                // A line with several timestamps yields one entry per tag, all sharing the same
                // text.
                matches.mapNotNull { match ->
                    val minute = match.groupValues[1].toLongOrNull() ?: return@mapNotNull null
                    val second = match.groupValues[2].toLongOrNull() ?: return@mapNotNull null
                    val fraction = match.groupValues[3]
                    // The fraction is scaled to milliseconds by its digit count: [01:02.5] gives
                    // 60 000 + 2 000 + 500 = 62 500, while ".50" gives 500 and ".500" gives 500.
                    val millis = when (fraction.length) {
                        1 -> (fraction.toLongOrNull() ?: 0L) * 100
                        2 -> (fraction.toLongOrNull() ?: 0L) * 10
                        else -> fraction.toLongOrNull() ?: 0L
                    }
                    // Blank text becomes a single space, so instrumental gaps keep a non-empty
                    // line.
                    LyricLine(minute * 60_000 + second * 1_000 + millis, text.ifBlank { " " })
                }.asSequence()
            }
            .sortedBy { it.timeMs }
            .toList()
    }

    /**
     * Keeps only letters and digits, including non-Latin letters, after lower-casing with the root
     * locale: "Hello, World!" becomes "helloworld".
     */
    private fun normalizeForMatch(value: String): String =
        value.lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)

    /**
     * Each split piece is normalised, and empty results are discarded, so punctuation-only pieces
     * vanish.
     */
    private fun String.artistTokens(): List<String> =
        split(Regex(""))
            .map(::normalizeForMatch)
            .filter { it.isNotBlank() && it != "" }

    /**
     * If the HTML conversion throws, the input is returned unchanged.
     */
    internal fun String.plainText(): String = runCatching {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY).toString()
    }.getOrDefault(this)

    internal fun String.secureUrl(): String = when {
        startsWith("http://") -> "https://" + removePrefix("http://")
        startsWith("//") -> "https:$this"
        else -> this
    }

    internal fun secureImageUrl(url: String): String = url.secureUrl()

    /**
     * A blank album mid gives an empty cover URL instead of a broken link.
     */
    internal fun albumCoverUrl(albumMid: String): String =
        if (albumMid.isBlank()) "" else "https://y.gtimg.cn/music/photo_new/T002R300x300M000$albumMid.jpg"

}
