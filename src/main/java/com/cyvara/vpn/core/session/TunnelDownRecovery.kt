/*
 * Asks the repository to start session recovery, citing the tunnel going down.
 */
package com.cyvara.vpn.core.session

internal suspend fun SessionRepository.tunnelDownRecovery() {
    requestRecovery(RecoveryReason.TunnelDown)
}
