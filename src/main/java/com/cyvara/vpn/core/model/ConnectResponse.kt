package com.cyvara.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * `sessions/connect` 响应。所有字段可缺省：地址、公钥与 endpoint 可能以不同名称出现在顶层、
 * [wireguard] 或 [peer] 中，由 toTunnelParams / resolveEndpoint 依次取第一个非空值。
 */
@Serializable
data class ConnectResponse(
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("node_id") val nodeId: String? = null,
    @SerialName("interface_address") val interfaceAddress: String? = null,
    @SerialName("assigned_address") val assignedAddress: String? = null,
    @SerialName("client_address") val clientAddress: String? = null,
    @SerialName("client_ip") val clientIp: String? = null,
    @SerialName("allocated_ip") val allocatedIp: String? = null,
    @SerialName("allocated_address") val allocatedAddress: String? = null,
    @SerialName("vpn_ip") val vpnIp: String? = null,
    @SerialName("server_pubkey") val serverPubkey: String? = null,
    @SerialName("server_public_key") val serverPublicKey: String? = null,
    @SerialName("peer_public_key") val peerPublicKey: String? = null,
    @SerialName("wg_public_key") val wgPublicKey: String? = null,
    @SerialName("node_public_key") val nodePublicKey: String? = null,
    val endpoint: String? = null,
    @SerialName("wg_endpoint") val wgEndpoint: String? = null,
    @SerialName("agent_endpoint") val agentEndpoint: String? = null,
    @SerialName("peer_endpoint") val peerEndpoint: String? = null,
    @SerialName("endpoint_host") val endpointHost: String? = null,
    val host: String? = null,
    val hostname: String? = null,
    @SerialName("endpoint_port") val endpointPort: JsonElement? = null,
    val port: JsonElement? = null,
    @SerialName("listen_port") val listenPort: JsonElement? = null,
    @SerialName("allowed_ips")
    @Serializable(with = OptionalFlexibleStringListSerializer::class)
    val allowedIps: List<String>? = null,
    @Serializable(with = OptionalFlexibleStringListSerializer::class)
    val dns: List<String>? = null,
    val mtu: Int? = null,
    @SerialName("persistent_keepalive") val persistentKeepalive: Int? = null,
    val wireguard: WireGuardConfigDto? = null,
    val peer: PeerConfigDto? = null,
    @SerialName("edge_grant") val edgeGrant: String? = null,
    @SerialName("device_credential") val deviceCredential: String? = null,
) {
    /** 缺少 session_id 的响应无法建立会话。 */
    fun requireSessionId(): String =
        sessionId?.takeIf { it.isNotBlank() } ?: throw IllegalStateException("连接响应缺少 session_id")
}
