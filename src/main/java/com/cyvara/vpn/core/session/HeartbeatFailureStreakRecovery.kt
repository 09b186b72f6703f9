/*
 * Asks the repository to start session recovery, citing heartbeat failure.
 */
package com.cyvara.vpn.core.session

internal suspend fun SessionRepository.heartbeatFailureStreakRecovery() {
    requestRecovery(RecoveryReason.HeartbeatFailure)
}
