package com.cyvara.vpn.core.api

import java.net.Socket

/**
 * Anything that can shield a socket from the app's own VPN, such as
 * `VpnService.protect`.
 */
fun interface SocketProtector {
    /**
     * ProtectingSocketFactory ignores this result and swallows any exception thrown here.
     */
    fun protect(socket: Socket): Boolean
}
