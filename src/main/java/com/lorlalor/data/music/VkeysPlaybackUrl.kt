/*
 * Passes the track and quality to QQMusicRepository.resolveVkeysPlaybackUrl and returns its
 * result.
 */
package com.lorlalor.data.music

internal suspend fun vkeysPlaybackUrl(track: PlayableTrack, quality: String): String? =
    QQMusicRepository.resolveVkeysPlaybackUrl(track, quality)
