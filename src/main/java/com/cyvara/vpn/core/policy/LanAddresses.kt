/*
 * Classifies host strings as literal IPv4 or IPv6 addresses and tests them against private,
 * loopback and link-local ranges. IPv4 is parsed into four octets; IPv6 is only recognized by its
 * shape.
 */
package com.cyvara.vpn.core.policy

/** RFC1918 / loopback / link-local checks. */
object LanAddresses {
    fun isLiteralIp(host: String): Boolean {
        val h = host.trim()
        return parseIpv4(h) != null || looksLikeIpv6(h)
    }

    fun isLanOrLoopback(host: String): Boolean {
        val h = host.trim().substringBefore('/')
        val v4 = parseIpv4(h)
        if (v4 != null) return isPrivateOrLocalIpv4(v4)
        if (looksLikeIpv6(h)) return isPrivateOrLocalIpv6(h)
        return false
    }

    fun parseIpv4(raw: String): IntArray? {
        val parts = raw.split('.')
        if (parts.size != 4) return null
        return IntArray(4) { i ->
            parts[i].toIntOrNull()?.takeIf { it in 0..255 } ?: return null
        }
    }

    fun looksLikeIpv6(raw: String): Boolean {
        if (raw.isEmpty() || raw.contains('.')) return false
        return raw.contains(':')
    }

    fun isPrivateOrLocalIpv4(octets: IntArray): Boolean {
        val a = octets[0]
        val b = octets[1]
        return when {
            a == 10 -> true
            a == 127 -> true
            a == 172 && b in 16..31 -> true
            a == 192 && b == 168 -> true
            a == 169 && b == 254 -> true
            a == 0 -> true
            else -> false
        }
    }

    fun isPrivateOrLocalIpv6(raw: String): Boolean {
        val lower = raw.lowercase()
        return lower == "::1" ||
            lower == "" ||
            lower == "::" ||
            lower.startsWith("") ||
            lower.startsWith("") ||
            lower.startsWith("")
    }
}
