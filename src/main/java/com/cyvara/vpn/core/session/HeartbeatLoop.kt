/*
 * Runs one session's heartbeat until the coroutine is cancelled or a terminal outcome breaks the
 * loop. Each pass waits, checks that the tunnel handshake is still fresh, then sends the traffic
 * delta from byteReporter. On success it commits that delta, resets the failure streak and may
 * apply a quota update. On failure it abandons the delta and sorts the error into disconnect,
 * logout, recovery or retry. Recovery routines start on repository.scope, not on the loop's own
 * scope.
 */
package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.api.ApiException
import com.cyvara.vpn.core.api.ApiJson
import com.cyvara.vpn.core.tunnel.DataPlaneMode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString

internal suspend fun CoroutineScope.heartbeatLoop(
    repository: SessionRepository,
    sessionId: String,
) {
    // Failures since the last successful heartbeat; zero selects the regular interval instead of
    // the policy backoff.
    var consecutiveFailures = 0
    // Starts at loop entry, so before any success, elapsed time counts from when the loop began.
    var lastSuccessAtMs = repository.clock()

    while (isActive) {
        val delayMs =
            if (consecutiveFailures == 0) {
                repository.heartbeatIntervalMs
            } else {
                repository.heartbeatPolicy.retryDelay(consecutiveFailures)
            }
        repository.delayMs(delayMs)

        if (repository.tunnel.handshakeFresh()) {
            repository.transportBlips = 0
            repository.transportRestarted = false
            repository.lastHandshakeAtMs = repository.clock()
        } else if (repository.tunnel.dataPlaneMode == DataPlaneMode.WIREGUARD) {
            // Only WireGuard mode tries to recover a stale handshake; other modes go on to send
            // the heartbeat anyway.
            if (!repository.recoverStalledTransport()) {
                repository.emit { snapshot ->
                    snapshot.copy(lastError = "WireGuard 握手已过期，正在重连", handshakeConfirmed = false)
                }
                repository.scope.launch { repository.tunnelDownRecovery() }
                break
            }
        }

        try {
            // The prepared delta stays pending until commit after a successful send, or abandon
            // when the send throws.
            val traffic = repository.byteReporter.prepare(repository.tunnel.trafficSnapshot())
            val heartbeat =
                repository.wrap {
                    repository.sendHeartbeat(sessionId, traffic)
                }
            repository.byteReporter.commit()
            consecutiveFailures = 0
            lastSuccessAtMs = repository.clock()
            repository.emit { snapshot ->
                snapshot.copy(
                    lastHeartbeatDeltaUp = traffic.bytesUp,
                    lastHeartbeatDeltaDown = traffic.bytesDown,
                    // Only TUN-only and reconnect notices survive a successful heartbeat.
                    lastError =
                        snapshot.lastError?.takeIf {
                            it.contains("仅 TUN") || it.contains("重连")
                        },
                )
            }

            // A null value means the server sent no quota figure, so the stored profile is left as
            // it is.
            val remaining = heartbeat.trafficBytesRemaining
            if (heartbeat.stopHeartbeat) {
                repository.disconnectInternal("会话已结束")
                break
            }

            if (remaining != null) {
                val me = repository.snapshot.value.me
                // A quota update is applied only when a profile is loaded; it is both persisted
                // and emitted before the exhaustion check.
                if (me != null) {
                    val updated = me.copy(trafficBytesRemaining = remaining)
                    repository.store.put("last_me_json", ApiJson.json.encodeToString(updated))
                    repository.emit { snapshot -> snapshot.copy(me = updated) }
                    if (updated.isQuotaExhausted) {
                        repository.disconnectInternal(
                            "流量已用尽，连接已断开",
                        )
                        break
                    }
                }
            }
        } catch (error: Throwable) {
            // Abandon runs before the cancellation rethrow, so a cancelled send also drops the
            // pending delta.
            repository.byteReporter.abandon()
            // A cancelled scope, as on a user disconnect, ends the loop and is no failure.
            if (error is CancellationException) throw error
            // Branches are tried in order and each matching one ends the loop; any other error
            // falls through and counts as a failure.
            when {
                error is ApiException && error.isDeviceCredentialRequired() -> {
                    repository.blockMissingDeviceCredential()
                    repository.disconnectInternal(
                        error.message ?: "设备绑定凭证无效或缺失，无法连接",
                    )
                    break
                }
                error is ApiException && error.isUnauthorized() -> {
                    repository.logout(revokeOnServer = false)
                    break
                }
                error is ApiException && error.isQuota() -> {
                    repository.disconnectInternal(
                        "${error.accessMessage}，连接已断开",
                    )
                    break
                }
                // A session-ended code keeps the server's message visible and hands over to
                // failure recovery.
                error is ApiException && HeartbeatPolicy.isSessionEnded(error.httpCode) -> {
                    repository.emit { snapshot -> snapshot.copy(lastError = error.message) }
                    repository.scope.launch { repository.heartbeatFailureRecovery() }
                    break
                }
                error is ApiException && error.httpCode == 403 -> {
                    repository.disconnectInternal(
                        "${error.message}，连接已断开",
                    )
                    break
                }
            }

            consecutiveFailures++
            repository.emit { snapshot ->
                snapshot.copy(lastError = error.message ?: "心跳失败")
            }
            // Errors other than API errors are treated as transient.
            val transient = error !is ApiException || HeartbeatPolicy.isTransient(error.httpCode)
            // Example: a last success at 10_000 ms and a clock of 70_000 ms give 60_000 ms for the
            // policy.
            val elapsedMs = repository.clock() - lastSuccessAtMs
            val shouldRecover =
                !transient || repository.heartbeatPolicy.shouldRecover(consecutiveFailures, elapsedMs)
            // A non-transient error triggers recovery on its first occurrence, while transient
            // ones wait until the policy decides.
            if (shouldRecover) {
                repository.scope.launch { repository.heartbeatFailureStreakRecovery() }
                break
            }
        }
    }
}
