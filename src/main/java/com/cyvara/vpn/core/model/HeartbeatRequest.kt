/*
 * Serializable heartbeat body that sends a session id and cumulative upload and download byte
 * counts under snake_case JSON keys.
 */
package com.cyvara.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatRequest(
  @SerialName("session_id") val sessionId: String,
  @SerialName("bytes_up") val bytesUp: Long,
  @SerialName("bytes_down") val bytesDown: Long,
)
