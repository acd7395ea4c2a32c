/*
 * Maps each emitted remote-config state into an AdConfig and hands it to AdManager.applyConfig,
 * copying the ad fields one to one.
 */
package com.lorlalor.ad

import com.lorlalor.data.ad.AdConfig
import com.lorlalor.data.remote.RemoteConfigUiState
import kotlinx.coroutines.flow.FlowCollector

internal class ConfigStateCollector(private val manager: AdManager) : FlowCollector<RemoteConfigUiState> {
    override suspend fun emit(value: RemoteConfigUiState) {
        // States that carry no config yet are skipped, so applyConfig is not called for them.
        val remote = value.config ?: return
        manager.applyConfig(
            AdConfig(
                enabled = remote.adsEnabled,
                dailyRequiredCount = remote.adRequiredCount,
                appId = remote.adAppId,
                rewardUnitId = remote.rewardUnitId,
                buttonText = remote.adButtonText,
                description = remote.adDescription
            )
        )
    }
}
