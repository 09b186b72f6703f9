package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.api.ApiException
import com.cyvara.vpn.core.model.ReferralNotice
import com.cyvara.vpn.core.model.ReferralParser
import com.cyvara.vpn.core.tunnel.TunnelState
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement

class SessionRepository(
    internal val scope: CoroutineScope,
    internal val clock: () -> Long,
    private val vpnServicePolicy: VpnServicePolicy,
    private val referralsEnabled: Boolean,
    internal val updatesBlockConnect: () -> Boolean,
    private val stageLog: (String) -> Unit,
    internal val intentStore: SessionIntentStore,
) {
    @Volatile
    private var bringUpInProgress: Boolean = false
    private var reconnectJob: Job? = null
    private var recoverFullTransportOrder: Boolean = false

    @Volatile
    internal var userStopping: Boolean = false
    internal val mutex = Mutex()
    internal val recoveryInFlight = AtomicBoolean(false)
    internal val credentialBlocked = AtomicBoolean(false)
    private val recoveryLock = Any()
    private val switchJob = AtomicReference<Job?>(null)
    internal val _snapshot = MutableStateFlow(SessionSnapshot())

    suspend fun refreshReferral() {
        if (!referralsEnabled || !isSignedIn()) return
        ensureProvisioned()
        try {
            val raw: JsonElement = wrap { api.referralMe() }
            val me = ReferralParser.parse(raw)
            emit { it.copy(referral = me, referralNotice = null) }
        } catch (e: ApiException) {
            // Auth failures propagate; anything else just marks the referral view unavailable.
            if (e.isUnauthorized()) throw e
            emit { it.copy(referralNotice = ReferralNotice.Unavailable) }
        } catch (e: SerializationException) {
            // Unparseable payloads are treated like non-auth API errors.
            emit { it.copy(referralNotice = ReferralNotice.Unavailable) }
        }
    }

    suspend fun connect() {
        mutex.withLock {
            // An explicit connect clears the block, since requestRecovery returns early while it
            // is set.
            credentialBlocked.set(false)
            if (updatesBlockConnect()) {
                emit {
                    it.copy(lastError = "\u5f53\u524d\u7248\u672c\u5df2\u505c\u6b62\u652f\u6301\uff0c\u8bf7\u5148\u66f4\u65b0")
                }
                return
            }
            ensureProvisioned()
            val current = _snapshot.value
            // Only Disconnected or Failed may start a bring-up; in any other phase a repeated
            // connect does nothing.
            if (current.connection !is ConnectionPhase.Disconnected &&
                current.connection !is ConnectionPhase.Failed
            ) {
                return
            }
            cancelRecovery()
            try {
                establishLocked(fromRecovery = false)
            } catch (e: ApiException) {
                // Upgrade-required errors are swallowed here; any other ApiException propagates,
                // and withLock still releases the mutex.
                if (!e.isUpgradeRequired()) throw e
            }
        }
    }

    suspend fun disconnect() {
        // Cancelled before waiting on the mutex, so the cancel request goes out even while another
        // holder keeps the lock.
        switchJob.get()?.cancel()
        mutex.withLock {
            cancelRecovery()
            userStopping = true
            // userStopping is true only while the release runs, and the finally resets it even
            // when the release fails and throws.
            try {
                val decision = VpnProtectionHold.afterExplicitDisconnect()
                val released = disconnectInternal(
                    reason = null,
                    clearIntent = decision.clearWantedIntent,
                    preserveTunnel = decision.preserveTunnel,
                )
                // A failed release surfaces as an exception carrying the last error, or a fixed
                // message when none is recorded.
                if (!released) {
                    throw SessionReleaseException(
                        _snapshot.value.lastError ?: "\u91ca\u653e\u4f1a\u8bdd\u5931\u8d25"
                    )
                }
            } finally {
                userStopping = false
            }
        }
    }

    fun onTransportProcessGone() {
        val current = _snapshot.value
        // Only Connected or Limited sessions recover here; a switch in progress is left alone.
        if (current.connection is ConnectionPhase.Switching) return
        if (current.connection !is ConnectionPhase.Connected &&
            current.connection !is ConnectionPhase.Limited
        ) {
            return
        }
        // Falls back to the stored intent's node, then to an empty id when neither is known.
        val nodeId = current.selectedNodeId ?: intentStore.load()?.nodeId ?: ""
        recoverFullTransportOrder = true
        stageLog("\u4f20\u8f93\u8fdb\u7a0b\u5df2\u9000\u51fa\uff0c\u6309\u5b8c\u6574\u987a\u5e8f\u91cd\u8fde")
        // The Reconnecting phase is published at once, before the launched recovery runs.
        emit {
            it.copy(
                connection = ConnectionPhase.Reconnecting(1, RecoveryReason.TunnelDown, nodeId, clock()),
                lastError = "\u4f20\u8f93\u8fdb\u7a0b\u5df2\u9000\u51fa\uff0c\u6b63\u5728\u91cd\u8fde",
                lastRecoveryReason = RecoveryReason.TunnelDown,
                reconnectAttempt = 1,
                sessionWanted = true,
                osVpnRevoked = false,
            )
        }
        scope.launch { requestRecovery(RecoveryReason.TunnelDown) }
    }

    suspend fun requestRecovery(reason: RecoveryReason) {
        if (credentialBlocked.get()) return
        if (updatesBlockConnect()) return
        if (_snapshot.value.connection is ConnectionPhase.Switching) return
        val intent = intentStore.load()
        val nodeId = intent?.nodeId ?: _snapshot.value.selectedNodeId ?: return
        // AlwaysOn and ProcessResume count as wanted even without a stored intent; every other
        // reason needs a stored intent with wanted set.
        val wanted = intent?.wanted == true ||
            reason == RecoveryReason.AlwaysOn || reason == RecoveryReason.ProcessResume
        if (!wanted) return
        // With AlwaysOn and no stored intent, the selected node is persisted as wanted so later
        // recoveries find an intent to act on.
        if (reason == RecoveryReason.AlwaysOn && intent == null) {
            val selectedNodeId = _snapshot.value.selectedNodeId ?: return
            intentStore.save(SessionIntent(selectedNodeId, true))
        }
        if (_snapshot.value.connection is ConnectionPhase.Stopping) return
        // Only one recovery may run at a time.
        synchronized(recoveryLock) {
            if (recoveryInFlight.get() || reconnectJob?.isActive == true) return
            recoveryInFlight.set(true)
        }
        reconnectJob = scope.launch { runRecovery(reason, nodeId) }
    }

    fun notifyNetworkChanged(available: Boolean = true) {
        applyServiceActions(
            vpnServicePolicy.onEvent(
                if (available) VpnServiceEvent.NetworkAvailable else VpnServiceEvent.NetworkLost,
                currentServiceContext(),
            )
        )
    }

    fun notifyVpnRevoked() {
        applyServiceActions(vpnServicePolicy.onEvent(VpnServiceEvent.Revoke, currentServiceContext()))
    }

    fun notifyAlwaysOn() {
        applyServiceActions(vpnServicePolicy.onEvent(VpnServiceEvent.AlwaysOn, currentServiceContext()))
    }

    fun notifyEngineDown() {
        applyServiceActions(vpnServicePolicy.onEvent(VpnServiceEvent.EngineDown, currentServiceContext()))
    }

    fun serviceActionsFor(event: VpnServiceEvent): List<VpnServiceAction> =
        vpnServicePolicy.onEvent(event, currentServiceContext())

    fun currentServiceContext(): VpnServicePolicy.Context {
        val current = _snapshot.value
        val connection = current.connection
        return VpnServicePolicy.Context(
            tunnelUp = current.tunnelState == TunnelState.Up && current.handshakeConfirmed,
            sessionWanted = intentStore.load()?.wanted == true || current.sessionWanted,
            reconnectAttempt = current.reconnectAttempt,
            bringUpInProgress = bringUpInProgress ||
                connection is ConnectionPhase.CheckingQuota ||
                connection is ConnectionPhase.CreatingSession ||
                connection is ConnectionPhase.StartingTunnel ||
                connection is ConnectionPhase.Switching,
        )
    }

    private fun applyServiceActions(actions: List<VpnServiceAction>) {
        for (action in actions) {
            when (action) {
                is VpnServiceAction.RequestRecovery -> scope.launch { requestRecovery(action.reason) }
                VpnServiceAction.ClearWantedIntent -> intentStore.clear()
                // These actions have no effect in this repository.
                VpnServiceAction.TearDownTunnel,
                VpnServiceAction.StopForeground,
                is VpnServiceAction.StartForeground -> Unit
            }
        }
    }
}
