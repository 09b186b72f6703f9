package com.cyvara.vpn.core.tunnel

data class InetRoute(
    val address: String,
    val prefixLength: Int,
) {
    val cidr: String
        get() = "$address/$prefixLength"

    fun isDefaultCatchAll(): Boolean = isDefaultCatchAllRoute(address, prefixLength)
}
