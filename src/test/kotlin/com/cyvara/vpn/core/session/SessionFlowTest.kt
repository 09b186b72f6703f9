/*
 * Drives SessionRepository through an AppContainer that freshApp builds against a StubServer:
 * registration and login, the signed node list and its cache, connect, heartbeats, disconnect,
 * switching, quota exhaustion and recovery. app and connectedApp record the container they build,
 * so the After hook can cancel its appScope before the server stops. Assertions read the
 * repository's snapshot flow and cross-check it against the server's counters for the same email,
 * activeSessions and trafficRemaining. await is used wherever the outcome arrives later from
 * heartbeats running in the background.
 */
package com.cyvara.vpn.core.session

import androidx.test.core.app.ApplicationProvider
import com.cyvara.vpn.AppContainer
import com.cyvara.vpn.VpnApp
import com.cyvara.vpn.core.api.ApiException
import com.cyvara.vpn.core.crypto.DiscoveryConfig
import com.cyvara.vpn.core.model.DisconnectRequest
import com.cyvara.vpn.core.tunnel.TunnelState
import com.cyvara.vpn.await
import com.cyvara.vpn.drive
import com.cyvara.vpn.freshApp
import com.cyvara.vpn.signUpPaid
import com.cyvara.vpn.stub.StubServer
import java.util.Collections
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The session jobs through the app's container against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SessionFlowTest {
    private val server = StubServer()
    /**
     * The latest container in use; tests that model a restart replace it, so the After hook
     * cancels the newest scope.
     */
    private var container: AppContainer? = null

    @After
    fun stop() {
        // Cancels coroutines launched on the container's scope, including the phase collector one
        // test starts, before the server goes away.
        container?.appScope?.cancel()
        server.stop()
    }

    /**
     * The 30 s default is long next to these tests; connectedApp shortens it to 200 ms so
     * heartbeat effects show up within an await.
     */
    private fun app(heartbeatIntervalMs: Long = 30_000L) =
        freshApp(server, heartbeatIntervalMs = heartbeatIntervalMs).also { container = it }

    /** A paid account connected to the node without transports, heartbeating every 200 ms. */
    private fun connectedApp(bytes: Long = GRANT): SessionRepository {
        // Signs up a paid account whose traffic grant is bytes, by default GRANT.
        val session = app(heartbeatIntervalMs = 200L).apply { signUpPaid(server, EMAIL, bytes) }.session
        // connect works on the selected node, so the selection comes first.
        drive { session.selectNode(PLAIN_NODE); session.connect() }
        return session
    }

    private val SessionRepository.phase get() = snapshot.value.connection

    @Test
    fun registerLogOutAndLogInAndAWrongPasswordShowsTheServersErrorAndStaysSignedOut() {
        val session = app().session
        runBlocking { session.register(EMAIL, PASSWORD) }
        assertTrue(session.isSignedIn() && session.snapshot.value.signedIn)
        runBlocking { session.logout() }
        assertFalse(session.isSignedIn() || session.snapshot.value.signedIn)

        // The message is the server's own error text, and both isSignedIn and the snapshot must
        // stay signed out afterwards.
        val refused = assertThrows(ApiException::class.java) { runBlocking { session.login(EMAIL, "not-the-password") } }
        assertEquals("邮箱或密码错误", refused.message)
        assertFalse(session.isSignedIn() || session.snapshot.value.signedIn)

        runBlocking { session.login(EMAIL, PASSWORD) }
        assertTrue(session.isSignedIn())
        assertEquals(EMAIL, session.snapshot.value.me?.email)
    }

    @Test
    fun theSignedNodeListIsVerifiedAndCachedAndTheSelectionOutlivesARestart() {
        val session = app().session
        runBlocking { session.register(EMAIL, PASSWORD) }
        val nodes = session.snapshot.value.nodes!!
        assertTrue(nodes.verified && !nodes.fromCache)
        // The stableIds are expected in the order the server lists them.
        assertEquals(listOf("tokyo-1", "frankfurt-1", PLAIN_NODE), nodes.response.nodes.map { it.stableId })
        runBlocking { session.selectNode("frankfurt-1") }

        // A new process reads the list from its cache, verifies it again, and keeps the selection.
        container?.appScope?.cancel()
        val app = ApplicationProvider.getApplicationContext<VpnApp>()
        // A second AppContainer on the same application context and storage models a new process.
        // Its snapshot is read at once, so the cached list must already be loaded and verified.
        container = AppContainer(app, DiscoveryConfig.parse(server.discoveryConfig()), server.apiHttpsBase)
        val restarted = container!!.session.snapshot.value
        assertTrue(restarted.nodes!!.verified && restarted.nodes!!.fromCache)
        assertEquals("frankfurt-1", restarted.selectedNode?.stableId)
    }

    @Test
    fun connectReachesConnectedHeartbeatsTheTrafficAndDisconnectReleasesTheSession() {
        val session = connectedApp()
        assertEquals(PLAIN_NODE, (session.phase as ConnectionPhase.Connected).nodeId)
        assertTrue(session.snapshot.value.handshakeConfirmed)
        // activeSessions counts the server's open sessions for this account; exactly one while
        // connected.
        assertEquals(1, server.activeSessions(EMAIL))

        // The handshake's bytes reach the server, and its answer the app's account line.
        await("a heartbeat") {
            val remaining = server.trafficRemaining(EMAIL)
            // Both halves must hold: the server deducted bytes from the grant, and the app's me
            // record shows the same remaining figure.
            remaining < GRANT && session.snapshot.value.me?.trafficBytesRemaining == remaining
        }

        drive { session.disconnect() }
        assertEquals(ConnectionPhase.Disconnected, session.phase)
        assertEquals(TunnelState.Idle, session.tunnel.state.value)
        assertEquals(0, server.activeSessions(EMAIL))
    }

    @Test
    fun anUnpaidAccountIsStoppedByTheAppsOwnCheckBeforeAnySession() {
        val session = app().session
        runBlocking { session.register(EMAIL, PASSWORD); session.selectNode(PLAIN_NODE) }

        // Refused with ApiException, the phase stays Disconnected and the same message becomes
        // lastError.
        val refused = assertThrows(ApiException::class.java) { drive { session.connect() } }
        // The app's own label, not the server's refusal of a connect call.
        assertEquals("尚未订阅，请选择时长套餐", refused.message)
        assertEquals(ConnectionPhase.Disconnected, session.phase)
        assertEquals(refused.message, session.snapshot.value.lastError)
        assertEquals(0, server.activeSessions(EMAIL))
        assertEquals(TunnelState.Idle, session.tunnel.state.value)
    }

    @Test
    fun heartbeatBytesThatExhaustTheQuotaEndTheSession() {
        // Less than the handshake's bytes, which the first heartbeat reports.
        val session = connectedApp(bytes = 100L)
        // A 100-byte grant is used up by the first heartbeat, so the session ends without any call
        // from the test.
        await("the quota stop") { session.phase == ConnectionPhase.Disconnected }
        assertEquals("流量已用尽，连接已断开", session.snapshot.value.lastError)
        // The server reports 0 left, not a negative figure.
        assertEquals(0L, server.trafficRemaining(EMAIL))
        assertEquals(0, server.activeSessions(EMAIL))
        // The tunnel reaches Idle apart from the phase change, so it is awaited rather than
        // asserted.
        await("the tunnel down") { session.tunnel.state.value == TunnelState.Idle }
    }

    @Test
    fun aSwitchWhileConnectedMovesTheSessionToTheOtherNode() {
        val session = connectedApp()
        val before = session.phase as ConnectionPhase.Connected

        // The switch opens a new session with a new sessionId on frankfurt-1, and the server still
        // counts only one.
        drive { session.switchNode("frankfurt-1") }
        val after = session.phase as ConnectionPhase.Connected
        assertEquals("frankfurt-1", after.nodeId)
        assertNotEquals(before.sessionId, after.sessionId)
        assertEquals("frankfurt-1", session.snapshot.value.selectedNodeId)
        assertTrue(session.snapshot.value.handshakeConfirmed)
        assertEquals(1, server.activeSessions(EMAIL))
    }

    @Test
    fun aSessionEndedUnderTheAppIsRecoveredAfterTheFailedHeartbeat() {
        val session = connectedApp()
        val ended = session.phase as ConnectionPhase.Connected
        // Synchronized because the collector appends from the app scope while the test thread
        // reads.
        val phases = Collections.synchronizedList(mutableListOf<ConnectionPhase>())
        // Records every phase the snapshot passes through, so the short-lived Reconnecting phase
        // can be checked afterwards.
        container!!.appScope.launch { session.snapshot.collect { phases += it.connection } }

        // The server ends the session; the next heartbeat is refused with 404.
        runBlocking { session.api.disconnect(DisconnectRequest(ended.sessionId)) }
        // Recovery is complete once the phase is Connected with a sessionId other than the ended
        // one; phases in between give null.
        await("the recovered session") {
            (session.phase as? ConnectionPhase.Connected)?.sessionId.let { it != null && it != ended.sessionId }
        }
        assertTrue(phases.any { it is ConnectionPhase.Reconnecting && it.reason == RecoveryReason.HeartbeatFailure })
        assertEquals(PLAIN_NODE, (session.phase as ConnectionPhase.Connected).nodeId)
        assertEquals(1, server.activeSessions(EMAIL))
    }

    @Test
    fun aConnectedSessionIsBroughtBackWhenTheProcessRestarts() {
        val before = connectedApp().phase as ConnectionPhase.Connected
        // The process dies; the new one's container starts on the same stored data and intent.
        val session = freshApp(server, heartbeatIntervalMs = 200L, keepData = true).also { container = it }.session
        await("the resumed session") {
            (session.phase as? ConnectionPhase.Connected)?.sessionId.let { it != null && it != before.sessionId }
        }
        assertEquals(PLAIN_NODE, (session.phase as ConnectionPhase.Connected).nodeId)
        assertTrue(session.snapshot.value.handshakeConfirmed)
        assertEquals(1, server.activeSessions(EMAIL))
    }

    private companion object {
        const val EMAIL = "user@example.com"
        const val PASSWORD = "secret-123"
        /**
         * 1L shl 30 = 1,073,741,824 bytes.
         */
        const val GRANT = 1L shl 30
        /** The stand-in's node without obfuscated transports: plain WireGuard. */
        const val PLAIN_NODE = "singapore-1"
    }
}
