/*
 * When playback starts in a reward session, switches state to playing and clears ready, loading
 * and any message; outside a session it does nothing.
 */
package com.lorlalor.ad

import kotlinx.coroutines.flow.update

internal class VideoAdPlayStartAction(private val manager: AdManager) : () -> Unit {
    override fun invoke() {
        if (!manager.rewardSessionInProgress) return
        manager.mutableState.update {
            it.copy(ready = false, loading = false, playing = true, message = null)
        }
    }
}
