@file:JvmName("TunnelConfigFactoryKt")

package com.cyvara.vpn.core.tunnel

import com.cyvara.vpn.core.mode.ProductMode
import com.cyvara.vpn.core.policy.RoutingPolicy

/**
 * API 33+ 才支持 TUN 侧 [VpnService.Builder.excludeRoute]。
 * 低版本智能模式改用 AllowedIPs 排除直连网段。
 */
const val EXCLUDE_ROUTE_MIN_API = 33

/** 统一解析隧道 DNS；绝不返回运营商下发的 DNS。 */
fun resolveTunnelDns(
    mode: ProductMode,
    policy: RoutingPolicy?,
    connectDns: List<String>
): List<String> {
    // Entries are trimmed and blanks dropped, so a list of only blanks counts as empty and falls
    // through to the next source.
    val fromConnect = connectDns.map { it.trim() }.filter { it.isNotEmpty() }
    val global = policy?.dns?.global.orEmpty().map { it.trim() }.filter { it.isNotEmpty() }
    val connectPolicy = policy?.dns?.connect.orEmpty().map { it.trim() }.filter { it.isNotEmpty() }
    val proxy = policy?.dns?.proxy.orEmpty().map { it.trim() }.filter { it.isNotEmpty() }

    // 全局模式依次取 dns.global、dns.connect、连接下发的 DNS；智能模式先取 dns.proxy
    val primary = when (mode) {
        ProductMode.GLOBAL -> global.ifEmpty { connectPolicy }.ifEmpty { fromConnect }
        ProductMode.SMART -> proxy.ifEmpty { global }.ifEmpty { connectPolicy }.ifEmpty { fromConnect }
    }
    // DEFAULT_DNS is the last resort. If it is also empty, check throws IllegalStateException
    // rather than returning an empty list.
    val resolved = primary.ifEmpty { TunnelParams.DEFAULT_DNS }
    check(resolved.isNotEmpty()) {
        "DNS 列表不能为空（会回落到运营商 DNS，存在泄漏风险）"
    }
    return resolved
}

fun fullTunnelAllowedIps(params: TunnelParams): List<String> =
    listOf("0.0.0.0/0", "::/0")

internal fun String.toInetRoute(): InetRoute {
    val (address, prefix) = parseCidr(this)
    return InetRoute(address, prefix)
}
