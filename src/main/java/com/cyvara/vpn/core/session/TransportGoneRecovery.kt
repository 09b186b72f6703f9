/*
 * Asks the repository to recover the session, giving the tunnel-down reason.
 */
package com.cyvara.vpn.core.session

import kotlinx.coroutines.CoroutineScope

internal class TransportGoneRecovery(private val repository: SessionRepository) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any failure from the request is caught and discarded, so it never reaches the caller.
        runCatching {
            repository.requestRecovery(RecoveryReason.TunnelDown)
        }
    }
}
