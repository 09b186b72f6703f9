package com.cyvara.vpn.core.tunnel

import kotlinx.coroutines.flow.StateFlow

/**
 * Abstracts the WireGuard data plane so the rest of the app depends on a single
 * seam.
 */
interface TunnelEngine {
    /** Live tunnel state. */
    val state: StateFlow<TunnelState>

    /** High-level description of the last failure, if any. */
    val lastError: StateFlow<String?>

    /** Generate a client key pair. */
    fun createClientKeyPair(): ClientKeyPair

    /** Whether the running engine can move real traffic. */
    val dataPlaneMode: DataPlaneMode

    /**
     * True once a running engine has observed a live data plane since start.
     * Defaults to false.
     */
    val handshakeConfirmed: Boolean get() = false

    /**
     * Whether the data plane is healthy right now. Defaults to the cached
     * [handshakeConfirmed] value.
     */
    fun handshakeFresh(): Boolean = handshakeConfirmed

    /**
     * Transport-only handshake probe, sampled for up to [sampleWaitMs].
     * Defaults to [handshakeConfirmed].
     */
    suspend fun pollHandshake(sampleWaitMs: Long = 200L): Boolean = handshakeConfirmed

    /** Start (or restart) the tunnel with fully-materialized parameters. */
    suspend fun start(params: TunnelParams)

    /** Tear down the tunnel. */
    suspend fun stop()

    /** Switch the running tunnel to new [TunnelParams]. Defaults to [start]. */
    suspend fun switchTo(params: TunnelParams) {
        // A plain restart by default: no stop() is issued before start(), so an engine that must
        // tear down first, or can swap peers without dropping the interface, overrides this.
        start(params)
    }

    /** Traffic counters for the current tunnel. Defaults to [TrafficSnapshot.ZERO]. */
    fun trafficSnapshot(): TrafficSnapshot = TrafficSnapshot.ZERO

    /** Short diagnostics note from the last start attempt; null when not applicable. */
    val lastStartNotes: String?
        get() = null
}
