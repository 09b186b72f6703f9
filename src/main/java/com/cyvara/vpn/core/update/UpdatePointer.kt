package com.cyvara.vpn.core.update

/**
 * A hint naming the newest update document for one platform and channel: its signed document
 * version and the SHA-256 (lowercase hex) of the static file that carries it.
 */
data class UpdatePointer(
    val platform: String,
    val channel: String,
    val version: Long,
    val sha256: String,
)
