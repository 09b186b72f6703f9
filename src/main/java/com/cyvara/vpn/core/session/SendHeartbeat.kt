/*
 * Sends one heartbeat for a session carrying the delta's upload and download byte counts, and
 * returns the API's response.
 */
package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.model.HeartbeatRequest
import com.cyvara.vpn.core.model.HeartbeatResponse
import com.cyvara.vpn.core.tunnel.TrafficSnapshot

internal suspend fun SessionRepository.sendHeartbeat(sessionId: String, delta: TrafficSnapshot): HeartbeatResponse =
    api.heartbeat(HeartbeatRequest(sessionId, delta.bytesUp, delta.bytesDown))
