/*
 * Sends a registration request and turns any unsuccessful HTTP response into a thrown exception;
 * success returns nothing.
 */
package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.api.ApiJson
import com.cyvara.vpn.core.api.parseApiException
import com.cyvara.vpn.core.model.AuthRequest

internal suspend fun SessionRepository.registerRequest(email: String, password: String) {
    // Only the email is trimmed; the password is sent exactly as given.
    val res = api.register(AuthRequest(email.trim(), password))
    if (!res.isSuccessful) {
        throw parseApiException(res.code(), res.errorBody()?.string(), ApiJson.json)
    }
}
