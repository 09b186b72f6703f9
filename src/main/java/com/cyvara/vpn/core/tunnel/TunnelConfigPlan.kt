/*
 * Holds the computed tunnel configuration: the DNS choice, AllowedIPs with the routes derived from
 * them, exclude-route support, the fallback, the notes and the merged TunnelParams, plus a caption
 * built from the mode and the DNS servers.
 */
package com.cyvara.vpn.core.tunnel

import com.cyvara.vpn.core.mode.DnsMode
import com.cyvara.vpn.core.mode.ProductMode
import com.cyvara.vpn.core.mode.dnsModeCaption

/**
 * 本地 TUN 配置：DNS 决策 + builder 指令。
 */
data class TunnelConfigPlan(
    val productMode: ProductMode,
    val dnsMode: DnsMode,
    val dnsServers: List<String>,
    val allowedIps: List<String>,
    /** 由 [allowedIps] 转换而来，写入 builder 的 addRoute。 */
    val addedRoutes: List<InetRoute>,
    val excludedRoutes: List<InetRoute>,
    val supportsExcludeRoute: Boolean,
    val fallback: SmartRoutingFallback,
    val notes: List<String>,
    val tunnelParams: TunnelParams
) {
    val caption: String
        get() = when {
            // SMART mode passes false only when a note carries the direct-DNS hint for unknown
            // domains, which the factory writes when the classifier does not choose PROXY.
            productMode == ProductMode.SMART && notes.any { "未知走直连" in it } ->
                dnsModeCaption(productMode, dnsServers, false)
            productMode == ProductMode.SMART -> dnsModeCaption(productMode, dnsServers, true)
            else -> dnsModeCaption(productMode, dnsServers, true)
        }
}
