package com.cyvara.vpn.core.update

// key-value store keys for the update state. keys carry platform and channel so
// different tracks never compete.
object UpdateStoreKeys {
    fun floor(platform: String, channel: String): String =
        "update-manifest:$platform:$channel"

    // the payload body of the floor-advancing artifact
    fun body(platform: String, channel: String): String =
        "update-body:$platform:$channel"

    fun minSupported(platform: String, channel: String): String =
        "update-min:$platform:$channel"

    // min-version gate — build
    fun minSupportedBuild(platform: String, channel: String): String =
        "update-min-build:$platform:$channel"

    fun skip(platform: String, channel: String): String =
        "update-skip:$platform:$channel"

    fun etag(platform: String, channel: String): String =
        "update-etag:$platform:$channel"

    // server hold keyed by version AND build
    fun serverHold(platform: String, channel: String, version: String, build: Long = 0L): String =
        "update-server-hold:$platform:$channel:$version@$build"

    // selected update channel
    const val CHANNEL = "update-channel"

    // per-install id
    const val INSTALL_ID = "update-install-id"

    // preference check interval in seconds
    const val INTERVAL = "update-interval-seconds"
}
