/*
 * Waits one auto-disconnect period, then disconnects only if the policy reports expiry and the
 * connection is still Limited.
 */
package com.cyvara.vpn.core.session

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.tunOnlyWatchdog(
    repository: SessionRepository,
    sessionStartedAtMs: Long,
) {
    repository.delayMs(repository.tunOnlyPolicy.autoDisconnectAfterMs)
    if (!repository.tunOnlyPolicy.isExpired(sessionStartedAtMs, repository.clock())) return
    if (repository.snapshot.value.connection !is ConnectionPhase.Limited) return
    // Any failure from the disconnect is swallowed.
    runCatching {
        repository.disconnectInternal(
            "配置不完整（仅 TUN），已自动断开",
        )
    }
}
