/*
 * Loads a song's lyric text from the official endpoint and tries a second source only when that
 * text is blank. Whichever text is non-blank is then parsed into lines.
 */
package com.lorlalor.data.music

import java.net.URLEncoder
import java.util.concurrent.CancellationException

internal suspend fun loadLyrics(songMid: String): List<LyricLine> {
    val mainUrl = "https://c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg?songmid=$songMid&format=json&nobase64=1"
    var official = ""
    var fallback = ""
    var officialReachable = false
    var fallbackReachable = false
    try {
        val root = QQMusicRepository.requestJson(mainUrl)
        // Throwing here skips marking the source reachable, so a nonzero code is treated like a
        // network failure.
        check(root.optInt("code", 0) == 0) { "Check failed." }
        officialReachable = true
        official = root.optString("lyric")
    } catch (cancel: CancellationException) {
        throw cancel
    } catch (error: Exception) {
        // Ignored; the fallback source is tried next.
    }
    if (official.isBlank()) {
        try {
            fallback = QQMusicRepository.requestText(
                "https://api.qijieya.cn/meting/?server=tencent&type=lrc&id=" + URLEncoder.encode(songMid, Charsets.UTF_8.name()),
            )
            // A body starting with { or < is not counted as a reachable source.
            fallbackReachable = !fallback.trimStart().startsWith("{") && !fallback.trimStart().startsWith("<")
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (error: Exception) {
            // Ignored; reported below as a generic failure.
        }
    }
    // Failing only when neither source answered means a reachable official endpoint with blank
    // lyrics still returns whatever parseLyrics gives for the fallback text.
    if (!officialReachable && !fallbackReachable) {
        throw IllegalStateException("歌词暂时无法加载")
    }
    return QQMusicRepository.parseLyrics(official.ifBlank { fallback })
}
