/*
 * Checks that TunnelConfigFactory.build lets the product mode choose the DNS mode, DNS servers,
 * allowed IPs and caption from the same TunnelParams and RoutingPolicy.
 */
package com.cyvara.vpn.core.tunnel

import com.cyvara.vpn.core.mode.DnsMode
import com.cyvara.vpn.core.mode.ProductMode
import com.cyvara.vpn.core.policy.PolicyDns
import com.cyvara.vpn.core.policy.RoutingPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TunnelConfigFactoryTest {
    private val params = TunnelParams(sessionId = "s", nodeId = "n", dns = listOf("10.0.0.1"))
    private val policy = RoutingPolicy(
        dns = PolicyDns(global = listOf("10.0.0.53"), proxy = listOf("10.0.0.54")),
        directCidrs = listOf("192.168.0.0/16"),
    )

    @Test
    fun productModeDecidesRoutesDnsAndCaption() {
        val global = TunnelConfigFactory.build(params, ProductMode.GLOBAL, policy, apiLevel = 34)
        assertEquals(DnsMode.TUNNEL_EXCLUSIVE, global.tunnelParams.dnsMode)
        assertEquals(listOf("10.0.0.53"), global.dnsServers)
        // GLOBAL sends everything through the tunnel, so the IPv4 default route is among its
        // allowed IPs.
        assertTrue("0.0.0.0/0" in global.allowedIps)
        assertTrue(global.caption.startsWith("全局代理"))

        val smart = TunnelConfigFactory.build(params, ProductMode.SMART, policy, apiLevel = 34)
        assertEquals(ProductMode.SMART, smart.tunnelParams.productMode)
        assertEquals(DnsMode.SPLIT, smart.tunnelParams.dnsMode)
        assertEquals(listOf("10.0.0.54"), smart.tunnelParams.dns)
        assertFalse("0.0.0.0/0" in smart.allowedIps)
        assertTrue(smart.tunnelParams.routingNotes.isNotEmpty())
        assertTrue(smart.caption.startsWith("智能分流"))

        // A policy without direct ranges still sends all IPv4 through the tunnel, without a /0.
        val noDirect = TunnelConfigFactory.build(params, ProductMode.SMART, RoutingPolicy(), apiLevel = 34)
        assertFalse(noDirect.allowedIps.any(SmartAllowedIps::isDefaultRoute))
        // Two addresses from distant parts of the IPv4 space must each fall inside one of the
        // allowed ranges.
        assertTrue(listOf("8.8.8.8", "200.1.1.1").all { SmartAllowedIps.routesCover(noDirect.allowedIps, it) })
    }
}
