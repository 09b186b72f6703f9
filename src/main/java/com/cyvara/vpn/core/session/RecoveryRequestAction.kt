/*
 * Passes the action's recovery reason to the repository and discards any exception.
 */
package com.cyvara.vpn.core.session

internal class RecoveryRequestAction(
    private val repository: SessionRepository,
    private val action: VpnServiceAction.RequestRecovery,
) {
    suspend fun execute() {
        runCatching {
            repository.requestRecovery(action.reason)
        }
    }
}
