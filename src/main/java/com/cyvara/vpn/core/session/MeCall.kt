/*
 * Exposes the repository API's `me()` request as a suspend function value that returns a
 * MeResponse.
 */
package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.model.MeResponse

internal class MeCall(
    private val repository: SessionRepository,
) : suspend () -> MeResponse {
    override suspend fun invoke(): MeResponse =
        repository.api.me()
}
