package com.cyvara.vpn.core.session

/**
 * Same reason as heartbeatFailureStreakRecovery, so both calls behave the same.
 */
internal suspend fun SessionRepository.heartbeatFailureRecovery() {
    requestRecovery(RecoveryReason.HeartbeatFailure)
}
