/*
 * Holds the state of an ad-based unlock as raw flags and counters. Its getters work out from these
 * whether the unlock dialog shows, how much progress has been made and whether another ad may
 * start.
 */
package com.lorlalor.ad

data class AdUiState(
    val configLoaded: Boolean = false,
    val configUsable: Boolean = false,
    val requiredCount: Int = 0,
    val watchedCount: Int = 0,
    val unlocked: Boolean = false,
    val justCompleted: Boolean = false,
    val sessionUnlocked: Boolean = false,
    val networkAvailable: Boolean = true,
    val sdkReady: Boolean = false,
    val initializing: Boolean = false,
    val ready: Boolean = false,
    val loading: Boolean = false,
    val playing: Boolean = false,
    val verifying: Boolean = false,
    val buttonText: String = "观看广告",
    val description: String = "",
    val message: String? = null,
) {
    /**
     * Stays visible while locked, and also right after unlocking while justCompleted is set,
     * unless the session is already unlocked.
     */
    val showUnlockDialog: Boolean
        get() = configLoaded &&
            configUsable &&
            !sessionUnlocked &&
            (!unlocked || justCompleted)

    val remainingCount: Int
        get() = (requiredCount - watchedCount).coerceAtLeast(0)

    /**
     * Clamped so that watching more ads than required shows as full: required 3 and watched 5
     * gives 1f. A requirement of zero returns 0f instead of dividing by zero.
     */
    val progressFraction: Float
        get() = if (requiredCount > 0) {
            (watchedCount.toFloat() / requiredCount.toFloat()).coerceIn(0f, 1f)
        } else {
            0f
        }

    val isBusy: Boolean
        get() = initializing || loading || playing || verifying

    val canWatchAd: Boolean
        get() = showUnlockDialog && !unlocked && !isBusy
}
