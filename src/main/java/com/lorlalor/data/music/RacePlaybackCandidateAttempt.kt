/*
 * Runs the given suspending source once and returns its result unchanged, null included.
 */
package com.lorlalor.data.music

internal suspend fun <T : String> attempt(source: suspend () -> T?): T? = source()
