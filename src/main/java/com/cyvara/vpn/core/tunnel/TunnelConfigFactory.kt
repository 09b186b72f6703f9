/*
 * Turns connection parameters, a product mode and a routing policy into a TunnelConfigPlan. build
 * picks the tunnel DNS through resolveTunnelDns and starts from full-tunnel AllowedIPs. It then
 * sets the DNS mode, the fallback and the notes for each mode; in SMART mode, SmartAllowedIps
 * narrows AllowedIPs using the policy's direct and proxy CIDRs. The final AllowedIPs list goes
 * into the merged TunnelParams and, after toInetRoute, becomes the added routes. Excluded routes
 * stay empty in both modes.
 */
package com.cyvara.vpn.core.tunnel

import com.cyvara.vpn.core.mode.DnsMode
import com.cyvara.vpn.core.mode.ProductMode
import com.cyvara.vpn.core.policy.DnsTarget
import com.cyvara.vpn.core.policy.DomainClassifier
import com.cyvara.vpn.core.policy.RoutingPolicy
import java.io.IOException

object TunnelConfigFactory {

    @Throws(IOException::class)
    fun build(
        params: TunnelParams,
        mode: ProductMode,
        policy: RoutingPolicy,
        apiLevel: Int
    ): TunnelConfigPlan {
        // 隧道 DNS：遵守策略的 dns.global / dns.connect / dns.proxy。
        // 绝对不回落到运营商下发的 DNS（会导致 IP 泄漏）。
        val dns = resolveTunnelDns(mode, policy, params.dns)

        var includedAllowed = fullTunnelAllowedIps(params)
        val excluded = emptyList<InetRoute>()
        val notes = mutableListOf<String>()
        // True from API 33 onward; it only sets supportsExcludeRoute and adds a note, because
        // excluded stays empty either way.
        val useBuilderExcluded = apiLevel >= EXCLUDE_ROUTE_MIN_API

        val dnsMode: DnsMode
        val fallback: SmartRoutingFallback

        when (mode) {
            ProductMode.GLOBAL -> {
                dnsMode = DnsMode.TUNNEL_EXCLUSIVE
                fallback = SmartRoutingFallback.NONE
                notes.add("全局模式：AllowedIPs=${includedAllowed.joinToString()}，DNS 仅隧道解析器")
            }
            ProductMode.SMART -> {
                dnsMode = DnsMode.SPLIT
                val directCidrs = policy.resolvedDirectCidrs()
                val proxyCidrs = policy.resolvedProxyCidrs()
                includedAllowed = SmartAllowedIps.forTunnel(includedAllowed, directCidrs, proxyCidrs)

                val hasProxyRoutes = proxyCidrs.isNotEmpty() && proxyCidrs.none { SmartAllowedIps.isDefaultRoute(it) }
                fallback = if (hasProxyRoutes) {
                    SmartRoutingFallback.PROXY_CIDRS
                } else {
                    SmartRoutingFallback.NONE
                }

                // Classifies a placeholder domain to find out where the policy sends unknown
                // domains; only the note text depends on the result.
                val unknownDnsTarget = DomainClassifier.classify("unknown.example", policy).dnsTarget
                val unknownDnsHint = if (unknownDnsTarget == DnsTarget.PROXY) "未知走代理 DNS" else "未知走直连 DNS"
                if (hasProxyRoutes) {
                    notes.add("智能模式：AllowedIPs = proxy_cidrs（${includedAllowed.joinToString()}）")
                } else {
                    notes.add("智能模式：AllowedIPs 排除直连网段 ${directCidrs.joinToString()}")
                }
                notes.add("域名分类器：$unknownDnsHint。报文按 AllowedIPs 转发，不按单个域名改路由")
                if (!useBuilderExcluded) {
                    notes.add("API $apiLevel 无 excludeRoute；智能模式已改用 AllowedIPs")
                }
            }
        }

        // The merged params carry the final DNS, AllowedIPs and notes, and TunnelConfigApplier
        // later reads the address and MTU from them.
        val merged = params.copy(
            dns = dns,
            allowedIps = includedAllowed,
            excludedCidrs = excluded.map { it.cidr },
            productMode = mode,
            dnsMode = dnsMode,
            routingNotes = notes,
        )

        return TunnelConfigPlan(
            productMode = mode,
            dnsMode = dnsMode,
            dnsServers = dns,
            allowedIps = includedAllowed,
            addedRoutes = includedAllowed.map { it.toInetRoute() },
            excludedRoutes = excluded,
            supportsExcludeRoute = useBuilderExcluded,
            fallback = fallback,
            notes = notes,
            tunnelParams = merged
        )
    }
}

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
    // Entries are trimmed and blanks are dropped, so a source that holds only whitespace counts as
    // empty and falls through to the next source.
    val fromConnect = connectDns.map { it.trim() }.filter { it.isNotEmpty() }
    val global = policy?.dns?.global.orEmpty().map { it.trim() }.filter { it.isNotEmpty() }
    val connectPolicy = policy?.dns?.connect.orEmpty().map { it.trim() }.filter { it.isNotEmpty() }
    val proxy = policy?.dns?.proxy.orEmpty().map { it.trim() }.filter { it.isNotEmpty() }

    // 全局模式依次取 dns.global、dns.connect、连接下发的 DNS；智能模式先取 dns.proxy
    val primary = when (mode) {
        ProductMode.GLOBAL -> global.ifEmpty { connectPolicy }.ifEmpty { fromConnect }
        ProductMode.SMART -> proxy.ifEmpty { global }.ifEmpty { connectPolicy }.ifEmpty { fromConnect }
    }
    // If every source is empty, TunnelParams.DEFAULT_DNS is used, and check throws
    // IllegalStateException if that list is empty too.
    val resolved = primary.ifEmpty { TunnelParams.DEFAULT_DNS }
    check(resolved.isNotEmpty()) {
        "DNS 列表不能为空（会回落到运营商 DNS，存在泄漏风险）"
    }
    return resolved
}

/**
 * Ignores params and always returns both the IPv4 and the IPv6 default route.
 */
fun fullTunnelAllowedIps(params: TunnelParams): List<String> =
    listOf("0.0.0.0/0", "::/0")

internal fun String.toInetRoute(): InetRoute {
    val (address, prefix) = parseCidr(this)
    return InetRoute(address, prefix)
}
