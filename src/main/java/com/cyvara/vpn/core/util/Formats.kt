/*
 * Display and validation helpers: byte counts shown to the user, and the control-plane base URL
 * checked before use.
 */
package com.cyvara.vpn.core.util

import com.cyvara.vpn.core.crypto.ProductionTrust
import com.cyvara.vpn.core.model.EntitlementsPresentation
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** 流量字节数的展示形式，与权益页一致。 */
fun formatBytes(bytes: Long): String = EntitlementsPresentation.compactBytes(bytes)

/**
 * 控制面基址规范化：去空白、补末尾 `/`。非 http(s)、缺主机、路径不含 `/api/v1`，
 * 或未允许明文时的 http 地址，抛 [IllegalArgumentException]。
 */
fun normalizeBaseUrl(raw: String, allowCleartext: Boolean): String {
    val url = raw.trim().toHttpUrlOrNull() ?: throw IllegalArgumentException("无效的控制面地址")
    require(allowCleartext || url.isHttps) { ProductionTrust.CLEARTEXT_REJECTED_MESSAGE }
    val path = url.encodedPath.trimEnd('/') + "/"
    require("/api/v1/" in path) { "控制面地址需包含 /api/v1/" }
    // Query and fragment are dropped, so the result ends with that path.
    return url.newBuilder().encodedPath(path).query(null).fragment(null).build().toString()
}
