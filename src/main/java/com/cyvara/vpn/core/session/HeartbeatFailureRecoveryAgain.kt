package com.cyvara.vpn.core.session

/**
 * Same as heartbeatFailureRecovery; it passes the same HeartbeatFailure reason.
 */
internal suspend fun SessionRepository.heartbeatFailureRecoveryAgain() {
    requestRecovery(RecoveryReason.HeartbeatFailure)
}
