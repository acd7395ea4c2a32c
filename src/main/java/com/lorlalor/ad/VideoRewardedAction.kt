/*
 * Handles the reward callback by completing the attempt if the ad is playing, or discarding the ad
 * if it is still loading. It then flags the reward as received and passes the transaction id on.
 */
package com.lorlalor.ad

import kotlinx.coroutines.flow.update

internal class VideoRewardedAction(private val manager: AdManager, private val transId: String?) : () -> Unit {
    override fun invoke() {
        if (manager.mutableState.value.playing) {
            manager.activeAdAttempt?.let(manager.failurePolicy::completePlayback)
        } else if (manager.mutableState.value.loading) {
            manager.destroyReward()
            manager.mutableState.update { it.copy(ready = false, loading = false) }
        }
        manager.rewardCallbackReceived = true
        // If the ad is still playing, the close action ends the session instead.
        if (!manager.mutableState.value.playing) manager.rewardSessionInProgress = false
        manager.handleRewardCallback(transId)
    }
}
