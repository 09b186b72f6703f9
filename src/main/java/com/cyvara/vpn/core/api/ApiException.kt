/*
 * Defines the error type for failed backend calls and the helpers that classify it.
 * parseApiException turns an HTTP status and raw body into an ApiException. The predicates then
 * test the status, error code, message or raw body text. Because of this, the message substitution
 * made during parsing decides what isDeviceCredentialRequired can recognize later.
 */
package com.cyvara.vpn.core.api

import com.cyvara.vpn.core.model.ApiErrorBody
import kotlinx.serialization.json.Json

const val DEVICE_CREDENTIAL_REQUIRED =
    "device_credential_required"
const val DEVICE_CREDENTIAL_REQUIRED_MESSAGE =
    "设备绑定凭证无效或缺失，无法连接"
const val UPGRADE_REQUIRED =
    "upgrade_required"

/**
 * 后端返回的错误（或本地归一化后的网络错误，httpCode = -1）。
 * [retryAfterMs] 仅 429 时由 Retry-After / RateLimit-Reset 推得。
 */
class ApiException(
    val httpCode: Int,
    val errorCode: String?,
    message: String,
    val rawBody: String? = null,
    val retryAfterMs: Long? = null,
) : Exception(message) {
    fun isUnauthorized(): Boolean = httpCode == 401

    /**
     * Either condition is enough, so an upgrade_required code counts on any status, not only 426.
     */
    fun isUpgradeRequired(): Boolean = httpCode == 426 || errorCode == UPGRADE_REQUIRED

    /**
     * The message comparison works because parseApiException sets this exact message on a 409
     * whenever the code is present or only appears quoted in the raw body.
     */
    fun isDeviceCredentialRequired(): Boolean =
        httpCode == 409 && (errorCode == DEVICE_CREDENTIAL_REQUIRED || message == DEVICE_CREDENTIAL_REQUIRED_MESSAGE)

    /** 402：流量用尽或订阅不可用。 */
    fun isQuota(): Boolean = httpCode == 402 || errorCode == QUOTA_EXHAUSTED

    /** 访问受限时展示的说明：订阅问题用服务端说明，其余按流量用尽。 */
    val accessMessage: String
        get() = if (errorCode == SUBSCRIPTION_REQUIRED) message ?: "订阅不可用" else "流量已用尽"
}

const val QUOTA_EXHAUSTED = "quota_exhausted"
const val SUBSCRIPTION_REQUIRED = "subscription_required"

/** 401 且错误码为 `unauthorized` 时视为访问未授权。 */
fun isAccessUnauthorized(httpCode: Int, rawBody: String?): Boolean {
    if (httpCode != 401) {
        return false
    }
    // The body is parsed again here; an absent or unparsable body yields a null code and therefore
    // false.
    return parseApiException(httpCode, rawBody, ApiJson.json).errorCode == "unauthorized"
}

/** 刷新失败是否不可恢复：401 且错误码、消息或原始 body 指明 refresh token 无效或被重用。 */
fun isTerminalRefreshFailure(error: ApiException): Boolean {
    if (error.httpCode != 401) {
        return false
    }
    val terminalCodes = listOf("invalid_refresh_token", "refresh_token_reused")
    if (error.errorCode in terminalCodes || error.message in terminalCodes) {
        return true
    }
    val rawBody = error.rawBody ?: return false
    // Falls back to a text search for the quoted code. A body such as
    // {"detail":"refresh_token_reused"} still counts even though it never became errorCode.
    return terminalCodes.any { rawBody.contains("\"$it\"") }
}

/**
 * 解析后端错误响应。
 * 字段缺失时降级为原始 body，body 为空时降级为 HTTP 状态码。
 */
internal fun parseApiException(
    httpCode: Int,
    rawBody: String?,
    json: Json,
    retryAfterMs: Long? = null,
): ApiException {
    val body = rawBody?.let {
        // Malformed JSON is swallowed and body stays null, so the raw text becomes the message
        // below.
        runCatching { json.decodeFromString(ApiErrorBody.serializer(), it) }.getOrNull()
    }
    // The code field takes precedence over error.
    val errorCode = body?.code ?: body?.error
    val message =
        if (
            httpCode == 409 &&
            (
                errorCode == DEVICE_CREDENTIAL_REQUIRED ||
                    rawBody?.contains("\"$DEVICE_CREDENTIAL_REQUIRED\"") == true
            )
        ) {
            DEVICE_CREDENTIAL_REQUIRED_MESSAGE
        } else {
            // Fallback chain: non-blank parsed message, then non-blank raw body, then the status.
            // A 502 with an empty body gives "HTTP 502".
            body?.bestMessage()?.takeIf { it.isNotBlank() }
                ?: rawBody?.takeIf { it.isNotBlank() } ?: "HTTP $httpCode"
        }
    return ApiException(
        httpCode = httpCode,
        errorCode = errorCode,
        message = message,
        rawBody = rawBody,
        retryAfterMs = retryAfterMs,
    )
}
