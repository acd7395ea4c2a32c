/*
 * Races suspending URL sources at once, each in its own async child, with a select loop taking
 * whichever finishes next.
 */
package com.lorlalor.data.music

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select

// Runs all candidates at once; the first non-blank URL wins and the rest are cancelled.
internal suspend fun <T : String> raceCandidates(sources: List<suspend () -> T?>): T? = coroutineScope {
    // Empty input yields null without launching anything.
    if (sources.isEmpty()) return@coroutineScope null
    val attempts = sources.map { async { attempt(it) } }
    val pending = attempts.indices.toMutableSet()
    while (pending.isNotEmpty()) {
        // onAwait is registered only for attempts still pending, so a finished null or blank
        // attempt is never picked twice.
        val readyIndex = select { pending.forEach { index -> attempts[index].onAwait { finishedIndex(index, it) } } }
        pending -= readyIndex
        // Already completed, so await returns at once.
        val url = attempts[readyIndex].await()
        if (!url.isNullOrBlank()) {
            attempts.forEachIndexed { index, deferred -> if (index != readyIndex) deferred.cancel() }
            return@coroutineScope url
        }
    }
    // Reached only when every source returned null or blank.
    null
}
