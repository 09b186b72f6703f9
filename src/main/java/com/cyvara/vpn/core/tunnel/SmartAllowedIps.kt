/*
 * Builds the list of prefixes a tunnel should route. If an explicit proxy list is given, that list
 * is used; otherwise the default routes are used with the direct CIDRs carved out. Text CIDRs are
 * parsed into a masked BigInteger base, a prefix length and an address width of 32 or 128. They
 * are subtracted by recursive halving and then formatted back to strings. routesCover reuses the
 * same parser and containment test to check whether an address lies inside a route list.
 */
package com.cyvara.vpn.core.tunnel

import java.math.BigInteger

/**
 * 智能模式：从全隧道路由中减去直连 CIDR，得到隧道路由列表。
 *
 * IPv4 默认路由直接排除直连网段；IPv6 默认路由先收窄为 [IPV6_GLOBAL_UNICAST] 再排除直连网段。
 */
object SmartAllowedIps {

    /** IPv6 全球单播地址段，智能模式下替代 ::/0。 */
    const val IPV6_GLOBAL_UNICAST = "2000::/3"

    /**
     * Upper bound on the merged route count; forTunnel throws IllegalArgumentException above it.
     */
    private const val MAX_PREFIXES = 256

    /**
     * base is already masked to prefix; bits (32 or 128) tells the families apart, and prefixes of
     * different widths never cover each other.
     */
    private data class Prefix(val base: BigInteger, val prefix: Int, val bits: Int)

    /**
     * @param fullTunnel 全隧道路由（IPv4+IPv6）
     * @param directCidrs 直连 CIDR（含 IPv4/IPv6）
     * @param proxyCidrs 强制代理网段；非空且不含默认路由时直接使用
     */
    fun forTunnel(
        fullTunnel: List<String>,
        directCidrs: List<String>,
        proxyCidrs: List<String>,
    ): List<String> {
        /**
         * Explicit proxy CIDRs win only when at least one is non-blank and none is a default
         * route; they are deduplicated but not parsed or validated.
         */
        val explicitProxy = proxyCidrs.map { it.trim() }.filter { it.isNotEmpty() }
        if (explicitProxy.isNotEmpty() && explicitProxy.none(::isDefaultRoute)) {
            return explicitProxy.distinct()
        }

        val tunnel = fullTunnel.map { it.trim() }.filter { it.isNotEmpty() }
        /**
         * An empty fullTunnel counts as asking for both default routes.
         */
        val needsIpv4Default =
            tunnel.isEmpty() || tunnel.any { it == "0.0.0.0/0" }
        val needsIpv6Default = tunnel.isEmpty() || tunnel.any { it == "::/0" }

        val ipv4 = if (needsIpv4Default) {
            subtract(
                "0.0.0.0/0",
                directCidrs.filter { it.isNotBlank() && !it.contains(':') },
            ).flatMap {
                // With nothing to exclude, the default route goes in as its two halves, never as /0.
                if (isDefaultRoute(it)) listOf("0.0.0.0/1", "128.0.0.0/1") else listOf(it)
            }
        } else {
            // Without an IPv4 default, non-default IPv4 entries of fullTunnel pass through
            // untouched and direct CIDRs are ignored.
            tunnel.filter { !it.contains(':') && !isDefaultRoute(it) }
        }

        val directV6 = directCidrs.map { it.trim() }.filter { it.contains(':') }
        val ipv6 = when {
            !needsIpv6Default -> tunnel.filter { it.contains(':') && !isDefaultRoute(it) }
            // With no IPv6 exclusions, the whole global unicast block is routed as one prefix.
            directV6.isEmpty() -> listOf(IPV6_GLOBAL_UNICAST)
            else -> subtract(IPV6_GLOBAL_UNICAST, directV6)
        }

        val merged = (ipv4 + ipv6).distinct()
        /**
         * Both checks throw IllegalArgumentException, so callers receive either a usable list or
         * an exception.
         */
        require(merged.none(::isDefaultRoute)) { "智能模式不能安装 /0 路由" }
        require(merged.size <= MAX_PREFIXES) { "智能模式排除网段后路由过多，已拒绝连接" }
        return merged
    }

    /** 是否为 IPv4 或 IPv6 默认路由。 */
    fun isDefaultRoute(cidr: String): Boolean {
        val trimmed = cidr.trim()
        return trimmed == "0.0.0.0/0" || trimmed == "::/0"
    }

    /** 目标 IP 是否已被隧道路由列表覆盖。 */
    fun routesCover(routes: List<String>, ip: String): Boolean {
        // A bare address becomes a host prefix, /32 or /128, so it can go through the same parser.
        val target = parse(
            if (ip.contains('/')) ip else ip + if (ip.contains(':')) "/128" else "/32",
        )
        return routes.any { route ->
            val net = parse(route)
            // A route of the other family never matches; an unparsable route throws rather than
            // being skipped.
            net.bits == target.bits && covers(net, target)
        }
    }

    internal fun subtract(baseCidr: String, excludes: List<String>): List<String> {
        var pieces: List<Prefix> = listOf(parse(baseCidr))
        for (ex in excludes) {
            val ep = parse(ex.trim())
            // Once everything has been removed, pieces is empty, the comparison against null
            // fails, and all later excludes are skipped.
            if (ep.bits != pieces.firstOrNull()?.bits) {
                // IPv4 base 减去 IPv6 exclude（或反之），跳过
                continue
            }
            pieces = pieces.flatMap { subtractOne(it, ep) }
        }
        return pieces.map { format(it) }
    }

    private fun subtractOne(include: Prefix, exclude: Prefix): List<Prefix> {
        // Disjoint pieces stay whole and covered ones vanish; otherwise the include is halved and
        // each half is handled recursively until it is disjoint or covered.
        if (!overlaps(include, exclude)) return listOf(include)
        if (covers(exclude, include)) return emptyList()
        // 主机路由无法再拆分
        check(include.prefix < include.bits) { "无法从主机路由中排除更大的网段" }
        val (lo, hi) = split(include)
        return subtractOne(lo, exclude) + subtractOne(hi, exclude)
    }

    private fun overlaps(a: Prefix, b: Prefix): Boolean = covers(a, b) || covers(b, a)

    private fun covers(outer: Prefix, inner: Prefix): Boolean {
        if (outer.bits != inner.bits) return false
        if (outer.prefix > inner.prefix) return false
        return inner.base.and(mask(outer.prefix, outer.bits)) == outer.base
    }

    private fun split(prefix: Prefix): Pair<Prefix, Prefix> {
        val childPrefix = prefix.prefix + 1
        val half = BigInteger.ONE.shiftLeft(prefix.bits - childPrefix)
        val left = Prefix(prefix.base, childPrefix, prefix.bits)
        val right = Prefix(prefix.base.add(half), childPrefix, prefix.bits)
        return left to right
    }

    private fun mask(prefix: Int, bits: Int): BigInteger {
        // Prefix 0 keeps no network bits, so the mask is zero.
        if (prefix <= 0) return BigInteger.ZERO
        // Example for /8 of 32 bits: hostMask is 0x00FFFFFF, and XOR with all ones gives
        // 0xFF000000.
        val hostMask = BigInteger.ONE.shiftLeft(bits - prefix).subtract(BigInteger.ONE)
        return BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE).xor(hostMask)
    }

    private fun parse(cidr: String): Prefix {
        val trimmed = cidr.trim()
        val slash = trimmed.lastIndexOf('/')
        // lastIndexOf finds the final slash; slash > 0 rejects both a missing slash and an empty
        // host part.
        require(slash > 0) { "非法网段 $cidr" }
        val host = trimmed.substring(0, slash)
        val prefix = trimmed.substring(slash + 1).toIntOrNull()
            ?: error("非法前缀 $cidr")
        return if (host.contains(':')) {
            val base = parseV6(host)
            require(prefix in 0..128) { "非法前缀 $cidr" }
            Prefix(base.and(mask(prefix, 128)), prefix, 128)
        } else {
            val base = parseV4(host)
            require(prefix in 0..32) { "非法前缀 $cidr" }
            Prefix(base.and(mask(prefix, 32)), prefix, 32)
        }
    }

    private fun parseV4(host: String): BigInteger {
        val parts = host.split('.')
        require(parts.size == 4) { "非法 IPv4 $host" }
        var value = 0
        for (p in parts) {
            val octet = p.toIntOrNull() ?: error("非法 IPv4 $host")
            require(octet in 0..255) { "非法 IPv4 $host" }
            value = (value shl 8) or octet
        }
        return BigInteger.valueOf(value.toLong() and 0xFFFFFFFFL)
    }

    private fun parseV6(host: String): BigInteger {
        // A zone suffix after % is dropped before parsing.
        val withoutZone = host.substringBefore('%')
        require(!withoutZone.contains('.')) { "不支持内嵌 IPv4 的 IPv6 地址 $host" }
        val doubleColon = withoutZone.split("::")
        require(doubleColon.size <= 2) { "非法 IPv6 $host" }
        val left = parseV6Groups(host, doubleColon[0])
        val groups = if (doubleColon.size == 1) {
            require(left.size == 8) { "非法 IPv6 $host" }
            left
        } else {
            val right = parseV6Groups(host, doubleColon[1])
            val missing = 8 - left.size - right.size
            // The "::" must stand for at least one zero group. For 2001:db8::1, left has 2 groups
            // and right has 1, so 5 zeros are inserted; a bare "::" gives eight.
            require(missing >= 1) { "非法 IPv6 $host" }
            left + List(missing) { 0 } + right
        }
        require(groups.size == 8) { "非法 IPv6 $host" }
        var value = BigInteger.ZERO
        for (g in groups) {
            value = value.shiftLeft(16).add(BigInteger.valueOf(g.toLong()))
        }
        return value
    }

    private fun parseV6Groups(host: String, group: String): List<Int> {
        if (group.isEmpty()) return emptyList()
        return group.split(':').map { token ->
            require(token.length in 1..4) { "非法 IPv6 $host" }
            // toInt(16) throws NumberFormatException on non-hex tokens.
            val part = token.toInt(16)
            require(part in 0..0xFFFF)
            part
        }
    }

    /**
     * Width, not text, selects the family, so anything other than 32 bits is written as IPv6.
     */
    private fun format(prefix: Prefix): String =
        when (prefix.bits) {
            32 -> "${formatV4(prefix.base)}/${prefix.prefix}"
            else -> "${formatV6(prefix.base)}/${prefix.prefix}"
        }

    private fun formatV4(value: BigInteger): String {
        val n = value.toLong()
        return listOf(24, 16, 8, 0).joinToString(".") { shift ->
            ((n shr shift) and 0xFF).toString()
        }
    }

    private fun formatV6(value: BigInteger): String {
        var v = value
        val groups = IntArray(8)
        for (i in groups.indices.reversed()) {
            groups[i] = v.and(BigInteger.valueOf(0xFFFF)).toInt()
            v = v.shiftRight(16)
        }
        // Groups are written in lowercase hex without leading zeros or "::" compression, so
        // 2000::/3 prints as 2000:0:0:0:0:0:0:0/3.
        return groups.joinToString(":") { Integer.toHexString(it) }
    }
}
