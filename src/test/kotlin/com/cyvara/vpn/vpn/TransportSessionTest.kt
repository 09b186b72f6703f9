/*
 * Drives the app container's session against StubServer on the transport node, whose WireGuard
 * port is the local socket inner. One test compares WIREGUARD mode, which dials that port directly
 * and binds no service, with AUTO mode, which brings up a forwarder and dials its loopback
 * listener. The other test kills a bound forwarder and expects the session to reconnect through a
 * new one. relaysToTheNode proves that an address reaches inner by sending three bytes through it.
 * forwarderProcess has to be called before the bind it should answer.
 */
package com.cyvara.vpn.vpn

import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import androidx.test.core.app.ApplicationProvider
import com.cyvara.vpn.AppContainer
import com.cyvara.vpn.VpnApp
import com.cyvara.vpn.await
import com.cyvara.vpn.core.session.ConnectionPhase
import com.cyvara.vpn.core.session.RecoveryReason
import com.cyvara.vpn.core.transport.TransportMode
import com.cyvara.vpn.drive
import com.cyvara.vpn.freshApp
import com.cyvara.vpn.signUpPaid
import com.cyvara.vpn.stub.StubServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBinder

/** The obfuscated transports as the app's container joins them: session, runtime and forwarder service. */
@RunWith(RobolectricTestRunner::class)
class TransportSessionTest {
    private val loopback = InetAddress.getByName("127.0.0.1")
    /** The WireGuard port of the transport node (tokyo-1), which its forwarder relays to. */
    private val inner = DatagramSocket(0, loopback).apply { soTimeout = 5_000 }
    private val server = StubServer(wgPort = inner.localPort)
    private val app = ApplicationProvider.getApplicationContext<VpnApp>()
    private var container: AppContainer? = null
    private val session get() = container!!.session
    private val phase get() = session.snapshot.value.connection
    /** The endpoint WireGuard dials. */
    private val endpoint
        get() = (session.tunnel as WireGuardTunnelEngine).backendConfig()!!.peers.single().endpoint.get().toString()

    @After
    fun stop() {
        // Cancelling appScope ends the session's coroutines and any phase collector before the
        // server and the socket close.
        container?.appScope?.cancel()
        server.stop()
        inner.close()
    }

    private fun paidApp(): AppContainer =
        freshApp(server, heartbeatIntervalMs = 200L).apply { signUpPaid(server, EMAIL) }.also { container = it }

    /** A forwarder service that the next bind reaches, as Android starts it in its own process. */
    private fun forwarderProcess(): ServiceController<TransportForwarderService> =
        Robolectric.buildService(TransportForwarderService::class.java).create().also {
            // Each call overwrites the binding for this component, so the most recently created
            // service answers the next bind.
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, TransportForwarderService::class.java), it.get().onBind(Intent()),
            )
        }

    /** A datagram sent to [listen] arrives at the node's WireGuard port. */
    private fun relaysToTheNode(listen: String) {
        val port = listen.substringAfter("127.0.0.1:").toInt()
        DatagramSocket(0, loopback).use {
            it.send(DatagramPacket(byteArrayOf(1, 2, 3), 3, InetSocketAddress(loopback, port)))
        }
        val got = DatagramPacket(ByteArray(16), 16)
        // receive blocks up to inner's 5 s timeout; take(got.length) compares only the bytes that
        // actually arrived, not the rest of the 16-byte buffer.
        inner.receive(got)
        assertEquals(listOf<Byte>(1, 2, 3), got.data.take(got.length))
    }

    @Test
    fun wireGuardOnlyDialsTheNodeAndAutoBringsTheForwarderUpForWireGuardToDial() {
        paidApp()
        // Settings sets the mode through the session.
        drive {
            session.setTransportMode(TransportMode.WIREGUARD)
            session.selectNode(TRANSPORT_NODE)
            session.connect()
        }
        assertTrue(phase is ConnectionPhase.Connected)
        assertEquals("127.0.0.1:${inner.localPort}", endpoint)
        // No bound service connections shows that WIREGUARD mode never started a forwarder.
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())

        drive { session.disconnect(); session.setTransportMode(TransportMode.AUTO); session.connect() }
        assertTrue(phase is ConnectionPhase.Connected && session.snapshot.value.handshakeConfirmed)
        assertTrue(endpoint.startsWith("127.0.0.1:"))
        // A loopback endpoint that is not the node's own port means that WireGuard now dials the
        // forwarder's listener, not the node.
        assertNotEquals("127.0.0.1:${inner.localPort}", endpoint)
        relaysToTheNode(endpoint)
        // Exactly one active server session after the disconnect and reconnect shows that the
        // first session was released.
        assertEquals(1, server.activeSessions(EMAIL))
    }

    @Test
    fun aForwarderProcessThatDiesIsRecoveredThroughANewOne() {
        paidApp()
        // Registered before connect so that the session's first bind reaches this service.
        val dying = forwarderProcess()
        drive { session.selectNode(TRANSPORT_NODE); session.connect() }
        val first = phase as ConnectionPhase.Connected
        val phases = Collections.synchronizedList(mutableListOf<ConnectionPhase>())
        // The collector records every phase, because a short Reconnecting phase could pass unseen
        // between polls.
        container!!.appScope.launch { session.snapshot.collect { phases += it.connection } }

        // The process dies: its engine with it, and Android tells the binder's death recipients;
        // the next bind starts a new one.
        forwarderProcess()
        // The binder is fetched before destroy. Its death recipients are then called by hand after
        // the service is gone, so the engine has already stopped when the session hears of the
        // death.
        val binder = dying.get().onBind(Intent()) as Binder
        dying.destroy()
        Shadow.extract<ShadowBinder>(binder).deathRecipients.forEach { it.binderDied() }

        // A Connected phase whose sessionId differs from the first one means the server issued a
        // new session, not that the old one was kept.
        await("the recovered session") {
            (phase as? ConnectionPhase.Connected)?.sessionId.let { it != null && it != first.sessionId }
        }
        // The recovery has to be reported as TunnelDown, which the collected phases show even
        // though the session is back to Connected.
        assertTrue(phases.any { it is ConnectionPhase.Reconnecting && it.reason == RecoveryReason.TunnelDown })
        relaysToTheNode(endpoint)
        // Still one active session: the dead forwarder's session was released when the new one was
        // made.
        assertEquals(1, server.activeSessions(EMAIL))
    }

    private companion object {
        const val EMAIL = "user@example.com"
        const val TRANSPORT_NODE = "tokyo-1"
    }
}
