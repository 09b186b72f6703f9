/*
 * Asks the repository for an internal disconnect and swallows any failure.
 */
package com.cyvara.vpn.core.session

/**
 * 已连接的隧道降为 Idle/Failed 且用户已不需要隧道时断开会话，失败被忽略。
 */
internal class DisconnectOnUnexpectedDown(
    private val repository: SessionRepository,
) {
    suspend fun execute() {
        // runCatching drops the exception, so callers never see a failed disconnect.
        runCatching { repository.disconnectInternal("隧道已关闭") }
    }
}
