package com.cyvara.vpn.core.policy

data class CachedRoutingPolicy(
    val policy: RoutingPolicy,
    val fetchedAtEpochMs: Long,
    val fromCache: Boolean,
    val verified: Boolean,
    val source: PolicySource,
    /** Payload that was (or should be) verified, e.g. for diagnostics. */
    val canonicalPayload: String? = null,
    /** 该策略对应的完整原始 JSON (包含 signature 字段, 而非剥离后的 canonicalPayload)。 */
    val rawJson: String? = null,
) {
    /** 本地缓存在 24 小时内是"新鲜"的。 */
    fun isStale(): Boolean {
        return System.currentTimeMillis() - fetchedAtEpochMs > STALE_AFTER_MS
    }

    companion object {
        const val STALE_AFTER_MS: Long = 24 * 60 * 60 * 1000L
    }
}
