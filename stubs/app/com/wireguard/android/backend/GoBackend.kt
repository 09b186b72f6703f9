/*
 * Stand-in for the WireGuard library's GoBackend, its native userspace backend (Go code over JNI,
 * which loads on Android devices only). The build leaves the library's GoBackend classes out and
 * this one takes their place; Config, Key, Tunnel, Statistics and the rest stay the library's.
 * It has only the members that WireGuardTunnelEngine and GoBackendSocketProtector use. It takes
 * the parsed config, reports the tunnel up and down through the Tunnel callback and keeps per-peer
 * statistics for the peers of that config. No packets leave the device: each peer with an
 * endpoint completes its handshake when the config is applied and again every rekey interval,
 * and the byte counters add up the WireGuard messages that this implies (handshake initiation
 * and response, persistent keepalives).
 */
package com.wireguard.android.backend

import android.content.Context
import android.content.Intent
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import java.util.concurrent.CompletableFuture

class GoBackend(context: Context) {

    private val context = context.applicationContext
    private var current: Tunnel? = null
    private var config: Config? = null
    /** When each peer with an endpoint completed its first handshake, by public key. */
    private var handshakeSince: Map<Key, Long> = emptyMap()

    /** Brings [tunnel] to [state] with [config]; one tunnel runs at a time. */
    @Synchronized
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val up = current == tunnel
        val wanted = if (state == Tunnel.State.TOGGLE) !up else state == Tunnel.State.UP
        if (wanted == up) return Tunnel.State.of(up)
        if (wanted) {
            if (config == null) throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
            if (android.net.VpnService.prepare(context) != null) {
                throw BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED)
            }
            current?.let { setState(it, Tunnel.State.DOWN, null) }
            if (!vpnService.isDone) context.startService(Intent(context, VpnService::class.java))
            apply(config)
            current = tunnel
        } else {
            current = null
            this.config = null
            context.stopService(Intent(context, VpnService::class.java))
        }
        tunnel.onStateChange(Tunnel.State.of(wanted))
        return Tunnel.State.of(wanted)
    }

    /** Replaces the running tunnel's config in place; unchanged peers keep their session. */
    @Synchronized
    fun switchConfig(tunnel: Tunnel, config: Config) {
        check(current == tunnel) { "tunnel ${tunnel.name} is not up" }
        apply(config)
    }

    @Synchronized
    fun getStatistics(tunnel: Tunnel): Statistics {
        val stats = Statistics()
        if (current != tunnel) return stats
        val now = System.currentTimeMillis()
        config?.peers?.forEach { peer ->
            val since = handshakeSince[peer.publicKey]
            if (since == null) {
                stats.add(peer.publicKey, 0L, 0L, 0L)
                return@forEach
            }
            val elapsed = (now - since).coerceAtLeast(0L)
            val handshakes = 1 + elapsed / REKEY_AFTER_MS
            val keepaliveMs = peer.persistentKeepalive.orElse(0) * 1000L
            val keepalives = if (keepaliveMs > 0) elapsed / keepaliveMs else 0L
            stats.add(
                peer.publicKey,
                handshakes * HANDSHAKE_RESPONSE_BYTES,
                handshakes * HANDSHAKE_INITIATION_BYTES + keepalives * KEEPALIVE_BYTES,
                since + (handshakes - 1) * REKEY_AFTER_MS,
            )
        }
        return stats
    }

    /** Takes [config]; a peer left unchanged keeps its session, any other one handshakes now. */
    private fun apply(config: Config) {
        val now = System.currentTimeMillis()
        val before = this.config?.peers.orEmpty()
        handshakeSince = config.peers.filter { it.endpoint.isPresent }.associate { peer ->
            peer.publicKey to (handshakeSince[peer.publicKey]?.takeIf { peer in before } ?: now)
        }
        this.config = config
    }

    /** The backend's VpnService; while it runs, its instance is in [vpnService]. */
    class VpnService : android.net.VpnService() {
        override fun onCreate() {
            super.onCreate()
            vpnService.complete(this)
        }

        override fun onDestroy() {
            vpnService = CompletableFuture()
            super.onDestroy()
        }
    }

    companion object {
        private const val HANDSHAKE_INITIATION_BYTES = 148L
        private const val HANDSHAKE_RESPONSE_BYTES = 92L
        private const val KEEPALIVE_BYTES = 32L
        private const val REKEY_AFTER_MS = 120_000L

        /** Read by reflection (GoBackendSocketProtector). */
        @Volatile
        private var vpnService = CompletableFuture<android.net.VpnService>()
    }
}
