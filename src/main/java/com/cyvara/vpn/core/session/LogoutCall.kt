/*
 * Wraps the API logout call as a suspend function object with no result.
 */
package com.cyvara.vpn.core.session

internal class LogoutCall(private val repository: SessionRepository) : suspend () -> Unit {
    override suspend fun invoke() {
        repository.api.logout()
    }
}
