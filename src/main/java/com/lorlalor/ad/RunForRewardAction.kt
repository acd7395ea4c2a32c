/*
 * Runs the block only if no newer reward generation has started and the failure policy has not
 * unlocked the session.
 */
package com.lorlalor.ad

internal class RunForRewardAction(private val generation: Long, private val manager: AdManager, private val block: () -> Unit) : () -> Unit {
    override fun invoke() {
        if (generation == manager.rewardGeneration && !manager.failurePolicy.sessionUnlocked) block()
    }
}
