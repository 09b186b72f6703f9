package com.cyvara.vpn.core.model

import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertTrue
import org.junit.Test

/** The node list's TCP probe on a listening port (ScreensTest sees it mark a closed one). */
class JavaTcpConnectProbeTest {
    @Test
    fun aListeningLoopbackPortIsTimed() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { open ->
            val rtt = JavaTcpConnectProbe().measure("127.0.0.1", open.localPort, 2_000)
            assertTrue("$rtt", rtt != null && rtt in 0..2_000)
        }
    }
}
