/*
 * When the observed network is lost, clears it and reports no connectivity; a loss of any other
 * network changes nothing.
 */
package com.lorlalor.ad

import android.net.Network

internal class NetworkLostAction(private val manager: AdManager, private val network: Network) : () -> Unit {
    override fun invoke() {
        if (manager.observedNetwork == network) {
            manager.observedNetwork = null
            manager.onNetworkAvailabilityChanged(false)
        }
    }
}
