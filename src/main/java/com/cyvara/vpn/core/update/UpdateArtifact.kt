package com.cyvara.vpn.core.update

/**
 * One downloadable package of a release: [sha256] is the lowercase hex digest of the file at
 * [url]; [abis] are the device ABIs it runs on, none meaning every device.
 */
data class UpdateArtifact(
    val url: String,
    val sha256: String,
    val abis: List<String>,
)
