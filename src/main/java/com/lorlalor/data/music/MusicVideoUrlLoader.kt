/*
 * Resolves a playable MV stream URL by trying the configured web API first. Otherwise it queries
 * the MV URL proxy, picks the best mp4 entry and returns its last https link. Request and parse
 * failures yield an empty string instead of an exception.
 */
package com.lorlalor.data.music

import java.net.URLEncoder
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun loadMusicVideoUrl(videoId: String): String {
    // A blank id returns "" without any request.
    if (videoId.isBlank()) return ""
    if (QQMusicWebApi.isConfigured) {
        val resolved = try {
            QQMusicWebApi.resolveMvUrl(videoId)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (error: Exception) {
            null
        }
        // A null, blank or failed result from the web API falls through to the proxy request.
        if (!resolved.isNullOrBlank()) return resolved
    }
    val body = JSONObject()
        .put(
            "getMvUrl",
            JSONObject()
                .put("module", "gosrf.Stream.MvUrlProxy")
                .put("method", "GetMvUrls")
                .put("param", JSONObject().put("vids", JSONArray().put(videoId)).put("request_typet", 10001)),
        )
    val url = "https://u.y.qq.com/cgi-bin/musicu.fcg?format=json&data=" +
        URLEncoder.encode(body.toString(), Charsets.UTF_8.name())
    // runCatching turns request and parse errors into "".
    return runCatching {
        val root = QQMusicRepository.requestJson(url).optJSONObject("getMvUrl")
        // If getMvUrl, this id's data entry or the mp4 array is missing, the block returns ""
        // early.
        val playable = root?.optJSONObject("data")?.optJSONObject(videoId)?.optJSONArray("mp4")
            ?: return@runCatching ""
        val best = QQMusicRepository.run {
            val items = (0 until playable.length())
                .mapNotNull { index -> playable.optJSONObject(index) }
                .filter { it.optInt("code") == 0 }
            // Among entries with code 0, the highest filetype wins and fileSize breaks ties. For
            // example, filetype 30 beats filetype 20 even when the filetype 30 file is smaller.
            items.maxWithOrNull(
                compareBy<JSONObject> { it.optInt("filetype") }.thenBy { it.optLong("fileSize") },
            )
        }
        val streams = best?.optJSONArray("freeflow_url")
        // Scans freeflow_url from the end, so the last https link is chosen; if there is none, the
        // result is "".
        val selected = streams?.let { urls ->
            (urls.length() - 1 downTo 0)
                .asSequence()
                .map { index -> urls.optString(index) }
                .firstOrNull { it.startsWith("https://") }
        }.orEmpty()
        with(QQMusicRepository) { selected.secureUrl() }
    }.getOrDefault("")
}
