/*
 * Carries one fetch result: a status code plus a nullable body, tag and retry hints.
 */
package com.cyvara.vpn.core.update

data class UpdateFetch(
    val code: Int,
    val body: String?,
    val etag: String?,
    val retryAfterSeconds: Long?,
    val retryAfterHeader: String? = null,
    val rateLimitReset: String? = null,
)
