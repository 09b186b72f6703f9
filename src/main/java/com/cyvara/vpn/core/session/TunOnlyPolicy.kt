package com.cyvara.vpn.core.session

/** Time-boxed tunnel-only boundary.
 *
 *  [autoDisconnectAfterMs] is the hard timeout, measured from entering
 *  tunnel-only. Non-positive means no automatic disconnect while tunnel-only. */
data class TunOnlyPolicy(
    val autoDisconnectAfterMs: Long = DEFAULT_AUTO_DISCONNECT_MS,
) {
    /**
     * A zero or negative timeout disables expiry entirely.
     */
    val enabled: Boolean get() = autoDisconnectAfterMs > 0

    /**
     * The boundary is inclusive. With the default 30_000, a start at 1_000 expires at now =
     * 31_000.
     */
    fun isExpired(startedAtMs: Long, nowMs: Long): Boolean =
        enabled && (nowMs - startedAtMs) >= autoDisconnectAfterMs

    companion object {
        const val DEFAULT_AUTO_DISCONNECT_MS: Long = 30_000
    }
}
