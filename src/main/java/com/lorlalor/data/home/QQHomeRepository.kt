/*
 * Loads home-screen music content from two independent sources, a web page with embedded JSON and
 * one batched API call, and keeps the merged raw JSON in shared preferences. refresh starts both
 * fetches concurrently and falls back, per source, to the last stored JSON. It then parses the
 * result into HomeContent and writes it back. cached reads only the stored JSON, and songs sends
 * only the new-song request. Parsing goes through lenient helpers that turn missing fields into
 * empty values.
 */
package com.lorlalor.data.home

import android.content.Context

import com.lorlalor.data.music.QQOfficialClient

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class QQHomeRepository(context: Context) {
    private val preferences = context.getSharedPreferences("home_content", Context.MODE_PRIVATE)

    /**
     * Returns null when nothing is stored or the stored text fails to parse, so a corrupt cache
     * never throws here.
     */
    suspend fun cached(): HomeContent? = withContext(Dispatchers.IO) {
        preferences.getString("content", null)?.let { runCatching { parse(JSONObject(it)) }.getOrNull() }
    }

    /**
     * The Boolean is true when either source failed and its section came from the cache or is
     * empty. Throws only when both sources fail or the parsed result has neither playlists nor
     * tracks.
     */
    suspend fun refresh(): Pair<HomeContent, Boolean> = coroutineScope {
        val homeJob = async {
            optional {
                // The home page embeds its data as a JSON object assigned to window.__INITIAL_DATA__.
                val page = QQOfficialClient.text(HomePage)
                val marker = page.indexOf("window.__INITIAL_DATA__")
                // A missing marker throws here, and optional turns that into a null home result.
                check(marker >= 0)
                val start = page.indexOf('{', marker)
                // Takes the text from the first brace after the marker up to the closing script
                // tag and drops a trailing semicolon before parsing.
                JSONObject(page.substring(start, page.indexOf("</script>", start)).trim().removeSuffix(";"))
            }
        }
        val musicJob = async {
            optional {
                QQOfficialClient.call(
                    mapOf(
                        "songs" to songRequest(5),
                        "albums" to QQOfficialClient.operation("newalbum.NewAlbumServer", "get_new_album_info", JSONObject().put("area", 1).put("sin", 0).put("num", 20)),
                        "videos" to QQOfficialClient.operation("MvService.MvInfoProServer", "GetNewMv", JSONObject().put("style", 0).put("tag", 0).put("start", 0).put("size", 20)),
                    ),
                )
            }
        }
        // Both jobs are started before either is awaited, so the two requests run in parallel;
        // optional keeps ordinary failures from surfacing through await.
        val home = homeJob.await()
        val music = musicJob.await()
        if (home == null && music == null) throw IllegalStateException("首页加载失败，请检查网络后重试")

        val cached = withContext(Dispatchers.IO) {
            runCatching { JSONObject(preferences.getString("content", "{}").orEmpty()) }.getOrElse { JSONObject() }
        }
        val merged = JSONObject()
            .put("home", home ?: cached.optJSONObject("home") ?: JSONObject())
            .put("music", music ?: cached.optJSONObject("music") ?: JSONObject())
        val content = parse(merged)
        // This check runs before saving, so an empty response never overwrites the stored content.
        if (content.playlists.isEmpty() && content.tracks.isEmpty()) throw IllegalStateException("首页暂时没有返回内容，请重试")
        withContext(Dispatchers.IO) { preferences.edit().putString("content", merged.toString()).apply() }
        content to (home == null || music == null)
    }

    suspend fun songs(region: QQTrackRegion?): List<QQTrack> {
        // A null region requests type 5, the same type the home refresh uses, and each returned
        // track carries the given region.
        val response = QQOfficialClient.call(mapOf("songs" to songRequest(region?.apiType ?: 5)))
        return tracks(QQOfficialClient.payload(response, "songs").optJSONArray("songlist"), region)
    }

    private fun songRequest(type: Int) = QQOfficialClient.operation(
        "newsong.NewSongServer",
        "get_new_song_info",
        JSONObject().put("type", type),
    )

    private fun parse(root: JSONObject): HomeContent {
        val home = root.optJSONObject("home") ?: JSONObject()
        val music = root.optJSONObject("music") ?: JSONObject()
        // Playlists without an id are dropped and at most 12 are kept.
        val playlists = home.optJSONArray("hotRecommend").objects().mapNotNull { item ->
            val id = item.optString("dissid")
            if (id.isBlank()) null else QQPlaylist(id, item.optString("dissname"), count(item.optLong("listennum")), item.optString("imgurl").secure())
        }.take(12)
        // Songs come from the API response when its part succeeded, otherwise from the page's own
        // new-song list.
        val songs = music.part("songs")?.optJSONArray("songlist") ?: home.optJSONArray("newSonglist")
        val albums = music.part("albums")?.optJSONArray("albums").objects().map {
            QQAlbum(it.optString("mid"), it.optString("name"), it.optJSONArray("singers").artists(), cover(it.optString("mid")))
        }
        val videos = music.part("videos")?.optJSONArray("list").objects().map {
            QQMusicVideo(it.optString("vid"), it.optString("title"), it.optJSONArray("singers").artists(), count(it.optLong("playcnt")), it.optString("picurl").secure())
        }
        return HomeContent(playlists, tracks(songs), albums, videos)
    }

    /**
     * Yields data only when the sub-response's code is 0; a missing code defaults to -1 and counts
     * as failure.
     */
    private fun JSONObject?.part(name: String): JSONObject? = this?.optJSONObject(name)?.takeIf { it.optInt("code", -1) == 0 }?.optJSONObject("data")

    /**
     * Entries without a mid are filtered out before the limit, so up to 24 usable tracks remain.
     * For example, interval 185 gives duration "3:05".
     */
    private fun tracks(array: JSONArray?, region: QQTrackRegion? = null) = array.objects().filter { it.optString("mid").isNotBlank() }.take(24).map {
        val album = it.optJSONObject("album")
        val albumMid = album?.optString("mid").orEmpty()
        val seconds = it.optInt("interval")
        QQTrack(
            songMid = it.optString("mid"),
            mediaMid = it.optJSONObject("file")?.optString("media_mid").orEmpty(),
            title = it.optString("title").ifBlank { it.optString("name") },
            artist = it.optJSONArray("singer").artists(),
            duration = "%d:%02d".format(seconds / 60, seconds % 60),
            coverUrl = cover(albumMid),
            albumMid = albumMid,
            region = region,
            singerMid = it.optJSONArray("singer")?.optJSONObject(0)?.optString("mid").orEmpty(),
        )
    }

    /**
     * Rethrows cancellation so that cancelling refresh still stops both jobs, and maps every other
     * exception to null.
     */
    private suspend fun <T> optional(block: suspend () -> T?): T? = try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        null
    }

    /**
     * Skips elements that are not JSON objects, and a null array gives an empty list.
     */
    private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull(::optJSONObject)

    private fun JSONArray?.artists() = objects().joinToString(" / ") { it.optString("name") }

    /**
     * A blank mid yields an empty string instead of a broken URL.
     */
    private fun cover(mid: String) = if (mid.isBlank()) "" else "https://y.qq.com/music/photo_new/T002R300x300M000$mid.jpg"

    private fun String.secure() = when {
        startsWith("//") -> "https:$this"
        startsWith("http:") -> replaceFirst("http:", "https:")
        else -> this
    }

    /**
     * Values from 10000 upward are scaled to tens of thousands with one decimal, so 123456 gives
     * "12.3" plus the suffix. Smaller values are printed as they are.
     */
    private fun count(value: Long) = if (value >= 10_000) "%.1f万".format(value / 10_000.0) else value.toString()

    private companion object {
        const val HomePage = "https://y.qq.com/"
    }
}
