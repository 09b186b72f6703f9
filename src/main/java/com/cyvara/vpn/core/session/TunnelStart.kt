/*
 * Starts the repository's tunnel with the given parameters.
 */
package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.tunnel.TunnelParams

internal suspend fun SessionRepository.runStartTunnel(params: TunnelParams) {
    tunnel.start(params)
}
