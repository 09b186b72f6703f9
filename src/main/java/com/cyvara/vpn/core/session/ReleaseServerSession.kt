package com.cyvara.vpn.core.session

import java.util.concurrent.CancellationException

internal suspend fun SessionRepository.releaseServerSession(sessionId: String) {
    // Restored only if it was off before, so an outer holder keeps suppression.
    val previousSuppression = suppressTunnelWatch
    suppressTunnelWatch = true
    try {
        stopTransport()
        // A failed tunnel shutdown does not keep the server session from being released.
        runCatching { stopTunnel() }
        try {
            disconnectServerSession(sessionId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            val message = error.message?.takeIf { it.isNotBlank() } ?: "释放会话失败"
            // Only in-progress connect phases become Failed; others stay as they are.
            emit { snapshot ->
                val connection = snapshot.connection
                snapshot.copy(
                    connection = if (connection is ConnectionPhase.CheckingQuota ||
                        connection is ConnectionPhase.CreatingSession ||
                        connection is ConnectionPhase.StartingTunnel
                    ) ConnectionPhase.Failed(message) else connection,
                    errorMessage = message,
                )
            }
            throw SessionReleaseException(message, error)
        }
        // Skipped when the disconnect fails, so the id is kept.
        forgetReleasedSession(sessionId)
    } finally {
        if (!previousSuppression) suppressTunnelWatch = false
    }
}
