/*
 * Passes the index through so the select in raceCandidates can report which attempt finished.
 */
package com.lorlalor.data.music

internal suspend fun finishedIndex(index: Int, url: String?): Int = index
