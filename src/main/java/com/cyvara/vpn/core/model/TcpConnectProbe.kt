package com.cyvara.vpn.core.model

/**
 * Probes whether a TCP connection to a host and port can be made.
 */
fun interface TcpConnectProbe {
    /**
     * @return the connect time in milliseconds, or `null` if the probe fails.
     */
    fun measure(host: String, port: Int, timeoutMs: Int): Long?
}
