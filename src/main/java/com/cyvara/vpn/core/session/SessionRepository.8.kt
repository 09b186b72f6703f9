package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.api.ApiException
import com.cyvara.vpn.core.transport.TransportKind
import com.cyvara.vpn.core.tunnel.TunnelEngine
import com.cyvara.vpn.core.tunnel.TunnelParams
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject

class SessionRepository(
    internal val tunnel: TunnelEngine,
    private val stageLog: (String) -> Unit,
    internal val intentStore: SessionIntentStore,
) {

    private var activeForwarder: JsonObject? = null
    internal var activeSessionId: String? = null
    internal var lastConnectParams: TunnelParams? = null
    private var activeTransportKind: TransportKind? = null

    /**
     * 切换的握手阶段结果：拿到 sessionId，或被拒（保留原因供回滚提示）。
     */
    private sealed class HandoverResult

    private class HandoverSuccess(val sessionId: String) : HandoverResult()

    private class HandoverRejected(val sessionId: String?, val error: Throwable) : HandoverResult()

    /**
     * 握手被拒后的处理。fallback 为 true 表示被拒的是回到原节点的那次握手。
     */
    private suspend fun handleRejectedHandover(
        error: Throwable,
        old: HeldSession,
        createdSession: String?,
        fallback: Boolean,
        targetName: String?,
    ) {
        /**
         * Coroutine cancellation is rethrown rather than handled as a rejected handover. Otherwise
         * a cancelled switch would trigger rollback or disconnect.
         */
        if (error is CancellationException) throw error
        val api = error as? ApiException
        when {
            // An unauthorized rejection is left unchanged here.
            api?.isUnauthorized() == true -> Unit
            api?.isDeviceCredentialRequired() == true -> {
                blockMissingDeviceCredential()
                // runCatching keeps a failed server-side cleanup from skipping the local
                // disconnect that follows.
                if (createdSession != null) runCatching { disconnectServerSession(createdSession) }
                disconnectInternal(error.message, true)
            }
            api?.isUpgradeRequired() == true -> {
                // If the handshake back to the original node is also refused for the version, no
                // session is left to return to. The intent is cleared and the phase ends as
                // Disconnected with no error.
                if (fallback) {
                    intentStore.clear()
                    disconnectInternal(null, true)
                    emit {
                        it.copy(
                            phase = ConnectionPhase.Disconnected,
                            lastError = null,
                            holdingSession = false,
                        )
                    }
                } else {
                    if (createdSession != null) runCatching { disconnectServerSession(createdSession) }
                    restoreHeld(old, error.message ?: "当前版本已停止支持，请先更新", restartHeartbeat = true)
                }
            }
            api?.httpCode == 429 -> {
                if (createdSession != null) {
                    runCatching { disconnectServerSession(createdSession) }
                }
                if (fallback) {
                    failSwitch(rateLimitMessage(api))
                } else {
                    restoreHeld(old, rateLimitMessage(api), restartHeartbeat = true)
                }
            }
            error is QuotaExhaustedException || api?.isQuota() == true || error is AccountBlockedException -> {
                val s: String? = when {
                    // When the error is an ApiException, its accessMessage is used. Otherwise the
                    // blocked message or the fixed quota text is used.
                    api != null -> api.accessMessage
                    error is AccountBlockedException -> error.message
                    else -> "流量已用尽，连接已断开"
                }
                intentStore.clear()
                disconnectInternal(s, true)
            }
            // No server session was created, so there is nothing to disconnect and the held
            // session is restored directly.
            createdSession == null -> {
                restoreHeld(old, error.message ?: "无法连接到 $targetName", restartHeartbeat = true)
            }
            else -> {
                if (fallback) failSwitch(switchFailureReason(error))
                else {
                    // 断开新建的服务端会话，恢复原会话并重新握手回原节点
                    runCatching { disconnectServerSession(createdSession) }
                    // The held session's id, params, transport and forwarder are restored before
                    // the handshake back to the original node. This way runHandover and the saved
                    // intent both describe the original node.
                    activeSessionId = old.sessionId
                    lastConnectParams = old.params
                    activeTransportKind = old.transportKind
                    activeForwarder = old.forwarder
                    intentStore.save(SessionIntent(old.nodeId, true, old.sessionId))
                    stageLog("切换失败，回到 ${old.nodeId}")
                    emit {
                        it.copy(
                            phase = ConnectionPhase.Switching(
                                targetNodeId = old.nodeId,
                                fromNodeId = old.nodeId,
                                resumeAfter = true,
                            ),
                            lastError = null,
                            holdingSession = true,
                        )
                    }
                    // The original node is no longer available, so the switch is failed without
                    // attempting a handshake.
                    val oldNode = old.node ?: run {
                        failSwitch("原节点已不在列表中")
                        return
                    }
                    when (val r = runHandover(oldNode)) {
                        is HandoverSuccess -> {
                            selectNode(old.nodeId)
                            emit {
                                it.copy(
                                    phase = ConnectionPhase.Connected(r.sessionId, old.nodeId),
                                    lastError = "无法连接到 $targetName，已回到 ${old.nodeName}",
                                    holdingSession = true,
                                    reconnectReason = null,
                                    reconnectAttempt = 0,
                                    dataPlaneMode = tunnel.dataPlaneMode,
                                    wgEngineState = tunnel.state.value,
                                    handshakeConfirmed = tunnel.handshakeConfirmed,
                                    lastStartNotes = tunnel.lastStartNotes,
                                )
                            }
                            stopConnectWatch()
                            startHeartbeat(r.sessionId)
                        }
                        is HandoverRejected -> {
                            // Recursion stops here. With fallback = true, every branch ends in
                            // failSwitch, restoreHeld or a disconnect, and none calls runHandover
                            // again. So the retry back to the original node happens at most once.
                            handleRejectedHandover(r.error, old, r.sessionId, fallback = true, targetName)
                        }
                    }
                }
            }
        }
    }
}
