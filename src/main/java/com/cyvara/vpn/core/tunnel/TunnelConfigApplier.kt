/*
 * Copies a TunnelConfigPlan onto a VpnServiceBuilder in a fixed order (tunnel address, added
 * routes, excluded routes, DNS servers, MTU, session label) and returns that same builder.
 */
package com.cyvara.vpn.core.tunnel

/**
 * 将 [TunnelConfigPlan] 写入系统 VPN builder。
 */
object TunnelConfigApplier {

    fun apply(plan: TunnelConfigPlan, builder: VpnServiceBuilder): VpnServiceBuilder {
        // parseCidr splits the resolved address into an address and a prefix length, which are
        // read as first and second.
        val address = parseCidr(plan.tunnelParams.resolvedAddress())
        builder.addAddress(address.first, address.second)

        plan.addedRoutes.forEach { route ->
            builder.addRoute(route.address, route.prefixLength)
        }

        plan.excludedRoutes.forEach { route ->
            builder.excludeRoute(route.address, route.prefixLength)
        }

        plan.dnsServers.forEach { dns ->
            builder.addDnsServer(dns)
        }

        builder.setMtu(plan.tunnelParams.mtu ?: TunnelParams.DEFAULT_MTU)
        // The session label is "cyvara-" plus the mode's persistKey.
        builder.setSession("cyvara-${plan.productMode.persistKey}")
        return builder
    }
}
