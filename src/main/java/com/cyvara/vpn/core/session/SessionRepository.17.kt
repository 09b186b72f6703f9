package com.cyvara.vpn.core.session

import android.os.SystemClock
import com.cyvara.vpn.core.api.ApiException
import com.cyvara.vpn.core.identity.DeviceCredentials
import com.cyvara.vpn.core.model.ConnectRequest
import com.cyvara.vpn.core.model.ConnectResponse
import com.cyvara.vpn.core.store.KeyValueStore
import com.cyvara.vpn.core.transport.TransportKind
import com.cyvara.vpn.core.transport.TransportRuntime
import com.cyvara.vpn.core.tunnel.IncrementalByteReporter
import com.cyvara.vpn.core.tunnel.TunnelParams
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

class SessionRepository(
    private val api: ApiClient,
    private val store: KeyValueStore,
    private val tunnel: TunnelAgent,
    private val deviceIdProvider: () -> String? = { null },
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    initial: SessionSnapshot = SessionSnapshot(),
    private val onStateChange: (SessionSnapshot) -> Unit = {},
    private val tunOnlyPolicy: TunOnlyPolicy = TunOnlyPolicy(),
    private val transportRuntime: TransportRuntime,
    private val byteReporter: IncrementalByteReporter,
) {
    private val _state = MutableStateFlow(initial)
    val state: StateFlow<SessionSnapshot> = _state.asStateFlow()

    private var activeForwarder: JsonObject? = null
    private var activeTransportKind: TransportKind = TransportKind.WIREGUARD
    private var heartbeatJob: Job? = null
    private var reconnectJob: Job? = null
    @Volatile private var userStopping: Boolean = false
    @Volatile private var suppressTunnelWatch: Boolean = false
    // tun-only watchdog state.
    private var tunOnlyWatchJob: Job? = null
    private var transportRestarted: Boolean = false
    private var transportBlips: Int = 0
    private val intentStore = SessionIntentStore(api, store, deviceIdProvider)
    private val recoveryInFlight = AtomicBoolean(false)
    private val credentialBlocked = AtomicBoolean(false)

    private suspend fun stopTransport() {
        // The transport fields fall back to the WireGuard defaults before the stop is attempted,
        // so they are reset even if the stop throws.
        activeForwarder = null
        activeTransportKind = TransportKind.WIREGUARD
        transportRestarted = false
        transportBlips = 0
        // A failure to stop the transport is swallowed.
        runCatching { transportRuntime.stop() }
    }

    /**
     * Returns the wire names of the peer fields the WireGuard tunnel needs that
     * are missing or blank. Empty = OK.
     */
    private fun missingPeerFields(params: TunnelParams): List<String> = buildList {
        if (params.clientPrivateKey.isNullOrBlank()) add("client_private_key")
        if (params.serverPublicKey.isNullOrBlank()) add("server_pubkey")
        if (params.endpoint.isNullOrBlank()) add("endpoint")
    }

    /**
     * Handles a failed establish. Unauthorized errors are left untouched; a missing
     * device credential or a required upgrade ends in [ConnectionPhase.Disconnected];
     * any other error clears the intent and surfaces its message, unless the failure
     * came from recovery.
     */
    private fun failEstablish(fromRecovery: Boolean, error: Throwable) {
        stopConnectWatch()
        when {
            // Unauthorized errors leave the phase and the intent as they are. The connect watch is
            // already stopped.
            error is ApiException && error.isUnauthorized() -> return
            error is ApiException && error.isDeviceCredentialRequired() -> {
                blockMissingDeviceCredential()
                // During recovery the credential is blocked and the intent cleared, but no state
                // is emitted.
                if (!fromRecovery) {
                    emit {
                        it.copy(
                            phase = ConnectionPhase.Disconnected,
                            error = error.message,
                            awaitingNetwork = false
                        )
                    }
                }
            }
            error is ApiException && error.isUpgradeRequired() -> {
                intentStore.clear()
                emit {
                    it.copy(
                        phase = ConnectionPhase.Disconnected,
                        error = null,
                        awaitingNetwork = false
                    )
                }
            }
            // A recovery failure from any other error leaves the intent and the state unchanged.
            !fromRecovery -> {
                if (error is QuotaExhaustedException ||
                    (error is ApiException && error.isQuota()) ||
                    error is AccountBlockedException
                ) {
                    intentStore.clear()
                } else {
                    intentStore.clear()
                }
                emit {
                    it.copy(
                        phase = ConnectionPhase.Disconnected,
                        error = error.message,
                        awaitingNetwork = false
                    )
                }
            }
        }
    }

    /**
     * Tears the session down without being cancellable: stops the background jobs,
     * releases the tracked server session, optionally clears the intent and, unless
     * [preserveTunnel] is set, stops the tunnel.
     */
    private suspend fun disconnectInternal(
        reason: String,
        clearIntent: Boolean = false,
        preserveTunnel: Boolean = false,
    ): Boolean = withContext(NonCancellable) {
        // The session id is read before the emit below clears sessionId. Running under
        // NonCancellable lets a cancelled caller still finish the release, the tunnel stop and the
        // reset.
        val sid = trackedSessionId()
        cancelRecovery()
        heartbeatJob?.cancel()
        heartbeatJob = null
        tunOnlyWatchJob?.cancel()
        tunOnlyWatchJob = null
        if (sid != null) {
            releaseServerSession(sid)
        }
        if (clearIntent) {
            intentStore.clear()
        }
        if (!preserveTunnel) {
            stopTunnel()
        }
        byteReporter.reset()
        emit {
            it.copy(
                sessionId = null,
                phase = ConnectionPhase.Disconnected,
                error = reason
            )
        }
        true
    }

    /**
     * Stops the watchers and either releases the tracked server session or, when
     * none is tracked, stops the tunnel. The tunnel watch is suppressed meanwhile.
     */
    private suspend fun teardownForReconnect() {
        // While the tunnel is stopped on purpose, the tunnel watch is suppressed so it does not
        // treat the drop as an outage. The finally block restores the flag even if the release
        // throws.
        suppressTunnelWatch = true
        try {
            tunOnlyWatchJob?.cancel()
            tunOnlyWatchJob = null
            heartbeatJob?.cancel()
            heartbeatJob = null
            val sessionId = trackedSessionId()
            if (sessionId != null) {
                releaseServerSession(sessionId)
            } else {
                // A failed stop does not abort the teardown, so the byte reporter is still reset.
                runCatching { stopTunnel() }
            }
            byteReporter.reset()
        } finally {
            suppressTunnelWatch = false
        }
    }

    /** A fresh session resets the reporter for the new session. */
    private fun startHeartbeat(sessionId: String) {
        heartbeatJob?.cancel()
        // The reset happens before launch so the first delta counts only this session's bytes.
        byteReporter.reset()
        heartbeatJob = scope.launch {
            var rateLimitedAt: Long? = null
            while (isActive) {
                delay(heartbeatIntervalMs)
                val delta = byteReporter.consumeForHeartbeat()
                try {
                    val r = api.heartbeat(sessionId, delta)
                    heartbeatMiss = 0
                    rateLimitedAt = null
                    emit { it.copy(quota = r.quota, error = null) }
                    if (r.quotaExceeded) {
                        // A quota overrun disconnects with reconnectAfter set. Returning ends this
                        // loop.
                        disconnect(reconnectAfter = true)
                        return@launch
                    }
                } catch (e: ApiException) {
                    // An unauthorized heartbeat ends the loop without touching the state.
                    if (e.isUnauthorized()) return@launch
                    if (e.isSupersededByOtherDevice()) {
                        intentStore.clear()
                        // The job is not cancelled here because this code runs inside it.
                        // Returning ends it.
                        heartbeatJob = null
                        emit {
                            it.copy(
                                phase = ConnectionPhase.Limited(sessionId, it.internalIp),
                                supersededByOtherDevice = true,
                                error = it.error
                            )
                        }
                        return@launch
                    }
                    if (e.isDeviceCredentialRequired()) {
                        blockMissingDeviceCredential()
                        heartbeatJob = null
                        emit {
                            it.copy(
                                phase = ConnectionPhase.Disconnected,
                                reconnectReason = null,
                                error = e.message
                            )
                        }
                        return@launch
                    }
                    if (e.isUpgradeRequired()) {
                        intentStore.clear()
                        heartbeatJob?.cancel()
                        heartbeatJob = null
                        _state.update {
                            it.copy(
                                phase = ConnectionPhase.Limited(sessionId, it.internalIp),
                                reconnectReason = null,
                                awaitingNetwork = false,
                                retryAt = null,
                                error = e.message
                            )
                        }
                        // _state.update does not call onStateChange, so the listener is notified
                        // explicitly.
                        onStateChange(_state.value)
                        return@launch
                    }
                    if (e is ApiException.TooManyRequests) {
                        val now = clock()
                        // rateLimitedAt marks the first 429 of an unbroken run, so now - startedAt
                        // is how long the control plane has been rate limiting. For example, a
                        // first 429 at 10_000 ms and another at 40_000 ms report 30_000 ms. A
                        // successful heartbeat resets it.
                        val startedAt = rateLimitedAt ?: now.also { rateLimitedAt = it }
                        tunOnlyPolicy.observeControlRateLimited(now - startedAt)
                        // Without an active lease the loop stops rather than waiting out
                        // Retry-After.
                        if (!hasActiveLease(sessionId, e.retryAfterSeconds)) {
                            return@launch
                        }
                        // Wait out Retry-After (at least 1s), or 30s when absent.
                        delay(e.retryAfterSeconds?.toLong()?.coerceAtLeast(1)?.times(1_000) ?: 30_000)
                        continue
                    }
                    if (!e.isTransient() && tunOnlyPolicy.enabled) {
                        // A non-transient error keeps the tunnel running on a
                        // tun-only device; it only flags the account and backs off.
                        if (e.shouldFlagAccountIssue()) {
                            emit { it.copy(accountAlertMessage = e.message ?: "身份校验出现问题，请联系客服处理") }
                        }
                        delay(heartbeatIntervalMs)
                        continue
                    }
                    if (e.isTerminal) {
                        // Only a tun-only device tears the session down on a terminal error.
                        if (tunOnlyPolicy.enabled) {
                            if (e.shouldFlagAccountIssue()) {
                                emit { it.copy(accountAlertMessage = e.message ?: "身份校验出现问题，请联系客服处理") }
                            }
                            heartbeatJob?.cancel()
                            heartbeatJob = null
                            rebindJob?.cancel()
                            rebindJob = null
                            _state.update {
                                it.copy(phase = ConnectionPhase.Disconnected, sessionId = null, healthPhase = HealthPhase.DISCONNECTED)
                            }
                            intentStore.clear()
                            tunnel.stopTunnel()
                        }
                        return@launch
                    }
                    if (e.isQuota()) {
                        intentStore.clear()
                        // A quota error clears the intent first, then hands over to recovery.
                        scheduleReconnect(RecoveryReason.HeartbeatFailure)
                        return@launch
                    }
                    val transportChangedAt = store.getTransportChangedAtForReconcile() ?: 0L
                    // A failure within 60 s of a transport change moves the session to Limited and
                    // stops the heartbeat instead of counting as a failure. For example, a change
                    // at 100_000 ms and now at 130_000 ms gives 30_000 ms, which is under 60_000.
                    // A stored value of null or 0 means no recent change.
                    if (transportChangedAt > 0 && clock() - transportChangedAt < 60_000L) {
                        heartbeatJob?.cancel()
                        heartbeatJob = null
                        _state.update {
                            it.copy(
                                phase = ConnectionPhase.Limited(sessionId, it.internalIp),
                                reconnectReason = null,
                                awaitingNetwork = false,
                                retryAt = null,
                                error = null
                            )
                        }
                        onStateChange(_state.value)
                        return@launch
                    }
                    if (tickHeartbeatHealth(sessionId, protocolControl = false)) return@launch
                    delay(heartbeatIntervalMs)
                    continue
                }
                rateLimitedAt = null
                heartbeatMiss += 1
                if (heartbeatMiss >= maxHeartbeatMiss) {
                    // Consecutive failures → attempt recovery.
                    scheduleReconnect(RecoveryReason.HeartbeatFailure)
                    return@launch
                }
                if (tickHeartbeatHealth(sessionId, protocolControl = false)) return@launch
                delay(heartbeatIntervalMs)
            }
        }
    }

    /** Restarts the tun-only watchdog when the policy enables it. */
    private fun startTunOnlyWatchdog() {
        tunOnlyWatchJob?.cancel()
        // The cancel comes before the policy check, so a disabled policy also stops an older
        // watchdog.
        if (!tunOnlyPolicy.enabled) return
        val startedAt = clock()
        tunOnlyWatchJob = scope.launch {
            watchTunOnly(startedAt)
        }
    }

    /** Disconnects and ends in [ConnectionPhase.Failed] carrying [message]. */
    private suspend fun failAndStop(message: String, clearWanted: Boolean) {
        cancelRecovery()
        // userStopping stays set for the whole disconnect, and the finally block clears it even if
        // the disconnect throws.
        userStopping = true
        try {
            disconnectInternal(message, clearWanted)
        } finally {
            userStopping = false
        }
        // This emit follows disconnectInternal, so Failed replaces the Disconnected state it left.
        emit {
            it.copy(
                phase = ConnectionPhase.Failed(message),
                error = message,
                awaitingNetwork = !clearWanted
            )
        }
    }

    // The stored device credential goes with every connect request. deviceIdProvider may return
    // null.
    private fun sessionConnectRequest(nodeId: String, clientPubkey: String): ConnectRequest =
        ConnectRequest(nodeId, deviceIdProvider(), clientPubkey, DeviceCredentials.load(store))

    private fun rememberDeviceCredential(response: ConnectResponse) {
        DeviceCredentials.remember(store, response.deviceCredential)
    }

    private fun blockMissingDeviceCredential() {
        // Blocking the credential also clears the intent.
        credentialBlocked.set(true)
        intentStore.clear()
    }

    private fun cancelRecovery() {
        reconnectJob?.cancel()
        reconnectJob = null
        // Clearing the flag lets a new recovery start after this one is cancelled.
        recoveryInFlight.set(false)
    }

    private fun recoveryMessage(reason: RecoveryReason, attempt: Int): String {
        val label = when (reason) {
            RecoveryReason.TunnelDown -> "隧道中断"
            RecoveryReason.NetworkChange -> "网络变化"
            RecoveryReason.VpnRevoked -> "系统撤销 VPN"
            RecoveryReason.HeartbeatFailure -> "心跳连续失败"
            RecoveryReason.ProcessResume -> "进程恢复"
            RecoveryReason.AlwaysOn -> "Always-on VPN"
        }
        return "$label，正在重连（第 $attempt 次）"
    }

    // Limited counts as a live session because it still carries a session id.
    private fun isLiveSession(phase: ConnectionPhase): Boolean =
        phase is ConnectionPhase.Connected || phase is ConnectionPhase.Limited

    private fun liveSessionId(phase: ConnectionPhase): String? = when (phase) {
        is ConnectionPhase.Connected -> phase.sessionId
        is ConnectionPhase.Limited -> phase.sessionId
        else -> null
    }
}
