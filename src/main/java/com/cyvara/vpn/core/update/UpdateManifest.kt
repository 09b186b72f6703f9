/*
 * Holds one update manifest: channel settings, a latest release and an optional fallback, with
 * minSupportedBuild defaulting to 0 and minSupportedBuildSpecified to false.
 */
package com.cyvara.vpn.core.update

data class UpdateManifest(
    val platform: String,
    val channel: String,
    val minSupported: String,
    val storeUrl: String,
    val checkIntervalSeconds: Long,
    val latest: UpdateRelease,
    val fallback: UpdateRelease?,
    val documentVersion: Long,
    val minSupportedBuild: Long = 0,
    val minSupportedBuildSpecified: Boolean = false,
)
