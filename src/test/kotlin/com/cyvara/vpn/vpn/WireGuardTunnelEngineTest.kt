/*
 * Checks WireGuardTunnelEngine on its own against this build's GoBackend. start with TunnelParams
 * should bring the backend up with a config built from exactly those params and with the app's own
 * package excluded. A handshake should then be seen and traffic counted, and stop should reset the
 * state, the handshake flag and the counters. backendConfig, which the session tests also use,
 * reads the engine's private lazy backend and the backend's private config field by reflection, so
 * it breaks if either field is renamed.
 */
package com.cyvara.vpn.vpn

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.cyvara.vpn.core.tunnel.TrafficSnapshot
import com.cyvara.vpn.core.tunnel.TunnelParams
import com.cyvara.vpn.core.tunnel.TunnelState
import com.wireguard.android.backend.GoBackend
import com.wireguard.config.Config
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(application = Application::class)
class WireGuardTunnelEngineTest {

    @Test
    fun startBringsTheBackendUpWithTheParamsConfigAndObservesTheHandshakeUntilStop() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // With a null prepare result, VpnService.prepare returns null, which counts as consent;
        // GoBackend.setState checks this before it goes up.
        ShadowVpnService.setPrepareResult(null) // the user's VPN consent
        val engine = WireGuardTunnelEngine(app)
        val client = engine.createClientKeyPair()
        val server = KeyPair().publicKey
        engine.start(
            TunnelParams(
                sessionId = "s1",
                nodeId = "n1",
                clientPrivateKey = client.privateKey,
                interfaceAddress = "10.7.0.5/32",
                serverPublicKey = server.toBase64(),
                endpoint = "127.0.0.1:51820",
                allowedIps = listOf("10.0.0.0/8"),
                dns = listOf("10.7.0.1"),
            ),
        )
        assertEquals(TunnelState.Up, engine.state.value)
        val config = engine.backendConfig()!!
        assertEquals(client.publicKey, config.`interface`.keyPair.publicKey.toBase64())
        assertEquals(listOf("10.7.0.1"), config.`interface`.dnsServers.map { it.hostAddress })
        // The tunnel excludes the app's own package, so the app's own traffic stays outside it.
        assertEquals(setOf(app.packageName), config.`interface`.excludedApplications)
        val peer = config.peers.single()
        assertEquals(server, peer.publicKey)
        assertEquals("127.0.0.1:51820", peer.endpoint.get().toString())
        assertEquals(listOf("10.0.0.0/8"), peer.allowedIps.map { it.toString() })

        // This GoBackend records a handshake as soon as a config with an endpoint peer is applied,
        // so the poll succeeds within its 1000 ms.
        assertTrue(engine.pollHandshake(1_000L))
        assertTrue(engine.handshakeFresh())
        val traffic = engine.trafficSnapshot()
        // With one handshake and no persistent keepalive, this GoBackend reports 148 bytes sent
        // and 92 bytes received, so both counters are positive.
        assertTrue(traffic.bytesUp > 0 && traffic.bytesDown > 0)

        engine.stop()
        assertEquals(TunnelState.Idle, engine.state.value)
        assertFalse(engine.handshakeConfirmed)
        assertEquals(TrafficSnapshot.ZERO, engine.trafficSnapshot())
    }
}

/** The config the stand-in backend runs, null while it is down: the engine's backend is private. */
internal fun WireGuardTunnelEngine.backendConfig(): Config? {
    // Kotlin keeps a by-lazy property's delegate in a field named after the property plus
    // $delegate. Reading lazy.value creates the backend if the engine never used it.
    val lazy = WireGuardTunnelEngine::class.java.getDeclaredField("backend\$delegate")
        .apply { isAccessible = true }.get(this) as Lazy<*>
    // GoBackend's private config field holds the applied config and is set back to null when the
    // tunnel goes down.
    return GoBackend::class.java.getDeclaredField("config")
        .apply { isAccessible = true }.get(lazy.value) as Config?
}
