/*
 * Serializable payload naming a node and a device, plus two optional fields.
 */
package com.cyvara.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing client_pubkey or device_credential decodes to its null default.
 */
@Serializable
data class ConnectRequest(
    @SerialName("node_id") val nodeId: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("client_pubkey") val clientPubkey: String? = null,
    @SerialName("device_credential") val deviceCredential: String? = null,
)
