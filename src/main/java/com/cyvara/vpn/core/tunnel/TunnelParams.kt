package com.cyvara.vpn.core.tunnel

import com.cyvara.vpn.core.mode.DnsMode
import com.cyvara.vpn.core.mode.ProductMode

/** Everything the tunnel engine needs to bring the data plane up. */
data class TunnelParams(
    val sessionId: String,
    val nodeId: String,
    /** Client private key. */
    val clientPrivateKey: String? = null,
    val clientPublicKey: String? = null,
    /** Client tunnel interface address, for example `10.7.0.2/32`. */
    val interfaceAddress: String? = null,
    val serverPublicKey: String? = null,
    val endpoint: String? = null,
    val allowedIps: List<String> = emptyList(),
    val dns: List<String> = emptyList(),
    val mtu: Int? = null,
    val persistentKeepalive: Int? = null,
    /** Fallback address used when [interfaceAddress] is absent or blank. */
    val assignedAddress: String? = null,
    // Smart-routing fields.
    val productMode: ProductMode = ProductMode.GLOBAL,
    val excludedCidrs: List<String> = emptyList(),
    val dnsMode: DnsMode = DnsMode.TUNNEL_EXCLUSIVE,
    val routingNotes: List<String> = emptyList(),
    /** Package names excluded from the VPN. */
    val excludedApplications: List<String> = emptyList(),
) {
    /**
     * Interface CIDR taken from [interfaceAddress] or [assignedAddress], falling
     * back to [DEFAULT_ADDRESS].
     */
    fun resolvedAddress(): String =
        listOfNotNull(interfaceAddress, assignedAddress)
            .firstOrNull { it.isNotBlank() }
            ?.split(',', ' ', '\n', '\t')
            ?.map { it.trim() }
            ?.firstOrNull { it.isNotEmpty() }
            ?.let(::normalizeCidr)
            ?: DEFAULT_ADDRESS

    /** True when the private key, server public key and endpoint are all present. */
    fun canStartWireGuard(): Boolean =
        !clientPrivateKey.isNullOrBlank() &&
            !serverPublicKey.isNullOrBlank() &&
            !endpoint.isNullOrBlank()

    /**
     * Any colon counts as IPv6. Every list entry and both address fields are scanned, so an IPv6
     * entry after the first comma-separated address still counts.
     */
    fun usesIpv6(): Boolean {
        // Unlike resolvedAddress(), assignedAddress is checked even when interfaceAddress is set.
        val cidrs = (listOfNotNull(interfaceAddress, assignedAddress) + allowedIps + excludedCidrs)
        return cidrs.any { ':' in it }
    }

    companion object {
        const val DEFAULT_ADDRESS = "10.7.0.2/32"
        /**
         * The usual WireGuard listen port.
         */
        const val DEFAULT_PORT = 51820
        /**
         * 1280 is the IPv6 minimum MTU, so this default never drops below what IPv6 requires.
         */
        const val DEFAULT_MTU = 1280
        const val DEFAULT_KEEPALIVE = 25

        /**
         * The IPv4 and IPv6 default routes together send all traffic through the tunnel.
         */
        val DEFAULT_ALLOWED_IPS = listOf("0.0.0.0/0", "::/0")
        val DEFAULT_DNS = listOf("1.1.1.1")
    }
}
