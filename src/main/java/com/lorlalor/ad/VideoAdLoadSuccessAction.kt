/*
 * On load success for an active, loading attempt, stops the load watchdog and retry, and releases
 * the attempt without counting a failure. It then marks the ad ready and shows it if a show was
 * requested while loading.
 */
package com.lorlalor.ad

import kotlinx.coroutines.flow.update

internal class VideoAdLoadSuccessAction(private val manager: AdManager) : () -> Unit {
    override fun invoke() {
        if (manager.activeAdAttempt == null || !manager.mutableState.value.loading) return
        manager.loadWatchdog?.let(manager.mainHandler::removeCallbacks)
        manager.loadWatchdog = null
        manager.failurePolicy.cancelAttempt()
        manager.activeAdAttempt = null
        manager.cancelLoadRetry()
        manager.mutableState.update { it.copy(ready = true, loading = false, message = null) }
        if (manager.showWhenReady) manager.showReward()
    }
}
