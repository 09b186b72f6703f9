package com.cyvara.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Настройки peer-узла.
 *
 * @property publicKey Публичный ключ peer.
 * @property endpoint Эндпоинт peer.
 * @property allowedIps Разрешённые диапазоны IP.
 * @property persistentKeepalive Интервал keepalive.
 * @property address Локальный адрес.
 */
@Serializable
data class PeerConfigDto(
    @SerialName("public_key")
    val publicKey: String? = null,
    @SerialName("server_pubkey")
    val serverPubkey: String? = null,
    @SerialName("server_public_key")
    val serverPublicKey: String? = null,
    @SerialName("peer_public_key")
    val peerPublicKey: String? = null,
    val endpoint: String? = null,
    val host: String? = null,
    val hostname: String? = null,
    val port: JsonElement? = null,
    @SerialName("listen_port")
    val listenPort: JsonElement? = null,
    @SerialName("allowed_ips")
    @Serializable(with = OptionalFlexibleStringListSerializer::class)
    val allowedIps: List<String>? = null,
    @SerialName("persistent_keepalive")
    val persistentKeepalive: Int? = null,
    val address: String? = null,
)
