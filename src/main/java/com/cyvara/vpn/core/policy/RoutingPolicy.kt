package com.cyvara.vpn.core.policy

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
