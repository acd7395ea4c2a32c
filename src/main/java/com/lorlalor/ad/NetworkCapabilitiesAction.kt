/*
 * Reports internet availability from new capabilities to the manager, but only for the currently
 * observed network, so updates from other networks are ignored.
 */
package com.lorlalor.ad

import android.net.Network
import android.net.NetworkCapabilities

internal class NetworkCapabilitiesAction(private val manager: AdManager, private val network: Network, private val capabilities: NetworkCapabilities) : () -> Unit {
    override fun invoke() { if (manager.observedNetwork == network) manager.onNetworkAvailabilityChanged(with(manager) { capabilities.isInternetAvailable() }) }
}
