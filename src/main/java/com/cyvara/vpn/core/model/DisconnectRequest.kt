/*
 * Serializable body carrying one session identifier, encoded under the key session_id.
 */
package com.cyvara.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DisconnectRequest(
    @SerialName("session_id") val sessionId: String,
)
