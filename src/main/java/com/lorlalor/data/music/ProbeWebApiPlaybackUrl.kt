/*
 * Forwards a web API candidate URL and quality to QQMusicRepository.probePlaybackUrl unchanged.
 */
package com.lorlalor.data.music

internal suspend fun probeWebApiPlaybackUrl(candidate: String, quality: String): String? =
    QQMusicRepository.probePlaybackUrl(candidate, quality = quality)
