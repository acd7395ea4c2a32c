/*
 * Loads QQ Music chart data over HTTP and turns the JSON into RankingSummary lists and
 * RankingDetail objects. catalog lists the available charts. getRanking first tries QQMusicWebApi
 * when it is configured and, if that call fails with anything but cancellation, queries the public
 * chart endpoint directly. Both network paths run on Dispatchers.IO and share the request helper,
 * which throws IllegalStateException on a non-2xx status or a blank body.
 */
package com.lorlalor.data.ranking

import com.lorlalor.data.music.QQMusicWebApi
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object QQRankingRepository {
  private const val ENDPOINT =
    "https://c.y.qq.com/v8/fcg-bin/fcg_v8_toplist_cp.fcg"
  /**
   * Sent as song_num with song_begin=0, so only the first 100 chart entries are requested.
   */
  private const val SONG_LIMIT = 100
  private const val USER_AGENT =
    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
      "(KHTML, like Gecko) Chrome/142.0.0.0 Safari/537.36 Edg/142.0.0.0"

  const val TOPLIST_ID = 62 // 默认榜单

  suspend fun catalog(): List<RankingSummary> = withContext(Dispatchers.IO) {
    val root = request(
      "https://c.y.qq.com/v8/fcg-bin/fcg_myqq_toplist.fcg?format=json",
    )
    val array = root.optJSONObject("data")
      ?.optJSONArray("topList")
      ?: throw IllegalStateException("榜单暂时无法加载")
    buildList {
      for (index in 0 until array.length()) {
        val item = array.optJSONObject(index) ?: continue
        val id = item.optInt("id")
        // optInt yields 0 when id is missing or not numeric, so those entries are dropped along
        // with negative ids.
        if (id > 0) add(RankingSummary(id = id, title = item.optString("topTitle")))
      }
    }
  }

  suspend fun getRanking(topId: Int = TOPLIST_ID): RankingDetail {
    if (QQMusicWebApi.isConfigured) {
      try {
        return QQMusicWebApi.getRanking(topId)
      } catch (cancelled: CancellationException) {
        throw cancelled
      } catch (_: Exception) {
        // 失败时回退到直接请求 QQ 音乐公开接口
      }
    }
    return withContext(Dispatchers.IO) {
    // song_begin/song_num 控制返回条数
    val root = request(
      "$ENDPOINT?topid=$topId&format=json&page=detail&type=top" +
        "&song_begin=0&song_num=$SONG_LIMIT",
    )
    // A missing code field defaults to 0 and counts as success.
    if (root.optInt("code", 0) != 0) {
      throw IllegalStateException("排行榜暂时不可用")
    }
    val array = root.optJSONArray("songlist") ?: JSONArray()
    val songs = buildList {
      for (index in 0 until array.length()) {
        val item = array.optJSONObject(index) ?: continue
        val song = item.optJSONObject("data") ?: continue
        val songmid = song.optString("songmid")
        val name = song.optString("songname")
        // Entries without a name or songmid are skipped, so later ranks and sizes count only kept
        // songs.
        if (name.isBlank() || songmid.isBlank()) continue
        val albumMid = song.optString("albummid")
        val singers = mutableListOf<String>()
        val singerArray = song.optJSONArray("singer")
        if (singerArray != null) {
          for (i in 0 until singerArray.length()) {
            val singer = singerArray.optJSONObject(i)?.optString("name").orEmpty()
            if (singer.isNotBlank()) singers += singer
          }
        }
        // When cur_count is absent, the rank is the song's position among kept songs; for example,
        // the third kept song gets 3. singerMid comes only from the first singer.
        add(
          RankingSong(
            rank = item.optInt("cur_count", size + 1),
            songId = song.optLong("songid"),
            songMid = songmid,
            title = name,
            singer = singers.joinToString(" / ").ifBlank { "未知歌手" },
            singerMid = song.optJSONArray("singer")
              ?.optJSONObject(0)
              ?.optString("mid")
              .orEmpty(),
            album = song.optString("albumname"),
            albumMid = albumMid,
            coverUrl = song.optString("cover").ifBlank { albumCoverUrl(albumMid) }.secureImageUrl(),
            durationSeconds = song.optInt("interval"),
            trend = song.optString("rise"),
          ),
        )
      }
      // Sorts by rank in case entries arrive out of order; sortBy is stable, so ties keep their
      // arrival order.
      sortBy { it.rank }
    }
    val topInfo = root.optJSONObject("topinfo")
    // Without topinfo, the title falls back to the default name and total to the number of parsed
    // songs.
    RankingDetail(
      topId = topId,
      title = topInfo?.optString("ListName")?.ifBlank { "飙升榜" } ?: "飙升榜",
      updateTime = topInfo?.optString("update_time").orEmpty(),
      listenCount = topInfo?.optLong("listenCount") ?: 0L,
      total = if (topInfo == null) songs.size else root.optInt("total_song_num", songs.size),
      songs = songs,
    )
    }
  }

  private fun request(url: String): JSONObject {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.apply {
      requestMethod = "GET"
      connectTimeout = 12_000
      readTimeout = 15_000
      setRequestProperty("User-Agent", USER_AGENT)
      setRequestProperty("Referer", "https://y.qq.com/")
      setRequestProperty("Accept", "application/json, text/plain, */*")
    }
    // disconnect in finally runs whether reading succeeds or throws, and a non-JSON body makes
    // JSONObject throw JSONException.
    return try {
      val status = connection.responseCode
      val body = (
        if (status in 200..299) connection.inputStream else connection.errorStream
        )?.bufferedReader()?.use { it.readText() }.orEmpty()
      if (status !in 200..299) {
        throw IllegalStateException("网络请求失败 ($status)")
      }
      if (body.isBlank()) {
        throw IllegalStateException("排行榜服务暂时没有返回数据")
      }
      JSONObject(body)
    } finally {
      connection.disconnect()
    }
  }

  private fun String.secureImageUrl(): String = when {
    startsWith("http://") -> "https://" + removePrefix("http://")
    startsWith("//") -> "https:$this"
    else -> this
  }

  /**
   * A blank album mid yields an empty string, which secureImageUrl leaves empty, so the song ends
   * up without a cover URL.
   */
  private fun albumCoverUrl(albumMid: String): String =
    if (albumMid.isBlank()) {
      ""
    } else {
      "https://y.gtimg.cn/music/photo_new/T002R300x300M000$albumMid.jpg"
    }
}
