/*
 * Pairs the track with its web API playback URL, which may be null.
 */
package com.lorlalor.data.music

internal suspend fun resolveRemoteTrackUrl(
    track: PlayableTrack,
    quality: String,
): Pair<PlayableTrack, String?> = track to QQMusicRepository.resolveWebApiPlaybackUrl(track, quality)
