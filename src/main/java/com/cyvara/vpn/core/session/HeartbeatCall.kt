/*
 * Wraps one heartbeat for a fixed session id as a suspend function object that returns the
 * server's response.
 */
package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.model.HeartbeatRequest
import com.cyvara.vpn.core.model.HeartbeatResponse

internal class HeartbeatCall(
    private val repository: SessionRepository,
    private val sessionId: String
) : suspend () -> HeartbeatResponse {
    override suspend fun invoke(): HeartbeatResponse {
        // Both numeric fields are always sent as zero here.
        return repository.api.heartbeat(HeartbeatRequest(sessionId, 0, 0))
    }
}
