package com.cyvara.vpn.core.api

/**
 * 429/503 retry policy: the backoff math and the replay whitelist live
 * together.
 */
object RateLimit {
    const val MAX_ATTEMPTS = 3
    const val DEFAULT_WAIT_MS = 2_000L
    const val MIN_WAIT_MS = 1_000L
    /** Upper bound for [waitMs] and for waits that may be auto-retried. */
    const val MAX_WAIT_MS = 30_000L

    /**
     * Upper bound for [cooldownMs], so an oversized Retry-After cannot
     * freeze the caller.
     */
    const val COOLDOWN_CAP_MS = 120_000L

    fun waitMs(retryAfterHeader: String?): Long {
        val seconds = retryAfterHeader?.trim()?.toLongOrNull()
            ?: return DEFAULT_WAIT_MS
        // For example, "5" gives 5000, "0" is raised to 1000, "90" is capped at 30000, and a date
        // or blank value gives 2000.
        return (seconds * 1000).coerceIn(MIN_WAIT_MS, MAX_WAIT_MS)
    }

    /**
     * Wait derived from Retry-After, else RateLimit-Reset (seconds):
     * [DEFAULT_WAIT_MS] when neither can be parsed, [MIN_WAIT_MS] for a
     * non-positive delta, otherwise capped at [COOLDOWN_CAP_MS].
     */
    fun cooldownMs(
        retryAfterHeader: String?,
        rateLimitReset: String? = null,
    ): Long {
        // Retry-After wins. RateLimit-Reset is used only when Retry-After is missing, not a
        // number, or over a day. For example, "200" gives the 120000 cap.
        val seconds = deltaSeconds(retryAfterHeader) ?: deltaSeconds(rateLimitReset)
            ?: return DEFAULT_WAIT_MS
        if (seconds <= 0) return MIN_WAIT_MS
        return (seconds * 1000).coerceIn(MIN_WAIT_MS, COOLDOWN_CAP_MS)
    }

    /**
     * Whether the wait may be replayed automatically: always when no delta
     * can be parsed or it is not positive, otherwise only up to
     * [MAX_WAIT_MS].
     */
    fun shouldAutoRetry(
        retryAfterHeader: String?,
        rateLimitReset: String? = null,
    ): Boolean {
        val seconds = deltaSeconds(retryAfterHeader) ?: deltaSeconds(rateLimitReset)
            ?: return true
        if (seconds <= 0) return true
        // For example, "45" gives false. Because of this check, the interceptor never sleeps
        // longer than MAX_WAIT_MS.
        return seconds * 1000 <= MAX_WAIT_MS
    }

    /** Only a 429 or a rate-limiter 503 is worth replaying at all. */
    fun shouldRetry(httpCode: Int, body: String?): Boolean = when (httpCode) {
        429 -> true
        // This matches the quoted JSON string, so a 503 with no body is never replayed.
        503 -> body?.contains("\"rate_limiter_unavailable\"") == true
        else -> false
    }

    /**
     * The replay whitelist: only GET requests, and never the session
     * connect, auth, order, refresh or transport-credentials endpoints.
     */
    fun mayAutoReplay(method: String, encodedPath: String): Boolean {
        val path = encodedPath.substringBefore('?')
        if (path.endsWith("/sessions/connect")) return false
        if (path.endsWith("/auth/login") || path.endsWith("/auth/register")) return false
        // This is a substring check, so any path containing "/orders" is excluded, including
        // subpaths.
        if (path.contains("/orders")) return false
        if (path.endsWith("/auth/refresh")) return false
        if (path.endsWith("/sessions/transport-credentials")) return false
        else return method.equals("GET", ignoreCase = true)
    }

    private fun deltaSeconds(header: String?): Long? {
        // For example, "86400" is accepted and "86401" becomes null.
        val value = header?.trim()?.toLongOrNull() ?: return null
        // Deltas beyond one day are treated as unparsable.
        return value.takeIf { it <= 86_400L }
    }
}
