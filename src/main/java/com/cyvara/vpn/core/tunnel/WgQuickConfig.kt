/*
 * Turns TunnelParams into a WireGuard plan. plan checks the three required fields and collects
 * notes about defaults. If a field is missing, it returns a TUN_ONLY plan with no text; otherwise
 * it builds wg-quick text from the values, filling gaps with TunnelParams defaults. format wraps
 * plan and fails when no text was built. The top-level helpers normalize endpoints and CIDRs, and
 * they give TUN_ONLY mode a single host route for the resolved address.
 */
package com.cyvara.vpn.core.tunnel

import com.cyvara.vpn.core.mode.ProductMode

/**
 * 将 [TunnelParams] 格式化为 wg-quick 文本。
 *
 * 完整性判定（三项缺一不可，才可进入 WIREGUARD）：
 * - client_private_key
 * - server_pubkey（Peer PublicKey）
 * - endpoint
 *
 * address、allowed_ips、dns、mtu、keepalive 缺省时使用默认值，并记入 notes。
 */
object WgQuickConfig {

    /** 三项必填字段检查；缺失时仅建 TUN，不生成 wg-quick 文本 */
    fun plan(params: TunnelParams): WgConfigPlan {
        val missing = mutableListOf<String>()
        val notes = mutableListOf<String>()

        // Blank counts as missing. These values are dereferenced with !! further down, which only
        // happens after the missing check has confirmed that all three are present.
        val privateKey = params.clientPrivateKey?.takeIf { it.isNotBlank() }
        if (privateKey == null) missing.add("client_private_key")

        val publicKey = params.serverPublicKey?.takeIf { it.isNotBlank() }
        if (publicKey == null) missing.add("server_pubkey")

        val endpoint = params.endpoint?.takeIf { it.isNotBlank() }
        if (endpoint == null) missing.add("endpoint")

        // A non-blank interfaceAddress takes precedence over assignedAddress. This value only
        // decides the note; the address written to the text comes from resolvedAddress().
        val address = listOfNotNull(params.interfaceAddress, params.assignedAddress)
            .firstOrNull { it.isNotBlank() }
        if (address.isNullOrBlank()) {
            notes.add("Address 默认 10.7.0.2/32")
        }

        val allowedIps = params.allowedIps
        if (allowedIps.isEmpty()) {
            notes.add("AllowedIPs 默认 ${TunnelParams.DEFAULT_ALLOWED_IPS.joinToString(", ")}")
        }

        val dns = params.dns
        if (dns.isEmpty()) {
            notes.add("DNS 默认 ${TunnelParams.DEFAULT_DNS.joinToString(", ")}（禁止留空以免回落到运营商 DNS）")
        }
        if (params.productMode == ProductMode.GLOBAL && dns.isNotEmpty()) {
            notes.add("全局模式强制隧道 DNS ${dns.joinToString(", ")}")
        }

        if (params.excludedCidrs.isNotEmpty()) {
            notes.add("excludeRoute ${params.excludedCidrs.joinToString(", ")}")
        }

        // Notes are gathered before this return, so a TUN_ONLY plan still explains its defaults.
        // Missing fields appear in check order: private key, server key, endpoint.
        if (missing.isNotEmpty()) {
            return WgConfigPlan(
                mode = DataPlaneMode.TUN_ONLY,
                wgQuick = null,
                missingFields = missing,
                notes = notes,
            )
        }

        val resolvedAddress = params.resolvedAddress()
        val resolvedAllowed = allowedIps.ifEmpty { TunnelParams.DEFAULT_ALLOWED_IPS }
        val resolvedDns = dns.ifEmpty { TunnelParams.DEFAULT_DNS }
        val keepalive = params.persistentKeepalive ?: TunnelParams.DEFAULT_KEEPALIVE
        val mtu = params.mtu ?: TunnelParams.DEFAULT_MTU

        val endpointValue = normalizeEndpoint(endpoint!!)

        val text = buildString {
            appendLine("[Interface]")
            appendLine("PrivateKey = ${privateKey!!.trim()}")
            appendLine("Address = $resolvedAddress")
            appendLine("DNS = ${resolvedDns.joinToString(", ")}")
            // The ExcludedApplications line is written only when the list is non-empty.
            if (params.excludedApplications.isNotEmpty()) {
                appendLine("ExcludedApplications = ${params.excludedApplications.joinToString(", ")}")
            }
            appendLine("MTU = $mtu")
            appendLine()
            appendLine("[Peer]")
            appendLine("PublicKey = ${publicKey!!.trim()}")
            appendLine("Endpoint = $endpointValue")
            appendLine("AllowedIPs = ${resolvedAllowed.joinToString(", ")}")
            appendLine("PersistentKeepalive = $keepalive")
        }

        return WgConfigPlan(
            mode = DataPlaneMode.WIREGUARD,
            wgQuick = text,
            missingFields = emptyList(),
            notes = notes,
        )
    }

    /** 生成 wg-quick 文本；配置不完整时抛出 IllegalStateException */
    fun format(params: TunnelParams): String {
        val plan = plan(params)
        // When plan returns null text, error throws IllegalStateException with the missing field
        // names joined by commas.
        return plan.wgQuick ?: error(
            "WireGuard 配置不完整：${plan.missingFields.joinToString()}",
        )
    }
}

/**
 * With brackets, "[fe80::1]:51820" is kept as is, while "[fe80::1]" becomes "[fe80::1]:" followed
 * by defaultPort. A bare "fe80::1" has more than one colon, so it is bracketed and defaultPort is
 * added. An empty or blank input comes back empty.
 */
fun normalizeEndpoint(raw: String, defaultPort: Int = TunnelParams.DEFAULT_PORT): String {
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

/**
 * The check is true only for prefix 0 combined with one of three literal zero-address spellings,
 * compared after trimming and lowercasing.
 */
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
    if (route.isDefaultCatchAll()) {
        error(
            "TUN_ONLY 禁止安装默认路由 ${route.cidr}（会导致设备无法上网）",
        )
    }
    return listOf(route)
}

/**
 * This uses the same resolvedAddress() as the plan's Address line, so the TUN route matches the
 * configured interface address.
 */
fun tunOnlyRoutes(params: TunnelParams): List<InetRoute> {
    return tunOnlyRoutesForAddress(params.resolvedAddress())
}
