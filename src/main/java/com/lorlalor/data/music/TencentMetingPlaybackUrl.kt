/*
 * Builds a URL with metingPlaybackUrl using source "tencent" and the track's songMid, then probes
 * it at the same quality.
 */
package com.lorlalor.data.music

internal suspend fun tencentMetingPlaybackUrl(baseUrl: String, track: PlayableTrack, quality: String): String? =
    QQMusicRepository.probePlaybackUrl(metingPlaybackUrl(baseUrl, "tencent", track.songMid, quality), quality = quality)
