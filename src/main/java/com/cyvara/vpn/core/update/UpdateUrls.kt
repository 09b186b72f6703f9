package com.cyvara.vpn.core.update

import java.net.URLEncoder

// builds the api query and the static-file fallback paths from a source base.
object UpdateUrls {

    // api query: <base>/api/v1/updates?platform=&channel=&current=&build=
    fun api(base: String, platform: String, channel: String, current: String, build: Long = 0): String {
        val b = base.trim().trimEnd('/').let { if (it.endsWith("/api/v1")) it else "$it/api/v1" }
        // the installed build is sent along, never negative
        return "$b/updates?platform=$platform&channel=$channel" +
            "&current=${URLEncoder.encode(current, Charsets.UTF_8)}&build=${build.coerceAtLeast(0)}"
    }

    // static immutable file: <base>/<platform>-<channel>.json
    fun file(base: String, platform: String, channel: String): String =
        "${base.trim().trimEnd('/')}/$platform-$channel.json"

    fun fileDigest(base: String, platform: String, channel: String): String =
        "${file(base, platform, channel)}.sha256"
}
