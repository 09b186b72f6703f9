package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.api.ApiException
import com.cyvara.vpn.core.api.ApiJson
import com.cyvara.vpn.core.crypto.NodeListSignatureException
import com.cyvara.vpn.core.model.ConnectResponse
import com.cyvara.vpn.core.model.MeResponse
import com.cyvara.vpn.core.store.KeyValueStore
import com.cyvara.vpn.core.tunnel.DataPlaneMode
import com.cyvara.vpn.core.tunnel.TunnelEngine
import com.cyvara.vpn.core.tunnel.TunnelParams
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow

class SessionRepository(
    private val api: CyvaRaApi,
    internal val tunnel: TunnelEngine,
    internal val intentStore: SessionIntentStore,
    internal val store: KeyValueStore,
    internal val tunOnlyPolicy: TunOnlyPolicy,
    internal val clock: () -> Long,
    private val requireFreshSignedResponses: Boolean,
) {
    internal var activeSessionId: String? = null

    internal var lastConnectParams: TunnelParams? = null

    private var recoverFullTransportOrder = false

    @Volatile
    internal var suppressTunnelWatch = false

    internal val credentialBlocked = AtomicBoolean(false)

    internal val _snapshot = MutableStateFlow(SessionSnapshot())

    internal suspend fun establishLockedBody(fromRecovery: Boolean) {
        // Only a user-started connect resets this flag. Recovery runs keep the transport order
        // they were given.
        if (!fromRecovery) {
            recoverFullTransportOrder = false
        }
        // Any session still tracked from an earlier connect is released before a new one is
        // requested.
        trackedSessionId()?.let { sid -> releaseServerSession(sid) }
        val snap0 = _snapshot.value
        val catalog = snap0.nodes
        if (catalog == null || !catalog.verified) {
            emit { it.copy(error = "节点列表未通过 HMAC 校验，无法连接") }
            throw NodeListSignatureException("节点列表未通过 HMAC 校验，无法连接")
        }
        if (requireFreshSignedResponses && !nodeCatalogAcceptsConnect()) {
            throw NodeListSignatureException("节点签名已过期，无法连接")
        }
        val node = snap0.selectedNode
            ?: throw NoNodeSelectedException()

        if (requireFreshSignedResponses) {
            // Passing an empty ConnectResponse checks that the signed node alone can supply an
            // endpoint, without any help from the server response.
            if (node.advertisedPublicKey.isNullOrBlank() || resolveEndpoint(ConnectResponse(), node).isNullOrBlank()) {
                throw NodeListSignatureException("签名节点缺少 WireGuard 身份信息")
            }
        }
        val requestNodeId = node.stableId

        if (!fromRecovery) {
            // Recovery runs keep whatever intent is already stored.
            intentStore.save(SessionIntent(requestNodeId, suppressTunnelWatch = true, activeSessionId = null))
        }
        emit { it.copy(phase = phaseWhileConnecting(fromRecovery, ConnectionPhase.CheckingQuota), error = null, tunnelRunning = true) }
        val me =
            try {
                wrap { api.me() }
            } catch (e: Throwable) {
                failEstablish(fromRecovery, e)
                throw e
            }
        store.put("last_me_json", ApiJson.json.encodeToString(MeResponse.serializer(), me))
        emit { it.copy(me = me) }
        if (me.isAccountBlocked()) {
            intentStore.clear()
            emit { it.copy(phase = ConnectionPhase.Disconnected, tunnelRunning = false) }
            throw AccountBlockedException(me.status)
        }
        // A server refusal caused by quota falls through to the quota check below instead.
        if (me.isSubscriptionInactive() || (me.serverCanConnect == false && !me.isQuotaExhausted())) {
            intentStore.clear()
            emit { it.copy(phase = ConnectionPhase.Disconnected, error = me.subscriptionLabel, tunnelRunning = false) }
            throw ApiException(402, "subscription_required", me.subscriptionLabel, null)
        }
        if (me.isQuotaExhausted()) {
            intentStore.clear()
            emit { it.copy(phase = ConnectionPhase.Disconnected, tunnelRunning = false) }
            throw QuotaExhaustedException()
        }
        emit { it.copy(phase = phaseWhileConnecting(fromRecovery, ConnectionPhase.CreatingSession)) }

        // A new client key pair is made for every attempt.
        val wgKeys = tunnel.createClientKeyPair()
        val response =
            try {
                wrap { connectFresh(requestNodeId, wgKeys.publicKey) }
            } catch (e: Throwable) {
                // A quota rejection from the connect call also clears the stored intent.
                if (e is ApiException && e.isQuota()) intentStore.clear()
                failEstablish(fromRecovery, e)
                throw e
            }
        // The credential is kept, and the block flag cleared, only after a successful connect
        // response.
        rememberDeviceCredential(response)
        credentialBlocked.set(false)

        val sessionId =
            try {
                response.requireSessionId()
            } catch (e: Throwable) {
                failEstablish(fromRecovery, e)
                emit { it.copy(error = e.message) }
                throw e
            }

        // From here on, failures abandon the server session, because a session id already exists.
        activeSessionId = sessionId
        intentStore.save(SessionIntent(requestNodeId, suppressTunnelWatch = true, activeSessionId = sessionId))

        emit { it.copy(phase = phaseWhileConnecting(fromRecovery, ConnectionPhase.StartingTunnel)) }

        // Only a node from a verified catalog may contribute peer details.
        val trustedNode = _snapshot.value.selectedNode.takeIf { _snapshot.value.nodes?.verified == true }
        val tunnelParams = try {
            toTunnelParams(response, requestNodeId, sessionId, trustedNode, wgKeys.privateKey, wgKeys.publicKey)
        } catch (e: Throwable) {
            abandonUnstartedSession(sessionId, fromRecovery, e)
            throw e
        }
        lastConnectParams = tunnelParams
        // The tunnel watch stays quiet while the tunnel is being started; the previous setting is restored afterwards.
        val wasSuppressed = suppressTunnelWatch
        suppressTunnelWatch = true
        val plan = try {
            val basePlan = buildTunnelPlan(tunnelParams)
            basePlan.copy(tunnelParams = startWithTransports(node, response, wgKeys.publicKey, basePlan.tunnelParams))
        } catch (e: Throwable) {
            try {
                abandonUnstartedSession(sessionId, fromRecovery, e)
                // Cancellation is rethrown before any Failed phase is emitted. The finally block
                // still restores the watch flag.
                if (e is CancellationException) throw e
                // Recovery runs emit no Failed phase here. Only user-started connects show the
                // transport error.
                if (!fromRecovery && isTransportFailure(e)) {
                    val detail = safeTransportMessage(e)
                    emit { it.copy(phase = ConnectionPhase.Failed(detail), error = detail, tunnelRunning = false) }
                }
                throw e
            } finally {
                if (!wasSuppressed) suppressTunnelWatch = false
            }
        }
        // This also restores the earlier watch setting on the success path.
        if (!wasSuppressed) suppressTunnelWatch = false
        // This replaces the earlier value with the params the chosen transport actually started
        // with.
        lastConnectParams = plan.tunnelParams
        val mode = tunnel.dataPlaneMode
        // Only the WireGuard mode needs a confirmed handshake. Without one, the session is
        // abandoned and the start counts as failed. TUN_ONLY and NO_OP skip this check.
        if (mode == DataPlaneMode.WIREGUARD && !tunnel.handshakeConfirmed) {
            val failure = IllegalStateException("未观察到 WireGuard 握手，尚未建立保护")
            abandonUnstartedSession(sessionId, fromRecovery, failure)
            throw failure
        }
        // For example, notes "a" with plan notes ["b", "c"] give "a。b。c". Empty plan notes are
        // dropped.
        val startNotes =
            listOfNotNull(
                tunnel.lastStartNotes,
                plan.notes.joinToString("。").takeIf { it.isNotBlank() },
            ).joinToString("。")

        // Missing fields are taken from the params before transports adjusted them.
        val missing = missingPeerFields(tunnelParams)
        val next: ConnectionPhase = when (mode) {
            DataPlaneMode.WIREGUARD, DataPlaneMode.NO_OP -> ConnectionPhase.Connected(sessionId, requestNodeId)
            DataPlaneMode.TUN_ONLY -> ConnectionPhase.Limited(sessionId, requestNodeId, missing)
        }
        // For example, clock() = 1_000_000 and autoDisconnectAfterMs = 300_000 give 1_300_000.
        val autoDisconnectAt =
            if (mode == DataPlaneMode.TUN_ONLY && tunOnlyPolicy.enabled) {
                clock() + tunOnlyPolicy.autoDisconnectAfterMs
            } else {
                null
            }

        emit {
            it.copy(
                phase = next,
                tunnelState = tunnel.state.value,
                error =
                    if (mode == DataPlaneMode.TUN_ONLY) {
                        "配置不完整（仅 TUN）：${missing.joinToString("、").ifBlank { "缺少 peer" }}"
                    } else {
                        null
                    },
                dataPlaneMode = mode,
                tunnelLabel = startNotes,
                recoveryReason = null,
                recoveryAttempts = 0,
                tunOnlyAutoDisconnectAtMillis = autoDisconnectAt,
                tunnelRunning = true,
                tunnelCaption = plan.caption,
                notes = plan.notes.joinToString("。"),
                handshakeConfirmed = tunnel.handshakeConfirmed,
            )
        }

        // The connect watch stops before the heartbeat for the new session starts.
        stopConnectWatch()
        startHeartbeat(sessionId)
        if (next is ConnectionPhase.Limited) {
            startTunOnlyWatchdog()
        }
    }

}
