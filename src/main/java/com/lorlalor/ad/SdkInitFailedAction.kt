/*
 * Handles an SDK init failure only for the current init generation while still initializing, so
 * results from superseded attempts are dropped.
 */
package com.lorlalor.ad

internal class SdkInitFailedAction(private val generation: Long, private val manager: AdManager) : () -> Unit {
    override fun invoke() {
        if (generation == manager.sdkInitGeneration && manager.sdkInitializing) {
            manager.handleInitFailure()
        }
    }
}
