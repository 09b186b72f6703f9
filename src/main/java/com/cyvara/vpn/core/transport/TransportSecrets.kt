package com.cyvara.vpn.core.transport

/** 解析后的混淆传输凭据。 */
data class TransportSecrets(
    val vlessUuid: String?,
    val hysteria2Password: String?,
    val inner: TransportInner,
    /** 服务端凭据是否已就绪（用于就地重试判别）。 */
    val ready: Boolean? = null,
) {
    /** 脱敏形式：只报告凭据是否存在。 */
    fun redact(): String =
        "TransportSecrets(present=${vlessUuid != null || hysteria2Password != null})"
}
