/*
 * Resolves one track's playback URL through fallbacks: the web API first, then official URLs
 * passed into a final per-track resolution.
 */
package com.lorlalor.data.music

internal suspend fun resolvePlaybackUrlWorker(track: PlayableTrack, quality: String): String? {
    // A blank songMid returns null, since songMid keys the official-URL map.
    if (track.songMid.isBlank()) return null
    QQMusicRepository.resolveWebApiPlaybackUrl(track, quality)?.takeIf { it.isNotBlank() }?.let { return it }
    val officialUrls = QQMusicRepository.resolveOfficialPlaybackUrls(listOf(track), quality)[track.songMid].orEmpty()
    return QQMusicRepository.resolveTrackPlaybackUrl(track, officialUrls, quality)
}
