/*
 * Captures tunnel parameters at construction and, when invoked, switches the repository's tunnel
 * to them.
 */
package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.tunnel.TunnelParams

internal class TunnelSwitch(
    private val repository: SessionRepository,
    private val params: TunnelParams,
) : suspend () -> Unit {
    override suspend fun invoke() {
        repository.tunnel.switchTo(params)
    }
}
