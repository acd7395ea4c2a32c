/*
 * Counts a load error as an attempt failure only while an attempt is active and still loading.
 */
package com.lorlalor.ad

internal class VideoAdLoadErrorAction(private val manager: AdManager) : () -> Unit {
    override fun invoke() {
        val attempt = manager.activeAdAttempt ?: return
        if (!manager.mutableState.value.loading) return
        manager.handleAdFailure(attempt, playback = false)
    }
}
