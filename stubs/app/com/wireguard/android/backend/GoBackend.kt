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
import com.wireguard.config.Peer
import com.wireguard.crypto.Key
import java.util.concurrent.CompletableFuture

class GoBackend(context: Context) {

    private val context = context.applicationContext
    private var current: Tunnel? = null
    private var peers: Map<Key, PeerState> = emptyMap()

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
            peers = peerStates(config)
            current = tunnel
        } else {
            current = null
            peers = emptyMap()
            context.stopService(Intent(context, VpnService::class.java))
        }
        tunnel.onStateChange(Tunnel.State.of(wanted))
        return Tunnel.State.of(wanted)
    }

    /** Replaces the running tunnel's config in place; unchanged peers keep their session. */
    @Synchronized
    fun switchConfig(tunnel: Tunnel, config: Config) {
        check(current == tunnel) { "tunnel ${tunnel.name} is not up" }
        peers = peerStates(config)
    }

    @Synchronized
    fun getStatistics(tunnel: Tunnel): Statistics {
        val stats = Statistics()
        if (current != tunnel) return stats
        val now = System.currentTimeMillis()
        peers.forEach { (key, peer) ->
            if (peer.since == 0L) {
                stats.add(key, 0L, 0L, 0L)
                return@forEach
            }
            val elapsed = (now - peer.since).coerceAtLeast(0L)
            val handshakes = 1 + elapsed / REKEY_AFTER_MS
            val keepalives = if (peer.keepaliveSeconds > 0) elapsed / (peer.keepaliveSeconds * 1000L) else 0L
            stats.add(
                key,
                handshakes * HANDSHAKE_RESPONSE_BYTES,
                handshakes * HANDSHAKE_INITIATION_BYTES + keepalives * KEEPALIVE_BYTES,
                peer.since + (handshakes - 1) * REKEY_AFTER_MS,
            )
        }
        return stats
    }

    private fun peerStates(config: Config): Map<Key, PeerState> {
        val now = System.currentTimeMillis()
        return config.peers.associate { peer ->
            val kept = peers[peer.publicKey]?.takeIf { it.peer == peer }
            peer.publicKey to (kept ?: PeerState(peer, if (peer.endpoint.isPresent) now else 0L))
        }
    }

    /** [since] is when the peer's first handshake completed; 0 for a peer with no endpoint. */
    private class PeerState(val peer: Peer, val since: Long) {
        val keepaliveSeconds: Int = peer.persistentKeepalive.orElse(0)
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
