package com.cyvara.vpn.core.api

import java.net.InetAddress
import java.net.Socket
import javax.net.SocketFactory

/**
 * Passes every socket it creates through the [SocketProtector], so the
 * app's own traffic can bypass its own VPN.
 */
class ProtectingSocketFactory(
    private val protector: SocketProtector,
) : SocketFactory() {
    private val delegate: SocketFactory = getDefault()

    /**
     * The no-arg overload returns an unconnected socket, so it is protected before any traffic.
     * The other overloads connect inside the delegate first.
     */
    override fun createSocket(): Socket = protect(delegate.createSocket())

    override fun createSocket(host: String, port: Int): Socket =
        protect(delegate.createSocket(host, port))

    override fun createSocket(
        host: String,
        port: Int,
        localHost: InetAddress,
        localPort: Int,
    ): Socket = protect(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(address: InetAddress, port: Int): Socket =
        protect(delegate.createSocket(address, port))

    override fun createSocket(
        address: InetAddress,
        port: Int,
        localAddress: InetAddress,
        localPort: Int,
    ): Socket = protect(delegate.createSocket(address, port, localAddress, localPort))

    /**
     * The Boolean result is ignored, so a false return and an exception both leave the socket
     * unprotected but usable.
     */
    private fun protect(socket: Socket): Socket {
        // Best effort: a failing protector must never cost the connection.
        runCatching { protector.protect(socket) }
        return socket
    }
}
