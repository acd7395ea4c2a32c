/*
 * Counts a playback error as an attempt failure only while an attempt is active and a reward
 * session is running.
 */
package com.lorlalor.ad

internal class VideoAdPlayErrorAction(private val manager: AdManager) : () -> Unit {
    override fun invoke() {
        val attempt = manager.activeAdAttempt ?: return
        if (!manager.rewardSessionInProgress) return
        manager.handleAdFailure(attempt, playback = true)
    }
}
