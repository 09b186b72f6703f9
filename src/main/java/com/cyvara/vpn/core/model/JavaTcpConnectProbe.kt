/*
 * Times a TCP connect in whole milliseconds and can protect the socket first. Any failure returns
 * null instead of a latency.
 */
package com.cyvara.vpn.core.model

import com.cyvara.vpn.core.api.SocketProtector
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Simple TCP connect probe using standard JVM sockets.
 */
class JavaTcpConnectProbe(private val protector: SocketProtector? = null) : TcpConnectProbe {
  override fun measure(host: String, port: Int, timeoutMs: Int): Long? {
    return try {
      Socket().use { socket ->
        protector?.protect(socket)
        // The clock starts after protect, so only the connect attempt is timed.
        val start = System.nanoTime()
        socket.connect(InetSocketAddress(host, port), timeoutMs)
        val end = System.nanoTime()
        ((end - start) / 1_000_000L).coerceAtLeast(0)
      }
    } catch (_: Exception) {
      // Timeouts, refused connections, unresolvable hosts and errors thrown by protect all return
      // null instead of propagating.
      null
    }
  }
}
