package com.lorlalor.data.ad

/**
 * A reward callback saved before it is reported, so it can be verified again after a crash.
 */
data class PendingRewardTransaction(
    val transId: String,
    val deviceId: String,
    val placementId: String,
    val createdAtMillis: Long,
    val provider: String = "hj",
)
