package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.api.ApiException
import com.cyvara.vpn.core.api.ApiJson
import com.cyvara.vpn.core.model.MeResponse
import com.cyvara.vpn.core.store.KeyValueStore
import com.cyvara.vpn.core.transport.TransportKind
import com.cyvara.vpn.core.tunnel.DataPlaneMode
import com.cyvara.vpn.core.tunnel.TunnelParams
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject

/**
 * Holds the VPN session state and drives connect and node-switch flows. Callers of the Locked
 * methods are expected to serialise them.
 */
class SessionRepository(
    internal val store: KeyValueStore,
    internal val updatesBlockConnect: () -> Boolean,
    private val stageLog: (String) -> Unit,
) {
    // region State
    internal val _snapshot = MutableStateFlow(SessionSnapshot())
    internal val connectAbort = AtomicReference<String?>(null)

    internal var lastConnectParams: TunnelParams? = null
    internal var heartbeatJob: Job? = null
    internal var tunOnlyWatchJob: Job? = null
    @Volatile internal var suppressTunnelWatch = false

   private var activeTransportKind: TransportKind? = null
   private var activeForwarder: JsonObject? = null
   @Volatile private var bringUpInProgress = false

   private sealed class HandoverResult
   private class HandoverSuccess(val sessionId: String) : HandoverResult()
    private class HandoverRejected(val sessionId: String?, val error: Throwable) : HandoverResult()

    internal suspend fun switchNodeLocked(nodeId: String) {
        // An unsupported app version may not switch nodes until it is updated.
        if (updatesBlockConnect()) {
            emit {
                it.copy(
                    errorMessage = "当前版本已停止支持，请先更新",
                )
            }
            return
        }
        ensureProvisioned()
        val cur = _snapshot.value
        /**
         * Only a Connected session can switch. In every other phase this returns without emitting
         * anything.
         */
        val connected = cur.connection as? ConnectionPhase.Connected ?: return
        // Token-less mode doesn't touch the control plane; switchNode is a no-op.
        if (cur.isLimitedTunOnly) return
        if (cur.dataPlaneMode == DataPlaneMode.TUN_ONLY) return
        if (connected.nodeId == nodeId) return

        var target = cur.nodes?.takeIf { it.verified }?.response?.nodes?.find { it.stableId == nodeId }
        val current = connected
        val currentName = cur.selectedNode?.displayName ?: current.nodeId
        val currentNode = cur.nodes?.response?.nodes?.find { it.stableId == current.nodeId }
        /**
         * Snapshot of the live session, taken before any await, so every failure path can restore
         * exactly this session through restoreHeld.
         */
        val held = HeldSession(
            nodeId = current.nodeId,
            nodeName = currentName,
            node = currentNode,
            sessionId = current.sessionId,
            lastConnectParams = lastConnectParams,
            transportKind = activeTransportKind,
            forwarder = activeForwarder,
        )

        /**
         * The catalog is refreshed only when it is unverified or refused for connecting. If the
         * refresh fails, the old session is kept and the error is shown.
         */
        if (cur.nodes?.verified != true || !nodeCatalogAcceptsConnect()) {
            try {
                ensureNodeCatalogForConnect()
            } catch (e: Throwable) {
                // Cancellation is rethrown rather than shown as an error, so the coroutine still
                // stops.
                if (e is CancellationException) throw e
                val message = e.message ?: "节点列表未通过校验，无法切换"
                restoreHeld(held, message)
                return
            }
        }
        /**
         * Look up the target again because the catalog may have been refreshed above. If the
         * refreshed catalog is unverified or lacks the node, the earlier match is kept.
         */
        target = _snapshot.value.nodes?.takeIf { it.verified }?.response?.nodes?.find { it.stableId == nodeId } ?: target
        val targetNode = target ?: run {
            restoreHeld(held, "节点不存在")
            return
        }
        if (!targetNode.isOnline) {
            restoreHeld(held, "节点暂不可用")
            return
        }
        // Re-check the account before switching so no new session is made
        // for a blocked, exhausted or inactive account.
        val me = try {
            wrap { api.me() }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            when {
                e is ApiException && e.isUnauthorized -> return
                e is ApiException && e.isUpgradeRequired -> {
                    restoreHeld(held, e.message ?: "当前版本已停止支持，请先更新")
                    return
                }
                e is ApiException && e.httpCode == 429 -> {
                    restoreHeld(held, rateLimitMessage(e))
                    return
                }
                else -> {
                    restoreHeld(held, e.message ?: "无法确认账号状态")
                    return
                }
            }
        }
        /**
         * The profile is stored before the checks below, so blocked and exhausted states are
         * persisted too.
         */
        store.put("last_me_json", ApiJson.json.encodeToString(MeResponse.serializer(), me))
        if (me.isAccountBlocked) {
            emit { it.copy(profile = me, errorMessage = "账号不可用（${me.status}）") }
            return
        }
        if (me.isQuotaExhausted) {
            emit { it.copy(profile = me) }
            disconnectInternal(reason = "流量已用尽，连接已断开", queryProfile = true)
            return
        }
        if (me.isSubscriptionInactive || (me.serverCanConnect == false && !me.isQuotaExhausted)) {
            emit { it.copy(profile = me) }
            disconnectInternal(reason = me.subscriptionLabel, queryProfile = true)
            return
        }
        emit { it.copy(profile = me) }

        /**
         * Last cancellation point before the current session's watchers are torn down. Past here,
         * the switch mutates live state.
         */
        coroutineContext.ensureActive()
        // Stop the watchers of the current session before handing over.
        heartbeatJob?.cancel(); heartbeatJob = null
        tunOnlyWatchJob?.cancel(); tunOnlyWatchJob = null
        stopConnectWatch()
        /**
         * Clears any abort reason left from an earlier connect, so it cannot cancel this handover.
         */
        connectAbort.set(null)
        cancelRecovery()
        stageLog("切换节点 ${held.nodeId} -> ${targetNode.stableId}")
        emit {
            it.copy(
                connection = ConnectionPhase.Switching(held.nodeId, targetNode.stableId, false),
                errorMessage = null,
                switching = true,
            )
        }
        // Keep the recovery watchdog out of the way for the whole switch.
        bringUpInProgress = true
        // The tunnel watch must not react to the deliberate teardown of the old session.
        suppressTunnelWatch = true

        val targetName = targetNode.displayName
        /**
         * On rejection, a session the target may already have created is passed on with the held
         * one, so the handler can deal with both.
         */
        when (val result = runHandover(targetNode)) {
            is HandoverSuccess -> finishSwitch(result.sessionId, targetNode.stableId, held.sessionId)
            is HandoverRejected -> handleRejectedHandover(
                error = result.error,
                old = held,
                createdSession = result.sessionId,
                fallback = false,
                targetName = targetName,
            )
        }
    }
}
