package com.cyvara.vpn.core.tunnel

import kotlinx.coroutines.flow.StateFlow
import java.security.SecureRandom
import java.util.Base64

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

/**
 * Fabricates a *structurally plausible* X25519 key pair from secure random,
 * WITHOUT a crypto library. This is NOT a real WireGuard key pair (it is not
 * derived from a private scalar, and the "public" is independent random
 * bytes).
 */
fun generatePlaceholderKeyPair(): ClientKeyPair {
    val random = SecureRandom()
    return ClientKeyPair(
        privateKey = generatePlaceholderKeyPairKey(random),
        publicKey = generatePlaceholderKeyPairKey(random),
    )
}

private fun generatePlaceholderKeyPairKey(random: SecureRandom): String {
    val bytes = ByteArray(32)
    random.nextBytes(bytes)
    // Standard X25519 clamping: clear the low three bits of byte 0.
    bytes[0] = (bytes[0].toInt() and 0xF8).toByte()
    // Clear the top bit and set bit 6 of byte 31. Both keys are clamped, including the "public"
    // one.
    bytes[31] = ((bytes[31].toInt() and 0x7F) or 0x40).toByte()
    // 32 bytes encode to 44 Base64 characters with one trailing '='.
    return Base64.getEncoder().encodeToString(bytes)
}
