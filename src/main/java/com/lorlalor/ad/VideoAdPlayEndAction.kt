/*
 * When playback ends during a reward session, marks the active attempt complete, which resets the
 * failure count.
 */
package com.lorlalor.ad

internal class VideoAdPlayEndAction(private val manager: AdManager) : () -> Unit {
    override fun invoke() {
        if (manager.rewardSessionInProgress && manager.mutableState.value.playing) {
            manager.activeAdAttempt?.let(manager.failurePolicy::completePlayback)
        }
    }
}
