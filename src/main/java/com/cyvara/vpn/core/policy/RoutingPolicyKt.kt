package com.cyvara.vpn.core.policy

import com.cyvara.vpn.core.mode.ProductMode

fun ProductMode.unknownHostUsesProxyDns(policy: RoutingPolicy?): Boolean = when (this) {
    ProductMode.GLOBAL -> true
    ProductMode.SMART -> (policy?.unknownHostDns ?: DnsTarget.PROXY) == DnsTarget.PROXY
}
