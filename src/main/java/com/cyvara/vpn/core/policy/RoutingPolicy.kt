/*
 * Holds domain and CIDR lists, DNS servers and the DNS target for unknown hosts. The CIDR helpers
 * trim entries and drop blank ones, and a mode extension decides whether unknown hosts use proxy
 * DNS.
 */
package com.cyvara.vpn.core.policy

import com.cyvara.vpn.core.mode.ProductMode

data class RoutingPolicy(
    val version: Int = 1,
    val issuedAt: String? = null,
    val dns: PolicyDns = PolicyDns(),
    val proxyDomains: List<String> = emptyList(),
    val directDomains: List<String> = emptyList(),
    val directCidrs: List<String> = emptyList(),
    val proxyCidrs: List<String> = emptyList(),
    val unknownHostDns: DnsTarget = DnsTarget.PROXY,
    val signature: String? = null,
) {
    fun resolvedDirectCidrs(): List<String> = directCidrs
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .ifEmpty { DEFAULT_DIRECT_CIDRS }

    /**
     * Unlike the direct list, an empty result stays empty with no fallback.
     */
    fun resolvedProxyCidrs(): List<String> = proxyCidrs
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    companion object {
        val DEFAULT_DIRECT_CIDRS = listOf(
            "",
            "",
            "",
            "",
            "",
        )
    }
}

fun ProductMode.unknownHostUsesProxyDns(policy: RoutingPolicy?): Boolean = when (this) {
    ProductMode.GLOBAL -> true
    // A null policy counts as PROXY, so SMART with no policy returns true, as GLOBAL always does.
    ProductMode.SMART -> (policy?.unknownHostDns ?: DnsTarget.PROXY) == DnsTarget.PROXY
}
