/*
 * Ends the reward session when the ad view closes by clearing the active attempt, resetting the
 * ready, loading and playing flags, and scheduling the next preload. If the reward callback has
 * not arrived yet, a 1500 ms delayed job decides whether to report an incomplete view.
 */
package com.lorlalor.ad

import kotlinx.coroutines.flow.update

internal class VideoAdClosedAction(private val manager: AdManager) : () -> Unit {
    override fun invoke() {
        // A pending close job means this close is already being handled, so a second close is
        // ignored.
        if (!manager.rewardSessionInProgress || manager.closeCallbackJob != null) return
        manager.failurePolicy.cancelAttempt()
        manager.activeAdAttempt = null
        manager.cancelCloseCallback()
        manager.showWhenReady = false
        manager.mutableState.update { it.copy(ready = false, loading = false, playing = false, message = null) }
        if (manager.rewardCallbackReceived) {
            manager.rewardSessionInProgress = false
            manager.schedulePreloadAfterClose()
            return
        }
        // The reward callback may arrive after the close; wait briefly before treating the view as incomplete.
        val job = object : java.lang.Runnable {
            override fun run() {
                // Cleared first so that a later close can be handled again.
                manager.closeCallbackJob = null
                if (manager.rewardCallbackReceived) {
                    manager.rewardSessionInProgress = false
                    manager.mutableState.update { it.copy(message = null) }
                } else {
                    manager.rewardSessionInProgress = false
                    manager.mutableState.update { it.copy(message = "未完整观看，本次广告不计入进度，请重新观看。") }
                }
                manager.schedulePreloadAfterClose()
            }
        }
        manager.closeCallbackJob = job
        manager.mainHandler.postDelayed(job, 1500L)
    }
}
