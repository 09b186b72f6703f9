package com.cyvara.vpn.core.api

/**
 * Seam for the refresh POST: [OkHttpRefreshTransport] in production.
 */
fun interface RefreshTransport {
    /**
     * Network failures come back as Network, but OkHttpRefreshTransport still throws
     * SessionInvalidIOException.
     */
    fun exchange(url: String, refreshToken: String): RefreshExchange
}
