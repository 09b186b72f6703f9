package com.cyvara.vpn.core.model

import kotlinx.serialization.Serializable

/** 后端错误响应体：`code` / `error` 为错误码，`message` 为可读说明。 */
@Serializable
data class ApiErrorBody(
    val code: String? = null,
    val error: String? = null,
    val message: String? = null,
) {
    /** 可读说明优先，其次错误码。 */
    fun bestMessage(): String? =
        message?.takeIf { it.isNotBlank() } ?: error?.takeIf { it.isNotBlank() } ?: code
}
