/*
 * Separates a usable reply, an HTTP failure with its code and Retry-After, and a transport
 * IOException.
 */
package com.cyvara.vpn.core.api

import java.io.IOException

/** Raw outcome of one refresh POST. */
sealed class RefreshExchange {
    data class Ok(val body: String) : RefreshExchange()
    data class Status(val code: Int, val body: String?, val retryAfter: String? = null) : RefreshExchange()
    data class Network(val error: IOException) : RefreshExchange()
}
