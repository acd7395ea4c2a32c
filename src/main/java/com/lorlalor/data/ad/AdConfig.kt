package com.lorlalor.data.ad

/**
 * The ad part of the remote config, as AdManager reads it. The defaults leave ads off.
 */
data class AdConfig(
    val enabled: Boolean = false,
    val dailyRequiredCount: Int = 0,
    val appId: String = "",
    val rewardUnitId: String = "",
    val buttonText: String = "观看广告",
    val description: String = "",
) {
    /**
     * A blank id or a count of zero or less turns ads off even when enabled.
     */
    val isUsable: Boolean
        get() = enabled && dailyRequiredCount > 0 && appId.isNotBlank() && rewardUnitId.isNotBlank()
}
