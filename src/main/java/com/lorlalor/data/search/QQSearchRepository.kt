/*
 * Runs keyword searches against a remote music search service and turns the JSON replies into page
 * objects. Singer, album, playlist and MV searches go through QQOfficialClient as one named
 * "search" operation, and the list key and row field names are picked per category. Song searches
 * use QQMusicWebApi when it is configured and fall back to a public JSON endpoint on any
 * non-cancellation failure. That endpoint is read with HttpURLConnection on the IO dispatcher.
 * Both paths request PAGE_SIZE rows per page and compute a has-more flag from the reply.
 */
package com.lorlalor.data.search

import android.text.Html
import com.lorlalor.data.music.QQMusicWebApi
import com.lorlalor.data.music.QQOfficialClient
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object QQSearchRepository {
    /**
     * Rows asked for per request; both search paths also use it to decide whether more pages
     * exist.
     */
    const val PAGE_SIZE = 20

    suspend fun searchMedia(
        keyword: String,
        page: Int,
        category: SearchCategory,
    ): MediaSearchPage {
        // Songs go through searchSongs instead, so a SONG category fails here with
        // IllegalArgumentException.
        require(category != SearchCategory.SONG)
        val body = JSONObject().put("query", keyword).put("page_num", page).put("num_per_page", PAGE_SIZE).put("search_type", category.type)
        val root = QQOfficialClient.call(
            mapOf("search" to QQOfficialClient.operation("music.search.SearchCgiService", "DoSearchForQQMusicMobile", body)),
            JSONObject().put("ct", 11).put("cv", "1003006").put("v", "1003006").put("os_ver", "12").put("platform", "android")
        )
        val data = QQOfficialClient.payload(root, "search")
        // A missing code counts as success; any other non-zero code throws a user-facing message.
        if (data.optInt("code", 0) != 0) throw IllegalStateException("搜索暂时不可用，请重试")
        val listName = when (category) {
            SearchCategory.SINGER -> "singer"
            SearchCategory.ALBUM -> "item_album"
            SearchCategory.PLAYLIST -> "item_songlist"
            else -> "item_mv"
        }
        val rows = data.optJSONObject("body")?.optJSONArray(listName)
        val items = buildList {
            for (index in 0 until (rows?.length() ?: 0)) {
                val row = rows?.optJSONObject(index) ?: continue
                val idField = when (category) {
                    SearchCategory.SINGER -> "singerMID"; SearchCategory.ALBUM -> "albummid"; SearchCategory.PLAYLIST -> "dissid"; else -> "vid"
                }
                val id = row.optString(idField)
                // Rows without an id are dropped, so the page can hold fewer rows than PAGE_SIZE.
                if (id.isBlank()) continue
                val nameField = when (category) {
                    SearchCategory.SINGER -> "singerName"; SearchCategory.ALBUM -> "name"; SearchCategory.PLAYLIST -> "dissname"; else -> "mvname"
                }
                val subtitleField = when (category) {
                    SearchCategory.SINGER -> "subtitle"; SearchCategory.ALBUM -> "description"; SearchCategory.PLAYLIST -> "nickname"; else -> "singername"
                }
                val artworkField = when (category) {
                    SearchCategory.SINGER -> "singerPic"; SearchCategory.ALBUM -> "pic"; SearchCategory.PLAYLIST -> "logo"; else -> "pic"
                }
                // Names and subtitles arrive with HTML markup or entities, which cleanHtml turns
                // into plain text; artwork links are rewritten from http to https.
                add(SearchMedia(id, cleanHtml(row.optString(nameField)), cleanHtml(row.optString(subtitleField)), row.optString(artworkField).replace("http://", "https://")))
            }
        }
        val meta = data.optJSONObject("meta")
        // The total falls back to the number of parsed rows when meta or sum is absent. More pages
        // exist only if nextpage is beyond the current page and this page had rows: page 2 with
        // nextpage 3 gives true, and page 2 with nextpage 2 gives false.
        return MediaSearchPage(items, meta?.optInt("sum", items.size) ?: items.size, (meta?.optInt("nextpage", 0) ?: 0) > page && items.isNotEmpty())
    }

    private fun cleanHtml(value: String): String = Html.fromHtml(value, 0).toString()

    private const val ENDPOINT = "https://c.y.qq.com/soso/fcgi-bin/search_for_qq_cp"

    private const val USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/142.0.0.0 Safari/537.36 Edg/142.0.0.0"

    suspend fun searchSongs(
        keyword: String,
        page: Int,
    ): SongSearchPage {
        // Both checks throw IllegalArgumentException with a user-facing message, so page numbers
        // start at 1.
        require(keyword.isNotBlank()) { "请输入搜索内容" }
        require(page > 0) { "页码无效" }
        if (!QQMusicWebApi.isConfigured) return searchPublicSongs(keyword, page)
        // Fall back to the public search endpoint when the web API fails.
        return try {
            QQMusicWebApi.searchSongs(keyword, page)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            searchPublicSongs(keyword, page)
        }
    }

    private suspend fun searchPublicSongs(
        keyword: String,
        page: Int,
    ): SongSearchPage =
        withContext(Dispatchers.IO) {
            // The keyword is URL-encoded as UTF-8; p is the page number and n is the page size.
            val url = "$ENDPOINT?w=${URLEncoder.encode(keyword, Charsets.UTF_8.name())}&format=json&p=$page&n=$PAGE_SIZE"
            val json = request(url)
            val code = json.optInt("code", -1)
            if (code != 0) throw IllegalStateException("搜索服务暂时不可用 ($code)")
            val song =
                json.optJSONObject("data")?.optJSONObject("song")
                    ?: throw IllegalStateException("搜索服务返回格式异常")
            val list = song.optJSONArray("list")
            val songs = buildList {
                for (i in 0 until (list?.length() ?: 0)) {
                    val item = list?.optJSONObject(i) ?: continue
                    val id = item.optLong("songid")
                    val name = item.optString("songname")
                    // Entries with no numeric id or a blank name are skipped.
                    if (id == 0L || name.isBlank()) continue
                    val artists = buildList {
                        val singers = item.optJSONArray("singer")
                        for (j in 0 until (singers?.length() ?: 0)) {
                            // Only non-blank singer names are kept, and a song whose list ends up
                            // empty shows a placeholder singer.
                            singers?.optJSONObject(j)?.optString("name").orEmpty()
                                .takeIf { it.isNotBlank() }
                                ?.let(::add)
                        }
                    }
                    val albumMid = item.optString("albummid")
                    add(
                        SearchSong(
                            songId = id,
                            songMid = item.optString("songmid"),
                            title = name,
                            singer = artists.joinToString(" / ").ifBlank { "未知歌手" },
                            album = item.optString("albumname"),
                            albumMid = albumMid,
                            coverUrl = albumCoverUrl(albumMid),
                            durationSeconds = item.optInt("interval"),
                            singerMid = item.optJSONArray("singer")
                                ?.optJSONObject(0)
                                ?.optString("mid")
                                .orEmpty(),
                        ),
                    )
                }
            }
            val total = song.optInt("totalnum", songs.size)
            // More pages exist only if this page was full and the rows seen so far stay below the
            // total. For page 3 with 20 songs and a total of 55, 3 × 20 = 60 is not below 55, so
            // the result is false.
            SongSearchPage(songs, total, page, songs.size >= PAGE_SIZE && page * PAGE_SIZE < total)
        }

    private fun request(url: String): JSONObject {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 12_000
            readTimeout = 15_000
            setRequestProperty("User-Agent", USER_AGENT)
            setRequestProperty("Referer", "https://y.qq.com/")
            setRequestProperty("Accept", "application/json, text/plain, */*")
        }
        try {
            val code = connection.responseCode
            // For non-2xx replies the error stream is read instead; it may be null, which leaves
            // the text empty.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // The HTTP status is checked only after the body has been read, and a blank 2xx body
            // is also an error.
            if (code !in 200..299) throw IllegalStateException("搜索请求失败 ($code)")
            if (text.isBlank()) throw IllegalStateException("搜索服务暂时没有返回数据")
            return JSONObject(text)
        } finally {
            // Runs on success and on every exception, so the connection is always released.
            connection.disconnect()
        }
    }

    private fun albumCoverUrl(albumMid: String): String =
        if (albumMid.isBlank()) "" else "https://y.gtimg.cn/music/photo_new/T002R300x300M000$albumMid.jpg"
}
