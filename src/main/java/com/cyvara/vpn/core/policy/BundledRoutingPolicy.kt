package com.cyvara.vpn.core.policy

/**
 * Routing policy built into the app, used as a fallback when no server policy is available.
 */
object BundledRoutingPolicy {
    const val ISSUED_AT: String = ""

    /** Bundled policy JSON (no signature). */
    const val JSON: String = """
        {
          "version": 1,
          "issued_at": "2026-09-16T00:00:00Z",
          "dns": {
            "global": ["1.1.1.1", "1.0.0.1"],
            "proxy": ["1.1.1.1"],
            "direct": ["8.8.8.8"]
          },
          "proxy_domains": ["example.com"],
          "direct_domains": ["intranet.local", "*.lan"],
          "direct_cidrs": [
            "10.0.0.0/8",
            "172.16.0.0/12",
            "192.168.0.0/16",
            "127.0.0.0/8",
            "169.254.0.0/16"
          ],
          "proxy_cidrs": [],
          "unknown_host_dns": "proxy"
        }
    """

    /** Parsed once from [JSON]. */
    val policy: RoutingPolicy by lazy {
        RoutingPolicyParser.parse(JSON)
    }

    /** Pure (no Android deps). */
    fun cached(nowEpochMs: Long = 0L): CachedRoutingPolicy = CachedRoutingPolicy(
        policy = policy,
        fetchedAtEpochMs = nowEpochMs,
        fromCache = false,
        verified = false,
        source = PolicySource.BUNDLED,
        canonicalPayload = null,
        rawJson = JSON.trimIndent(),
    )
}
