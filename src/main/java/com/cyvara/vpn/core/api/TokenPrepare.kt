package com.cyvara.vpn.core.api

/**
 * 请求前凭据准备的结果：
 *  - [Ready]：含可直接注入的 `Authorization` 头值
 *  - [NotNeeded]：无需（或暂不能）换发 token
 *  - 终态失败由 [TokenRefresher.prepare] 抛 [SessionInvalidIOException]
 */
internal sealed class TokenPrepare {
    /**
     * Holds the full header value, for example "Bearer <access>".
     */
    data class Ready(val authorization: String) : TokenPrepare()
    data object NotNeeded : TokenPrepare()
}
