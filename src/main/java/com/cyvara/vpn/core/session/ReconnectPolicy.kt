/*
 * Decides whether and when to reconnect: next turns the attempts made so far and a quota stop into
 * a RecoveryDecision, with exponential backoff capped at maxBackoffMs. shouldRetry applies the
 * same attempt bounds without computing a delay.
 */
package com.cyvara.vpn.core.session

import kotlin.math.pow

data class ReconnectPolicy(
    val maxAttempts: Int = DEFAULT_MAX_ATTEMPTS,
    val initialBackoffMs: Long = DEFAULT_INITIAL_BACKOFF_MS,
    val maxBackoffMs: Long = DEFAULT_MAX_BACKOFF_MS,
    val backoffMultiplier: Double = DEFAULT_MULTIPLIER,
) {
    fun shouldRetry(attempt: Int, quotaStop: Boolean): Boolean {
        if (quotaStop) return false
        return attempt in 1..maxAttempts
    }

    fun backoffMs(attempt: Int): Long {
        // With defaults, attempt 3 waits 1000 * 2^2 = 4000 ms, and attempt 7 would reach 64000 but
        // is capped to 30000.
        if (attempt <= 1) return initialBackoffMs.coerceAtLeast(0L)
        val exponential = initialBackoffMs * backoffMultiplier.pow((attempt - 1).toDouble())
        // Overflow to infinity or NaN falls back to the cap. The clamp below also turns negative
        // products into 0.
        if (exponential.isNaN() || exponential.isInfinite()) return maxBackoffMs
        return exponential.toLong().coerceIn(0L, maxBackoffMs)
    }

    fun next(attemptSoFar: Int, quotaStop: Boolean): RecoveryDecision {
        if (quotaStop) return RecoveryDecision.StopQuota
        val nextAttempt = attemptSoFar + 1
        // With defaults, attemptSoFar 4 retries as attempt 5 after 16000 ms, while attemptSoFar 5
        // stops. A non-positive maxAttempts always stops.
        if (nextAttempt > maxAttempts || maxAttempts <= 0) return RecoveryDecision.StopMaxAttempts
        return RecoveryDecision.Retry(nextAttempt, backoffMs(nextAttempt))
    }

    companion object {
        const val DEFAULT_MAX_ATTEMPTS = 5
        const val DEFAULT_INITIAL_BACKOFF_MS = 1_000L
        const val DEFAULT_MAX_BACKOFF_MS = 30_000L
        const val DEFAULT_MULTIPLIER = 2.0
    }
}
