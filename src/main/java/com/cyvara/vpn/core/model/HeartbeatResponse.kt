/*
 * Decodes a heartbeat reply in which every field is optional. A missing stop_heartbeat becomes
 * false, and the other missing fields become null.
 */
package com.cyvara.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatResponse(
  val ok: Boolean? = null,
  @SerialName("traffic_bytes_remaining") val trafficBytesRemaining: Long? = null,
  val status: String? = null,
  @SerialName("session_id") val sessionId: String? = null,
  @SerialName("stop_heartbeat") val stopHeartbeat: Boolean = false,
)
