/*
 * Resolves every track in a chunk concurrently and returns the pairs in input order; a thrown
 * failure cancels the rest.
 */
package com.lorlalor.data.music

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun resolveRemoteChunkUrls(
    chunk: List<PlayableTrack>,
    quality: String,
): List<Pair<PlayableTrack, String?>> = coroutineScope {
    chunk.map { track ->
        async { resolveRemoteTrackUrl(track, quality) }
    }.awaitAll()
}
