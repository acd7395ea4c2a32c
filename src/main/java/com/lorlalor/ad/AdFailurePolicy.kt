/*
 * Counts consecutive rewarded-ad failures per attempt id, so callbacks for a stale or
 * already-settled attempt change nothing. beginAttempt issues the id that recordFailure and
 * completePlayback must match, and either of them then clears it.
 */
package com.lorlalor.ad

class AdFailurePolicy {
    var consecutiveFailures: Int = 0
        private set
    var sessionUnlocked: Boolean = false
        private set
    private var nextAttemptId = 0L
    private var activeAttemptId: Long? = null

    fun beginAttempt(): Long = (nextAttemptId + 1).also {
        nextAttemptId = it
        activeAttemptId = it
    }

    fun recordFailure(attemptId: Long, online: Boolean, initialized: Boolean): Boolean {
        if (activeAttemptId != attemptId || sessionUnlocked) return sessionUnlocked
        activeAttemptId = null
        // Failures while offline or before initialization clear the attempt but are not counted.
        if (online && initialized) {
            consecutiveFailures += 1
            // With a limit of 3, the fourth counted failure unlocks the session, and nothing here
            // clears that flag again.
            if (consecutiveFailures > MAX_CONSECUTIVE_FAILURES) sessionUnlocked = true
        }
        return sessionUnlocked
    }

    fun completePlayback(attemptId: Long) {
        if (activeAttemptId != attemptId) return
        activeAttemptId = null
        resetFailures()
    }

    fun cancelAttempt() {
        activeAttemptId = null
    }

    fun resetFailures() {
        consecutiveFailures = 0
    }

    private companion object {
        const val MAX_CONSECUTIVE_FAILURES = 3
    }
}
