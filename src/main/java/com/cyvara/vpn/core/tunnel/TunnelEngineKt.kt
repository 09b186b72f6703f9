@file:JvmName("TunnelEngineKt")

package com.cyvara.vpn.core.tunnel

import java.security.SecureRandom
import java.util.Base64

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
