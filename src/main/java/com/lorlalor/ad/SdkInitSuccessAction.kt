/*
 * Completes SDK initialization for the current generation: stops the init watchdog and any pending
 * retry, then marks the SDK ready in state. It then preloads a reward ad if an activity is still
 * held and ads are needed.
 */
package com.lorlalor.ad

import kotlinx.coroutines.flow.update

internal class SdkInitSuccessAction(private val generation: Long, private val manager: AdManager) : () -> Unit {
    override fun invoke() {
        // Results that are stale or already settled are ignored.
        if (generation != manager.sdkInitGeneration || !manager.sdkInitializing) return
        manager.initWatchdog?.let(manager.mainHandler::removeCallbacks)
        manager.initWatchdog = null
        manager.cancelSdkRetry()
        manager.sdkInitialized = true
        manager.sdkInitializing = false
        manager.mutableState.update { it.copy(sdkReady = true, initializing = false, message = null) }
        manager.activityRef.get()?.let { activity ->
            if (manager.needsAds()) manager.prepareReward(activity, false)
        }
    }
}
