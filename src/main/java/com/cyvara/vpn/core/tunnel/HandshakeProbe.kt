/*
 * Judges WireGuard handshake timestamps. Any positive epoch counts as observed. A fresh one must
 * also be at most 120 s ahead of now and at most 180 s old. coalesce prefers a fresh probed value
 * over the cached one. await polls the supplied clock and reader until a handshake appears or the
 * timeout passes.
 */
package com.cyvara.vpn.core.tunnel

object HandshakeProbe {
    const val REJECT_AFTER_MS = 180_000L
    const val FUTURE_SKEW_MS = 120_000L
    const val DEFAULT_TIMEOUT_MS = 12_000L
    const val DEFAULT_INTERVAL_MS = 250L

    fun observed(latestHandshakeEpochMillis: Long): Boolean =
        latestHandshakeEpochMillis > 0L

    fun fresh(latestHandshakeEpochMillis: Long, nowEpochMillis: Long): Boolean {
        if (!observed(latestHandshakeEpochMillis)) return false
        val age = nowEpochMillis - latestHandshakeEpochMillis
        return age in (-FUTURE_SKEW_MS..REJECT_AFTER_MS)
    }

    fun coalesce(
        cachedMillis: Long,
        probedMillis: Long?,
        nowMillis: Long,
    ): Long =
        when {
            // With no probe, the cached value is used only while still fresh; e.g. cached = now -
            // 200_000 gives 0.
            probedMillis == null -> if (fresh(cachedMillis, nowMillis)) cachedMillis else 0L
            fresh(probedMillis, nowMillis) -> probedMillis
            else -> 0L
        }

    suspend fun await(
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
        intervalMs: Long = DEFAULT_INTERVAL_MS,
        nowMs: () -> Long,
        delayMs: suspend (Long) -> Unit,
        latestHandshakeEpochMillis: () -> Long,
    ): Boolean {
        val deadline = nowMs() + timeoutMs
        while (true) {
            if (observed(latestHandshakeEpochMillis())) return true
            // The deadline is checked after the read, so a handshake seen at the deadline still
            // returns true.
            if (nowMs() >= deadline) return false
            delayMs(intervalMs)
        }
    }
}
