/*
 * Carries update and rewarded-ad settings, deriving whether a newer version exists and whether ads
 * can run.
 */
package com.lorlalor.data.remote

data class RemoteAppConfig(
    val remoteVersion: String,
    val updateText: String,
    val updateLink: String,
    val goPackageName: String,
    val adsEnabled: Boolean,
    val adRequiredCount: Int,
    val adButtonText: String,
    val adDescription: String,
    val adAppId: String,
    val rewardUnitId: String,
) {
    /**
     * Compared against the fixed local "1.01", so "1.1" counts as newer.
     */
    val hasUpdate: Boolean
        get() = compareVersions(remoteVersion, "1.01") > 0

    /**
     * A zero count or any blank id disables ads.
     */
    val adUsable: Boolean
        get() = adsEnabled && adRequiredCount > 0 && adAppId.isNotBlank() && rewardUnitId.isNotBlank()
}
