/*
 * Bundles classify's normalized host, class, DNS target and chosen resolvers.
 */
package com.cyvara.vpn.core.policy

data class DomainDecision(
    val host: String,
    val classification: DomainClass,
    val dnsTarget: DnsTarget,
    val resolvers: List<String>,
)
