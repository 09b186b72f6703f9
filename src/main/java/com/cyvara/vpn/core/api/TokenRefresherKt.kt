package com.cyvara.vpn.core.api

import okhttp3.HttpUrl

/**
 * 支持 base 路径前缀（如反代 `/vpn`）：刷新端点 = path 中截至 `/api/v1/`（含）的前缀 + `auth/refresh`。
 * 例：`https://h/api/v1/` → `https://h/api/v1/auth/refresh`；`https://h/vpn/api/v1/` → `https://h/vpn/api/v1/auth/refresh`。
 */
internal fun HttpUrl.authRefreshUrl(): String {
    val path = encodedPath
    val marker = "/api/v1/"
    val idx = path.indexOf(marker)
    val newPath = if (idx >= 0) {
        path.substring(0, idx + marker.length) + "auth/refresh"
    } else {
        path.trimEnd('/').substringBeforeLast('/') + "/auth/refresh"
    }
    return newBuilder().encodedPath(newPath).query(null).fragment(null).build().toString()
}
