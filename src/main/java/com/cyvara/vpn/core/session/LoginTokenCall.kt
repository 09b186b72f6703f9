/*
 * Wraps a login as a suspend function object that returns the token response from the repository's
 * API.
 */
package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.model.AuthRequest
import com.cyvara.vpn.core.model.TokenResponse

internal class LoginTokenCall(
    private val repository: SessionRepository,
    private val email: String,
    private val password: String
) : suspend () -> TokenResponse {
    override suspend fun invoke(): TokenResponse {
        // Only the email is trimmed, and the password is passed exactly as given.
        return repository.api.login(AuthRequest(email = email.trim(), password = password))
    }
}
