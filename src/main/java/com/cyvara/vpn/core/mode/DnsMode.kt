/*
 * Names the tunnel's DNS modes and builds the routing caption's DNS line from the product mode,
 * the resolver list and the unknown-domain setting.
 */
package com.cyvara.vpn.core.mode

/** 隧道 DNS 方式：全局模式仅用隧道解析器；智能模式按域名分流。 */
enum class DnsMode {
    TUNNEL_EXCLUSIVE,
    SPLIT,
}

/**
 * 路由说明中的 DNS 一行。[routingUnknownDnsViaVpn] 表示智能模式下未匹配的域名是否经隧道 DNS 解析。
 */
fun dnsModeCaption(mode: ProductMode, dns: List<String>, routingUnknownDnsViaVpn: Boolean): String {
    // An empty resolver list shows as a dash.
    val servers = dns.joinToString(", ").ifEmpty { "—" }
    return when (mode) {
        ProductMode.GLOBAL -> "全局代理 · DNS 仅经隧道（$servers）"
        ProductMode.SMART ->
            if (routingUnknownDnsViaVpn) "智能分流 · 未知域名经隧道 DNS（$servers）"
            else "智能分流 · 未知域名走直连 DNS"
    }
}
