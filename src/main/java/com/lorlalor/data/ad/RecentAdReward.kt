package com.lorlalor.data.ad

/**
 * One rewarded-ad callback, with the time it arrived.
 */
data class RecentAdReward(
    val transId: String,
    val placementId: String,
    val rewardName: String,
    val rewardAmount: Int,
    val purpose: String,
    val callbackAtMs: Long,
)
