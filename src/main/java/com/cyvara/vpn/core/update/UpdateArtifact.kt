package com.cyvara.vpn.core.update

/**
 * One downloadable package of a release. [abi] is a device ABI such as "arm64-v8a", or
 * "universal" for a package that runs on every device; [sha256] is the lowercase hex digest of
 * the file at [url].
 */
data class UpdateArtifact(
    val abi: String,
    val url: String,
    val sha256: String,
)
