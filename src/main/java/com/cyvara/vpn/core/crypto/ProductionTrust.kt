package com.cyvara.vpn.core.crypto

import com.cyvara.vpn.core.util.normalizeBaseUrl

/**
 * Release trust decisions for the control-plane origin. The rules fail closed
 * to the production origin.
 */
internal object ProductionTrust {
    const val PRODUCTION_API_BASE = "https://api.vpn-service.example/api/v1/"
    const val PRODUCTION_API_HOST = "api.vpn-service.example"
    const val UNCONFIGURED_ORIGIN = "https://unconfigured.invalid/api/v1/"
    const val EMPTY_DISCOVERY_MESSAGE =
        "未配置签名服务目录，已拒绝连接。正式版必须在应用内预置公钥引导，不能回退到共享 HMAC，也不能使用模拟器地址。"
    const val CLEARTEXT_REJECTED_MESSAGE = "正式版只接受 HTTPS 控制面地址"

    fun isUnconfigured(raw: String?): Boolean =
        raw?.contains("unconfigured.invalid", ignoreCase = true) == true

    fun editableBaseUrl(resolved: String): String =
        if (isUnconfigured(resolved)) "" else resolved

    /**
     * Picks the first usable stored or configured origin and re-derives it with
     * the production fallback: without cleartext permission anything missing,
     * invalid or plain HTTP falls back to the production origin.
     */
    fun startupBaseUrl(stored: String?, configured: String, allowCleartext: Boolean): String {
        // The stored value takes precedence over the configured one. Blank or placeholder entries
        // are skipped, so a placeholder stored value falls through to the configured origin.
        val existing = listOf(stored, configured)
            .map { it?.trim().orEmpty() }
            .firstOrNull { it.isNotEmpty() && !isUnconfigured(it) }
            .orEmpty()
        if (existing.isEmpty()) {
            // When cleartext is allowed, an empty choice yields the placeholder origin instead of
            // production. editableBaseUrl then shows it as an empty field.
            return if (!allowCleartext) PRODUCTION_API_BASE else UNCONFIGURED_ORIGIN
        }
        return try {
            val normalized = normalizeBaseUrl(existing, allowCleartext)
            // Plain HTTP is rechecked after normalizing and replaced by production unless
            // cleartext is allowed.
            if (!allowCleartext && normalized.startsWith("http://")) PRODUCTION_API_BASE else normalized
        } catch (_: IllegalArgumentException) {
            if (!allowCleartext) PRODUCTION_API_BASE else UNCONFIGURED_ORIGIN
        }
    }

    /**
     * After a failed signed discovery, HTTP and configured HTTPS hosts are kept;
     * every other case returns to the production host.
     */
    fun hostAfterFailedDiscovery(scheme: String, host: String): String =
        when {
            scheme.equals("http", ignoreCase = true) -> host
            // Among HTTPS hosts, only the placeholder host is rejected. Any other scheme maps to
            // the production host.
            scheme.equals("https", ignoreCase = true) &&
                !host.equals("unconfigured.invalid", ignoreCase = true) -> host
            else -> PRODUCTION_API_HOST
        }

    /**
     * Connections are blocked unless discovery or legacy HMAC is available.
     */
    fun blocksConnection(discoveryEnabled: Boolean, allowLegacyHmac: Boolean): Boolean =
        !discoveryEnabled && !allowLegacyHmac
}
