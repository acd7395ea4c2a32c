/*
 * Forwards a URL and quality to QQMusicRepository.probePlaybackUrl and returns its nullable
 * result.
 */
package com.lorlalor.data.music

internal suspend fun neteasePlaybackUrlCandidate(url: String, quality: String): String? =
    QQMusicRepository.probePlaybackUrl(url, quality = quality)
