package com.cyvara.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

// Все поля опциональны: адрес, ключ и endpoint могут прийти под разными именами или во вложенном peer.
@Serializable
data class WireGuardConfigDto(
    @SerialName("interface_address") val interfaceAddress: String? = null,
    val address: String? = null,
    @SerialName("client_address") val clientAddress: String? = null,
    @SerialName("allocated_ip") val allocatedIp: String? = null,
    @SerialName("server_pubkey") val serverPubkey: String? = null,
    @SerialName("server_public_key") val serverPublicKey: String? = null,
    @SerialName("peer_public_key") val peerPublicKey: String? = null,
    @SerialName("wg_public_key") val wgPublicKey: String? = null,
    val endpoint: String? = null,
    @SerialName("wg_endpoint") val wgEndpoint: String? = null,
    @SerialName("agent_endpoint") val agentEndpoint: String? = null,
    @SerialName("peer_endpoint") val peerEndpoint: String? = null,
    val host: String? = null,
    val hostname: String? = null,
    // port может прийти как числом, так и строкой, поэтому хранится как JsonElement
    val port: JsonElement? = null,
    @SerialName("listen_port") val listenPort: JsonElement? = null,
    @Serializable(with = OptionalFlexibleStringListSerializer::class)
    val dns: List<String>? = null,
    @SerialName("allowed_ips")
    @Serializable(with = OptionalFlexibleStringListSerializer::class)
    val allowedIps: List<String>? = null,
    val mtu: Int? = null,
    @SerialName("persistent_keepalive") val persistentKeepalive: Int? = null,
    val peer: PeerConfigDto? = null,
)
