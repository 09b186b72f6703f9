/*
 * Maps a credential response's HTTP status, body and Retry-After header to a CredentialOutcome. A
 * 200 parses the body, 401 asks for a token refresh, 404 falls back to WireGuard, and 429 and some
 * 503s schedule a retry; everything else is rejected with a fixed message.
 */
package com.cyvara.vpn.core.transport

import com.cyvara.vpn.core.api.RateLimit

object CredentialErrors {
    fun interpret(
        httpCode: Int,
        body: String?,
        retryAfterHeader: String?,
    ): CredentialOutcome =
        when (httpCode) {
            200 -> {
                // A null body or a parse failure both become Rejected instead of throwing.
                runCatching { CredentialOutcome.Ready(TransportSecretsParser.parse(checkNotNull(body) { "empty credential body" })) }
                    .getOrElse { CredentialOutcome.Rejected("传输凭据无法解析") }
            }
            401 -> CredentialOutcome.Refresh
            404 -> CredentialOutcome.FallbackWireGuard
            429 -> CredentialOutcome.RetryAfter(retryAfterMs(retryAfterHeader))
            503 -> {
                if (RateLimit.shouldRetry(httpCode, body)) {
                    CredentialOutcome.RetryAfter(retryAfterMs(retryAfterHeader))
                } else {
                    CredentialOutcome.Rejected("传输凭据请求失败（HTTP $httpCode）")
                }
            }
            400 -> CredentialOutcome.Rejected("会话标识无效，无法获取传输凭据")
            else -> CredentialOutcome.Rejected("传输凭据请求失败（HTTP $httpCode）")
        }

    fun retryAfterMs(header: String?): Long {
        return RateLimit.waitMs(header)
    }
}
