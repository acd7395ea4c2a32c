/*
 * Marks the newly available network as the one that later capability and loss callbacks are
 * checked against.
 */
package com.lorlalor.ad

import android.net.Network

internal class NetworkAvailableAction(private val manager: AdManager, private val network: Network) : () -> Unit {
    override fun invoke() { manager.observedNetwork = network }
}
