/*
 * Runs the container's session against StubServer on the plain node and checks
 * WireGuardTunnelEngine through the config it gave GoBackend, which the backendConfig reflection
 * helper reads. connected() builds a fresh container with heartbeats every 200 ms, signs up a paid
 * account, connects and returns the Connected phase. Each test then acts on the session or on
 * Android's side (a blocked heartbeat, a revoke, network callbacks, an always-on start) and polls
 * the snapshot with await. @After cancels the container's scope before it stops the server.
 */
package com.cyvara.vpn.vpn

import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import androidx.test.core.app.ApplicationProvider
import com.cyvara.vpn.AppContainer
import com.cyvara.vpn.VpnApp
import com.cyvara.vpn.await
import com.cyvara.vpn.core.api.VpnApi
import com.cyvara.vpn.core.model.HeartbeatRequest
import com.cyvara.vpn.core.model.HeartbeatResponse
import com.cyvara.vpn.core.session.ConnectionPhase
import com.cyvara.vpn.core.session.RecoveryReason
import com.cyvara.vpn.core.tunnel.TunnelState
import com.cyvara.vpn.drive
import com.cyvara.vpn.freshApp
import com.cyvara.vpn.signUpPaid
import com.cyvara.vpn.stub.StubServer
import com.wireguard.config.InetNetwork
import java.util.Collections
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService

/** The WireGuard engine and the VPN services as the app's container joins them, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class TunnelSessionTest {
    private val server = StubServer()
    private val app = ApplicationProvider.getApplicationContext<VpnApp>()
    private var container: AppContainer? = null
    private val session get() = container!!.session
    /**
     * backendConfig() is the reflection helper defined in WireGuardTunnelEngineTest.kt.
     */
    private val engine get() = session.tunnel as WireGuardTunnelEngine
    private val phase get() = session.snapshot.value.connection

    @After
    fun stop() {
        container?.appScope?.cancel()
        server.stop()
    }

    /** A paid account connected to the node without transports, heartbeating every 200 ms. */
    private fun connected(): ConnectionPhase.Connected {
        container = freshApp(server, heartbeatIntervalMs = 200L).apply { signUpPaid(server, EMAIL) }
        drive { session.selectNode(PLAIN_NODE); session.connect() }
        return phase as ConnectionPhase.Connected
    }

    @Test
    fun connectRunsTheEngineOnTheSignedNodesConfigAndDisconnectBringsItDown() {
        // Giving the server's policy its own dns entry lets the DNS assertion below tell the
        // policy's resolver apart from the one in the connect answer.
        server.setPolicy(JsonObject(StubServer.DEFAULT_POLICY + ("dns" to JsonArray(listOf(JsonPrimitive(POLICY_DNS))))))
        connected()
        val node = session.snapshot.value.selectedNode!!
        // The config is non-null only while the backend is up, which the disconnect checks below
        // rely on.
        val config = engine.backendConfig()!!
        val peer = config.peers.single()
        assertEquals(node.advertisedPublicKey, peer.publicKey.toBase64())
        assertEquals(node.endpoint, peer.endpoint.get().toString())
        // The global mode's routes, and the resolver the signed policy names, not the connect answer's.
        assertEquals(setOf("0.0.0.0/0", "::/0").map(InetNetwork::parse).toSet(), peer.allowedIps)
        assertEquals(listOf(POLICY_DNS), config.`interface`.dnsServers.map { it.hostAddress })
        // The interface key pair is the client's own, distinct from the server peer's key.
        assertNotEquals(peer.publicKey, config.`interface`.keyPair.publicKey)
        assertTrue(session.snapshot.value.handshakeConfirmed && engine.handshakeFresh())

        // The backend's byte counters reach the server through the heartbeats.
        await("a heartbeat") {
            // Both sides must see traffic: the client recorded a positive upload delta, and the
            // server's remaining bytes fell below GRANT, so a heartbeat's counters were charged.
            session.snapshot.value.lastHeartbeatDeltaUp > 0 && server.trafficRemaining(EMAIL) < GRANT
        }

        drive { session.disconnect() }
        assertEquals(TunnelState.Idle, engine.state.value)
        // GoBackend clears its config when a tunnel goes down, so null here means the engine
        // really set the backend down.
        assertNull(engine.backendConfig())
        assertEquals(0, server.activeSessions(EMAIL))
    }

    @Test
    fun aDisconnectWhileAHeartbeatIsOnTheWireEndsTheLoopWithoutAFailure() {
        connected()
        // The delegate forwards every VpnApi call to the real one except heartbeat, which opens
        // the latch and then suspends until it is cancelled, so one heartbeat stays on the wire.
        val real = session.api
        val inFlight = CountDownLatch(1)
        session.api = object : VpnApi by real {
            override suspend fun heartbeat(body: HeartbeatRequest): HeartbeatResponse {
                inFlight.countDown()
                awaitCancellation()
            }
        }
        val errors = Collections.synchronizedList(mutableListOf<String?>())
        // With Unconfined the collector starts running at once on this thread, so it records the
        // current lastError before anything else changes.
        container!!.appScope.launch(Dispatchers.Unconfined) { session.snapshot.collect { errors += it.lastError } }
        await("a heartbeat on the wire") { inFlight.count == 0L }
        // Calls made from here on use the real api again; the hanging heartbeat is already inside
        // the fake one.
        session.api = real

        drive { session.disconnect() }
        assertEquals(ConnectionPhase.Disconnected, phase)
        // A single distinct value of null means lastError was never set, so cancelling the hung
        // heartbeat was not reported as a failure.
        assertEquals(listOf(null), errors.distinct())
    }

    @Test
    fun aRevokeByTheSystemEndsTheSessionAndItsRecoveryFindsNoConsent() {
        connected()
        // Another VPN app took the consent; the system revokes this app's service.
        ShadowVpnService.setPrepareResult(Intent())
        Robolectric.buildService(WgVpnService::class.java).create().get().onRevoke()

        // The first attempt was refused by the engine, and its session released like the revoked one.
        await("the second attempt") {
            val reconnecting = phase as? ConnectionPhase.Reconnecting
            // Waiting for attempt 2 ensures that the first attempt has finished and failed before
            // the checks below.
            reconnecting?.reason == RecoveryReason.VpnRevoked && reconnecting.attempt == 2
        }
        assertEquals(0, server.activeSessions(EMAIL))
        // The engine must not end up Up, and its backend holds no config, after a refused attempt.
        assertNotEquals(TunnelState.Up, engine.state.value)
        assertNull(engine.backendConfig())
    }

    @Test
    fun aNetworkChangeLeavesAnUpTunnelAloneAndRecoversAWantedSessionThatIsDown() {
        val first = connected()
        // The monitor as VpnApp starts it, for this container's session.
        val monitor = NetworkChangeMonitor(app, session).apply { start() }
        val phases = Collections.synchronizedList(mutableListOf<ConnectionPhase>())
        container!!.appScope.launch { session.snapshot.collect { phases += it.connection } }
        val callbacks = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        // networkChange(to = n) calls onLost for network n-1 and onAvailable for network n on
        // every registered callback. For example, to = 2 loses network 1 and brings up network 2.
        fun networkChange(to: Int) = callbacks.forEach {
            it.onLost(ShadowNetwork.newInstance(to - 1))
            it.onAvailable(ShadowNetwork.newInstance(to))
        }

        // Wi-Fi to mobile under a live tunnel: WireGuard roams, the session stays.
        networkChange(to = 2)
        // The server refuses the next heartbeat; the app stops but still wants the tunnel.
        server.setAccountStatus(EMAIL, "suspended")
        await("the stop") { phase == ConnectionPhase.Disconnected }
        // No Reconnecting phase so far: the first network change left the live tunnel alone, and
        // the refused heartbeat stopped the session without a recovery.
        assertTrue(phases.none { it is ConnectionPhase.Reconnecting })
        server.setAccountStatus(EMAIL, "active")
        // to = 3 because network 2 is the current one after the first change, so this loses 2 and
        // brings up 3.
        networkChange(to = 3)
        await("the recovered session") {
            (phase as? ConnectionPhase.Connected)?.sessionId.let { it != null && it != first.sessionId }
        }
        // Stopping the monitor before the final checks keeps later callbacks from starting another
        // recovery.
        monitor.stop()

        assertTrue(phases.any { it is ConnectionPhase.Reconnecting && it.reason == RecoveryReason.NetworkChange })
        // Only the recovered session is active on the server.
        assertEquals(1, server.activeSessions(EMAIL))
    }

    @Test
    fun theSystemsAlwaysOnStartConnectsTheSelectedNodeInTheForeground() {
        container = freshApp(server, heartbeatIntervalMs = 200L).apply { signUpPaid(server, EMAIL) }
        drive { session.selectNode(PLAIN_NODE) }
        // The system starts an always-on VPN with the VpnService.SERVICE_INTERFACE action.
        // startCommand(0, 1) passes flags 0 and start id 1.
        val service = Robolectric.buildService(WgVpnService::class.java, Intent(VpnService.SERVICE_INTERFACE))
            .create().startCommand(0, 1).get()

        val notice = shadowOf(service).lastForegroundNotification!!
        assertEquals("Always-on 已拉起，正在绑定 session", shadowOf(notice).contentText)
        await("the session") { phase is ConnectionPhase.Connected }
        // With no user action, the service connected the node that was selected before it started.
        assertEquals(PLAIN_NODE, (phase as ConnectionPhase.Connected).nodeId)
        assertTrue(session.snapshot.value.handshakeConfirmed)
        assertEquals(1, server.activeSessions(EMAIL))
    }

    private companion object {
        const val EMAIL = "user@example.com"
        /**
         * 1L shl 30 is 1,073,741,824 bytes.
         */
        const val GRANT = 1L shl 30
        const val PLAIN_NODE = "singapore-1"
        const val POLICY_DNS = "100.64.0.53"
    }
}
