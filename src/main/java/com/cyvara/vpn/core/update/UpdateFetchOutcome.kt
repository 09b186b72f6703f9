/*
 * Names the five ways an update fetch can end; only Ready carries an envelope and tag, while
 * Throttled keeps the raw retry hints.
 */
package com.cyvara.vpn.core.update

sealed class UpdateFetchOutcome {
    data class Ready(val envelope: String, val etag: String?) : UpdateFetchOutcome()
    data object Unchanged : UpdateFetchOutcome()
    data object NoRelease : UpdateFetchOutcome()
    data object Failed : UpdateFetchOutcome()
    data class Throttled(
        val retryAfterHeader: String?,
        val rateLimitReset: String?,
    ) : UpdateFetchOutcome()
}
