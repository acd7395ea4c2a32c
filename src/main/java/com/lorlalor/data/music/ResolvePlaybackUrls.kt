/*
 * Builds a map from songMid to playback URL on the IO dispatcher in two passes. When the web API
 * is configured, it first tries remote lookups. The remaining tracks are then resolved one by one,
 * using official URLs fetched in batches beforehand.
 */
package com.lorlalor.data.music

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

// Tries the web API first, then resolves official URLs for the tracks still missing one.
internal suspend fun resolvePlaybackUrlsWorker(tracks: List<PlayableTrack>, quality: String): LinkedHashMap<String, String> =
    withContext(Dispatchers.IO) {
        // Keeps the first track for each songMid and drops blank ids, so mids [a, a, ""] become
        // [a].
        val requested = tracks.distinctBy { it.songMid }.filter { it.songMid.isNotBlank() }
        val resolved = linkedMapOf<String, String>()
        if (QQMusicWebApi.isConfigured) {
            requested.chunked(6).forEach { chunk ->
                val remoteUrls = resolveRemoteChunkUrls(chunk, quality)
                // Null or blank URLs are skipped, so those tracks fall through to the local pass.
                remoteUrls.forEach { (track, url) -> if (!url.isNullOrBlank()) resolved[track.songMid] = url }
            }
        }
        // Only tracks still without a usable URL continue.
        val localTracks = requested.filter { resolved[it.songMid].isNullOrBlank() }
        val officialUrlsByTrack = buildMap {
            // Official URLs are fetched 40 tracks per call; for 90 tracks that is three calls.
            localTracks.chunked(40).forEach { putAll(QQMusicRepository.resolveOfficialPlaybackUrls(it, quality)) }
        }
        // Each group of six resolves concurrently and must finish before the next group starts.
        localTracks.chunked(6).forEach { chunk ->
            coroutineScope {
                chunk.map { track -> async {
                    QQMusicRepository.resolveTrackPlaybackUrl(track, officialUrlsByTrack[track.songMid], quality)
                        ?.takeIf { it.isNotBlank() }
                        ?.let { track.songMid to it }
                } }.awaitAll()
            }.filterNotNull().forEach { (songMid, url) -> resolved[songMid] = url }
        }
        resolved
    }
