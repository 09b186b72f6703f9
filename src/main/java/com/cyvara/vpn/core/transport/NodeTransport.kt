package com.cyvara.vpn.core.transport

/** One node's obfuscated transport. */
data class NodeTransport(
    val kind: TransportKind,
    val port: Int,
    val serverName: String,
    val generation: Int?,
    // REALITY
    val publicKey: String? = null,
    val shortId: String? = null,
    val flow: String? = null,
    // Hysteria2
    val obfsPassword: String? = null,
    // The node-side cert SPKI pin. The forwarder config pins this
    // instead of insecure:true.
    val certSha256: String? = null,
    // Hysteria2 bandwidth hints.
    val upMbps: Int? = null,
    val downMbps: Int? = null,
    // The inner WireGuard endpoint the forwarder bridges to.
    val inner: TransportInner = TransportInner("127.0.0.1:51820", 1280),
)
