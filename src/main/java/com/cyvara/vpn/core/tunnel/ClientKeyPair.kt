/*
 * Holds a client key pair as public and private key strings.
 */
package com.cyvara.vpn.core.tunnel

data class ClientKeyPair(
    val publicKey: String,
    val privateKey: String,
)
