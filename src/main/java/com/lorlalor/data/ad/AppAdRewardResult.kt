package com.lorlalor.data.ad

/**
 * The reward server's answer for one transaction; a status other than granted or rejected is
 * still pending.
 */
data class AppAdRewardResult(
    val transId: String,
    val purpose: String,
    val status: String,
) {
    val isGranted: Boolean
        get() = status == "granted"

    val isRejected: Boolean
        get() = status == "rejected"
}
