package com.cyvara.vpn.core.session

/**
 * Pure decisions for managed-session recovery.
 *
 * Two layers of tolerance keep a transient failure from tearing the tunnel down:
 *  - a streak of [failureThreshold] consecutive failures is required;
 *  - and recovery never fires within [sessionGraceMs] of the last accepted
 *    heartbeat.
 */
data class HeartbeatPolicy(
    val failureThreshold: Int = DEFAULT_FAILURE_THRESHOLD,
    val retryDelayMs: Long = DEFAULT_RETRY_DELAY_MS,
    val sessionGraceMs: Long = DEFAULT_SESSION_GRACE_MS,
    val maxRetryDelayMs: Long = DEFAULT_MAX_RETRY_DELAY_MS,
) {
    /**
     * Recover only when the failure streak reaches the threshold AND the session
     * has been silent (no accepted heartbeat) for at least [sessionGraceMs].
     */
    fun shouldRecover(consecutiveFailures: Int, msSinceLastAccepted: Long = Long.MAX_VALUE): Boolean =
        failureThreshold > 0 && consecutiveFailures >= failureThreshold && msSinceLastAccepted >= sessionGraceMs

    /** backoff between whole-cycle recovery attempts */
    fun retryDelay(consecutiveFailures: Int): Long {
        // Zero, a negative count or a single failure gets the base delay.
        if (consecutiveFailures <= 1) return retryDelayMs
        // The shift stops at 4, so the delay grows at most sixteenfold however long the streak.
        val shift = (consecutiveFailures - 1).coerceAtMost(4)
        // With defaults, 2 failures give 4000 ms and 3 give 8000. 4 or more give 15000 instead of
        // 16000. A cap below retryDelayMs is ignored.
        return (retryDelayMs shl shift).coerceAtMost(maxOf(retryDelayMs, maxRetryDelayMs))
    }

    companion object {
        const val DEFAULT_FAILURE_THRESHOLD = 3
        const val DEFAULT_RETRY_DELAY_MS = 2_000L
        const val DEFAULT_SESSION_GRACE_MS = 60_000L
        const val DEFAULT_MAX_RETRY_DELAY_MS = 15_000L

        /** 404/409: server says the session is gone */
        fun isSessionEnded(httpCode: Int): Boolean = httpCode == 404 || httpCode == 409

        /** -1 stands for a request that got no HTTP response */
        fun isTransient(httpCode: Int): Boolean =
            httpCode == -1 || httpCode == 408 || httpCode == 429 || httpCode in 500..599
    }
}
