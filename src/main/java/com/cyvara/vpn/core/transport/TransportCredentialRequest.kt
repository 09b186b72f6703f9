/*
 * Serialized request body that sends the session id under "session_id".
 */
package com.cyvara.vpn.core.transport

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransportCredentialRequest(
    @SerialName("session_id") val sessionId: String,
)
