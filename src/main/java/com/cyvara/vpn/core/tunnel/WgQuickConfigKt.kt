@file:JvmName("WgQuickConfigKt")

package com.cyvara.vpn.core.tunnel

fun normalizeEndpoint(raw: String, defaultPort: Int = 51820): String {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return trimmed
    if (trimmed.startsWith("[")) {
        val end = trimmed.indexOf(']')
        return if (end > 0) {
            val rest = trimmed.substring(end + 1)
            if (rest.startsWith(":") && rest.drop(1).toIntOrNull() != null) trimmed
            else trimmed.substring(0, end + 1) + ":$defaultPort"
        } else {
            "[$trimmed]:$defaultPort"
        }
    }
    val colons = trimmed.count { it == ':' }
    return when {
        colons == 0 -> "$trimmed:$defaultPort"
        colons == 1 -> {
            val portPart = trimmed.substringAfterLast(':')
            if (portPart.toIntOrNull() != null) trimmed else "$trimmed:$defaultPort"
        }
        // 多个冒号视为裸 IPv6 地址，加方括号后补默认端口
        else -> "[$trimmed]:$defaultPort"
    }
}

fun normalizeCidr(address: String): String {
    val trimmed = address.trim()
    if (trimmed.contains('/')) return trimmed
    val isV6 = trimmed.contains(':')
    return trimmed + if (isV6) "/128" else "/32"
}

fun parseCidr(address: String): Pair<String, Int> {
    val normalized = normalizeCidr(address)
    val slash = normalized.lastIndexOf('/')
    val ip = normalized.substring(0, slash)
    val prefix = normalized.substring(slash + 1).toIntOrNull() ?: if (ip.contains(':')) 128 else 32
    return ip to prefix
}

fun isDefaultCatchAllRoute(address: String, prefixLength: Int): Boolean {
    val ip = address.trim().lowercase()
    return prefixLength == 0 && (
        ip == "0.0.0.0" ||
            ip == "::" ||
            ip == "0:0:0:0:0:0:0:0"
        )
}

fun tunOnlyRoutesForAddress(addressCidr: String): List<InetRoute> {
    val (ip, prefix) = parseCidr(addressCidr)
    val route = InetRoute(ip, prefix)
    // With no working peer, a catch-all route would send all device traffic into the TUN and cut
    // off connectivity.
    if (route.isDefaultCatchAll()) {
        error(
            "TUN_ONLY 禁止安装默认路由 ${route.cidr}（会导致设备无法上网）",
        )
    }
    return listOf(route)
}

fun tunOnlyRoutes(params: TunnelParams): List<InetRoute> {
    return tunOnlyRoutesForAddress(params.resolvedAddress())
}
