/*
 * Test builder that records every TUN builder call twice. It goes once into calls as a
 * VpnBuilderCall with the method name and string arguments, in call order. It also goes into a
 * per-kind list or field. Each method returns this so calls chain. The public views are read-only
 * List types over the live lists, so they show later calls too.
 */
package com.cyvara.vpn.core.tunnel

/** 记录 TUN 构建调用及其顺序 */
class RecordingVpnServiceBuilder : VpnServiceBuilder {
    private val callList = mutableListOf<VpnBuilderCall>()
    val calls: List<VpnBuilderCall> get() = callList

    private val addressList = mutableListOf<InetRoute>()
    val addresses: List<InetRoute> get() = addressList
    private val routeList = mutableListOf<InetRoute>()
    val routes: List<InetRoute> get() = routeList
    private val excludedRouteList = mutableListOf<InetRoute>()
    val excludedRoutes: List<InetRoute> get() = excludedRouteList
    private val dnsServerList = mutableListOf<String>()
    val dnsServers: List<String> get() = dnsServerList
    /**
     * Null until setMtu is called; a later call overwrites it, while calls keeps both.
     */
    var mtu: Int? = null
        private set
    var session: String? = null
        private set
    var blocking: Boolean? = null
        private set

    override fun addAddress(address: String, prefixLength: Int): VpnServiceBuilder {
        addressList.add(InetRoute(address, prefixLength))
        callList.add(VpnBuilderCall("addAddress", listOf(address, prefixLength.toString())))
        return this
    }

    override fun addRoute(address: String, prefixLength: Int): VpnServiceBuilder {
        routeList.add(InetRoute(address, prefixLength))
        callList.add(VpnBuilderCall("addRoute", listOf(address, prefixLength.toString())))
        return this
    }

    /**
     * Excluded routes go to their own list, never into routes.
     */
    override fun excludeRoute(address: String, prefixLength: Int): VpnServiceBuilder {
        excludedRouteList.add(InetRoute(address, prefixLength))
        callList.add(VpnBuilderCall("excludeRoute", listOf(address, prefixLength.toString())))
        return this
    }

    override fun addDnsServer(address: String): VpnServiceBuilder {
        // Duplicates are kept, and DNS servers appear in call order.
        dnsServerList.add(address)
        callList.add(VpnBuilderCall("addDnsServer", listOf(address)))
        return this
    }

    override fun setMtu(mtu: Int): VpnServiceBuilder {
        this.mtu = mtu
        callList.add(VpnBuilderCall("setMtu", listOf(mtu.toString())))
        return this
    }

    override fun setSession(name: String): VpnServiceBuilder {
        session = name
        callList.add(VpnBuilderCall("setSession", listOf(name)))
        return this
    }

    override fun setBlocking(blocking: Boolean): VpnServiceBuilder {
        this.blocking = blocking
        // Stored as text, so setBlocking(false) records ["false"].
        callList.add(VpnBuilderCall("setBlocking", listOf(blocking.toString())))
        return this
    }
}
