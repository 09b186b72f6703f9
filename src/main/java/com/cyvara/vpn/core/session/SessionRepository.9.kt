package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.api.ApiException
import com.cyvara.vpn.core.crypto.NodeListSignatureException
import com.cyvara.vpn.core.transport.TransportKind
import com.cyvara.vpn.core.tunnel.TunnelEngine
import com.cyvara.vpn.core.tunnel.TunnelParams
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject

// This file is an excerpt of SessionRepository: it holds the session switch,
// failure handling, and the connect and node-catalog preparation steps.
// Members used here but declared in other parts of the class:
//   suspend fun refreshNodes()
//   suspend fun selectNode(nodeId: String)
//   suspend fun refreshCatalogAfterStaleConnect(fromRecovery: Boolean)
//   private fun noteConnectCatalogFailure(fromRecovery: Boolean, message: String)
//   private fun catalogReadyForConnect(): Boolean
//   private fun isStaleNodeDataFailure(error: Throwable): Boolean
//   suspend fun establishLockedBody(fromRecovery: Boolean)
//   fun stopConnectWatch()
//   private suspend fun disconnectInternal(reason: String, clearIntent: Boolean, preserveTunnel: Boolean): Boolean
//   private fun startHeartbeat(sessionId: String)
//   private fun cancelRecovery()
//   private fun ensureProvisioned()
//   suspend fun disconnectServerSession(sessionId: String)
//   fun emit(transform: (SessionSnapshot) -> SessionSnapshot)
//   class HeldSession
public class SessionRepository(
    val tunnel: TunnelEngine,
) {

    private lateinit var _snapshot: MutableStateFlow<SessionSnapshot>

    private var activeSessionId: String? = null
    private var lastConnectParams: TunnelParams? = null

    @Volatile
    private var bringUpInProgress = false

    private var activeTransportKind: TransportKind? = null
    private var activeForwarder: JsonObject? = null

    private suspend fun finishSwitch(sessionId: String, nodeId: String, previousSessionId: String) {
        selectNode(nodeId)
        emit {
            it.copy(
                connectionPhase = ConnectionPhase.Connected(sessionId, nodeId),
                dataPlaneMode = tunnel.dataPlaneMode,
                tunnelState = tunnel.state.value,
                handshakeOk = tunnel.handshakeConfirmed,
                tunnelDiagnostic = tunnel.lastStartNotes,
                lastError = null,
                reconnectReason = null,
                reconnectAttempt = 0,
                preserveTunnelUi = true,
            )
        }
        stopConnectWatch()
        startHeartbeat(sessionId)
        // The old server session is closed only after the new one is marked Connected and its
        // heartbeat runs. Equal ids skip this, so the live session is never closed. Errors are
        // ignored so the switch still completes.
        if (previousSessionId != sessionId) {
            runCatching { disconnectServerSession(previousSessionId) }
        }
    }

    /**
     * Restores all four fields together so later reconnects use the held session's parameters.
     */
    private fun restoreHeld(old: HeldSession, message: String, restartHeartbeat: Boolean = false) {
        activeSessionId = old.sessionId
        lastConnectParams = old.params
        activeTransportKind = old.transportKind
        activeForwarder = old.forwarder
        emit {
            it.copy(
                selectedNodeId = old.nodeId,
                connectionPhase = ConnectionPhase.Connected(old.sessionId, old.nodeId),
                lastError = message,
                preserveTunnelUi = true,
            )
        }
        if (restartHeartbeat) {
            startHeartbeat(old.sessionId)
        }
    }

    private suspend fun failSwitch(reason: String) {
        val message = "切换失败：$reason"
        cancelRecovery()
        // The hold decides whether the wanted intent is cleared and the tunnel kept. The emit
        // below then marks the phase Failed.
        val hold = VpnProtectionHold.afterDualExitFailure()
        disconnectInternal(
            reason = message,
            clearIntent = hold.clearWantedIntent,
            preserveTunnel = hold.preserveTunnel
        )
        emit {
            it.copy(
                connectionPhase = ConnectionPhase.Failed(message),
                tunnelState = tunnel.state.value,
                lastError = message,
                reconnectReason = null,
                reconnectAttempt = 0,
                preserveTunnelUi = true,
                handshakeOk = false,
            )
        }
    }

    private fun rateLimitMessage(error: ApiException): String {
        // A missing retryAfterMs counts as 2000 ms, which shows 2 seconds. Integer division
        // truncates, so 2500 ms shows 2 and 500 ms gives 0, raised to 1.
        val seconds = ((error.retryAfterMs ?: 2_000L) / 1000L).coerceAtLeast(1L)
        return "请求过于频繁，请 $seconds 秒后再试"
    }

    private fun switchFailureReason(error: Throwable): String {
        val raw = error.message.orEmpty().ifBlank { "无法完成切换" }
        // Messages naming PrivateKey or client_pubkey are replaced by the generic text, so key
        // material never reaches lastError. Other messages are cut to 200 characters.
        if (raw.contains("PrivateKey", ignoreCase = true) ||
            raw.contains("client_pubkey", ignoreCase = true)
        ) {
            return "无法完成切换"
        }
        return raw.take(200)
    }

    private suspend fun establishLocked(fromRecovery: Boolean) {
        ensureProvisioned()
        // Set after ensureProvisioned, so a provisioning failure never leaves the flag raised.
        bringUpInProgress = true
        try {
            ensureNodeCatalogForConnect()
            try {
                establishLockedBody(fromRecovery)
            } catch (error: Throwable) {
                // Cancellation is always rethrown so the coroutine stops. Only stale-node-data
                // failures get a catalog refresh and exactly one retry.
                if (error is CancellationException || !isStaleNodeDataFailure(error)) {
                    throw error
                }
                refreshCatalogAfterStaleConnect(fromRecovery)
                // Retry once against the refreshed signed catalog.
                try {
                    establishLockedBody(fromRecovery)
                } catch (retryError: Throwable) {
                    if (retryError is CancellationException || !isStaleNodeDataFailure(retryError)) {
                        throw retryError
                    }
                    // A second stale failure ends the attempt as NodeListSignatureException. The
                    // message is specific when the retry still conflicts with the signed node
                    // data.
                    val msg = if (retryError.message?.contains("与已签名节点不一致") == true) {
                        "已更新签名节点列表，但仍与服务器连接参数不一致，已拒绝连接"
                    } else {
                        retryError.message?.takeIf { it.isNotBlank() }
                            ?: "节点列表刷新后仍无法连接"
                    }
                    noteConnectCatalogFailure(fromRecovery, msg)
                    throw NodeListSignatureException(msg)
                }
            }
        } finally {
            // Cleared on every exit, including cancellation and rethrown errors.
            bringUpInProgress = false
        }
    }

    private suspend fun ensureNodeCatalogForConnect() {
        if (catalogReadyForConnect()) {
            return
        }
        try {
            refreshNodes()
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            // A refresh error is tolerated if the catalog became usable anyway. Otherwise the
            // original error propagates.
            if (!catalogReadyForConnect()) {
                throw error
            }
            return
        }
        if (!catalogReadyForConnect()) {
            // A non-blank lastError already in the snapshot is kept in preference to the generic
            // text.
            val msg = _snapshot.value.lastError?.takeIf { it.isNotBlank() }
                ?: "节点列表刷新后仍未通过签名校验，无法连接"
            emit {
                it.copy(
                    lastError = msg,
                )
            }
            throw NodeListSignatureException(msg)
        }
    }

}
