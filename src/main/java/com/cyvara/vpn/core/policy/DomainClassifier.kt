/*
 * Classifies a host as proxy or direct traffic and picks its DNS resolvers from a RoutingPolicy.
 * Hosts are trimmed and lowercased first. Literal IPs are judged only by LAN or loopback range,
 * and names are checked against proxyDomains, then directDomains, then the policy's unknown-host
 * default. classify then maps the class to a DNS target and a resolver list.
 */
package com.cyvara.vpn.core.policy

import java.util.Locale

/**
 * Pure, deterministic domain classification. Matching semantics:
 * - A plain `example.com` matches the apex AND every subdomain.
 * - `*.lan` matches subdomains but NOT the apex `lan`.
 */
object DomainClassifier {
    /** Classification plus the DNS resolvers to use for the host. */
    fun classify(host: String, policy: RoutingPolicy): DomainDecision {
        val normalized = normalizeHost(host)
        val classification = classificationOf(normalized, policy)
        val target = when (classification) {
            DomainClass.PROXY, DomainClass.DEFAULT_PROXY -> DnsTarget.PROXY
            DomainClass.DIRECT, DomainClass.LAN_DIRECT -> DnsTarget.DIRECT
        }
        val resolvers = when (target) {
            // Proxy resolvers fall back to global, then connect, whenever the earlier list is
            // empty; direct has no fallback and may yield an empty list.
            DnsTarget.PROXY -> policy.dns.proxy.ifEmpty { policy.dns.global }.ifEmpty { policy.dns.connect }
            DnsTarget.DIRECT -> policy.dns.direct
        }
        return DomainDecision(normalized, classification, target, resolvers)
    }

    fun classificationOf(host: String, policy: RoutingPolicy): DomainClass {
        val normalized = normalizeHost(host)
        // A blank host is DEFAULT_PROXY even when the policy sends unknown hosts DIRECT.
        if (normalized.isEmpty()) return DomainClass.DEFAULT_PROXY

        // Domain lists are never consulted for literal IPs, so a public IP always takes the
        // unknown-host default.
        if (LanAddresses.isLiteralIp(normalized)) {
            return if (LanAddresses.isLanOrLoopback(normalized)) DomainClass.LAN_DIRECT
            else defaultForUnknown(policy)
        }

        // Proxy is checked first, so a host listed in both proxyDomains and directDomains
        // classifies as PROXY.
        if (matchesAny(normalized, policy.proxyDomains)) return DomainClass.PROXY
        if (matchesAny(normalized, policy.directDomains)) return DomainClass.DIRECT
        return defaultForUnknown(policy)
    }

    fun matches(host: String, pattern: String): Boolean {
        val normalizedHost = normalizeHost(host)
        val normalizedPattern = normalizeHost(pattern)
        if (normalizedHost.isEmpty() || normalizedPattern.isEmpty()) return false

        if (normalizedPattern.startsWith("*.")) {
            val base = normalizedPattern.drop(2)
            if (base.isEmpty()) return false
            // `*.lan` deliberately does NOT match `lan` itself.
            return normalizedHost != base && normalizedHost.endsWith(".$base")
        }
        // The dot prefix keeps "notexample.com" from matching "example.com", while "a.example.com"
        // and "example.com" both match.
        return normalizedHost == normalizedPattern || normalizedHost.endsWith(".$normalizedPattern")
    }

    internal fun matchesAny(host: String, patterns: List<String>): Boolean =
        patterns.any { matches(host, it) }

    private fun defaultForUnknown(policy: RoutingPolicy): DomainClass =
        if (policy.unknownHostDns == DnsTarget.DIRECT) DomainClass.DIRECT
        else DomainClass.DEFAULT_PROXY

    /** Trim whitespace and case-fold. */
    fun normalizeHost(raw: String): String {
        return raw.trim().lowercase(Locale.ROOT)
    }
}
