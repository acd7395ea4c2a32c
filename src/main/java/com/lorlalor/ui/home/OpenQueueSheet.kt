/*
 * Zero-argument callback that passes true to setShowQueueSheet for the queue sheet state it holds.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.MutableState

internal class OpenQueueSheet(
    private val showQueueSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowQueueSheet(showQueueSheet, true)
    }
}
