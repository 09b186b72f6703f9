package com.cyvara.vpn.core.transport

data class TransportInner(
    /** "host:port". */
    val endpoint: String,
    val mtu: Int,
)
