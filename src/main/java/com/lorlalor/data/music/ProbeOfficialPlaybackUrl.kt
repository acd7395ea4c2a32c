/*
 * Hands the candidate URL and quality to QQMusicRepository.probePlaybackUrl and returns its result
 * unchanged.
 */
package com.lorlalor.data.music

internal suspend fun probeOfficialPlaybackUrl(candidate: String, quality: String): String? =
    QQMusicRepository.probePlaybackUrl(candidate, quality = quality)
