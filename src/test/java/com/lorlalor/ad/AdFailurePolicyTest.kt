/*
 * Checks which failures AdFailurePolicy counts. A failure counts only when it is recorded online,
 * with initialized true, and against the attempt most recently returned by beginAttempt.
 * completePlayback on that attempt resets the count to zero. The fourth counted failure in a row
 * makes recordFailure return true and sets sessionUnlocked.
 */
package com.lorlalor.ad

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AdFailurePolicyTest {
    @Test
    fun onlyCountedFailuresOfTheLatestAttemptUnlockTheSession() {
        val policy = AdFailurePolicy()
        val offline = policy.beginAttempt()
        assertFalse(policy.recordFailure(offline, online = false, initialized = true))
        assertFalse(policy.recordFailure(policy.beginAttempt(), online = true, initialized = false))
        assertEquals(0, policy.consecutiveFailures)

        repeat(2) { policy.recordFailure(policy.beginAttempt(), online = true, initialized = true) }
        // An attempt that already ended or was replaced counts no more.
        policy.recordFailure(offline, online = true, initialized = true)
        // replaced is superseded by latest before its failure arrives, so the count stays at the
        // two from the loop above.
        val replaced = policy.beginAttempt()
        val latest = policy.beginAttempt()
        policy.recordFailure(replaced, online = true, initialized = true)
        assertEquals(2, policy.consecutiveFailures)
        policy.completePlayback(latest)
        assertEquals(0, policy.consecutiveFailures)

        repeat(3) { assertFalse(policy.recordFailure(policy.beginAttempt(), online = true, initialized = true)) }
        assertTrue(policy.recordFailure(policy.beginAttempt(), online = true, initialized = true))
        assertTrue(policy.sessionUnlocked)
    }
}
