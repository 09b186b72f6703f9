/*
 * Declares chainable VPN interface settings; each method returns a VpnServiceBuilder, so calls can
 * be strung together.
 */
package com.cyvara.vpn.core.tunnel

interface VpnServiceBuilder {
    fun setSession(name: String): VpnServiceBuilder
    fun addAddress(address: String, prefixLength: Int): VpnServiceBuilder
    fun addRoute(address: String, prefixLength: Int): VpnServiceBuilder
    fun excludeRoute(address: String, prefixLength: Int): VpnServiceBuilder
    fun addDnsServer(address: String): VpnServiceBuilder
    fun setMtu(mtu: Int): VpnServiceBuilder
    fun setBlocking(blocking: Boolean): VpnServiceBuilder
}
