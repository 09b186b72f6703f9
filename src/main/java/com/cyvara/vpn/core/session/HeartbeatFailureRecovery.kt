package com.cyvara.vpn.core.session

/**
 * Same reason as heartbeatFailureRecoveryAgain, so both calls behave the same.
 */
internal suspend fun SessionRepository.heartbeatFailureRecovery() {
    requestRecovery(RecoveryReason.HeartbeatFailure)
}
