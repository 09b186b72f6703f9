/*
 * Wraps stopping the repository's transport runtime as a no-argument suspend function value.
 */
package com.cyvara.vpn.core.session

internal class TransportRuntimeStop(
    private val repository: SessionRepository,
) : suspend () -> Unit {
    override suspend fun invoke() {
        repository.transportRuntime.stop()
    }
}
