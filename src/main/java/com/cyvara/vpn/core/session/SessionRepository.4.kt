package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.api.ApiException
import com.cyvara.vpn.core.mode.ProductMode
import com.cyvara.vpn.core.policy.BundledRoutingPolicy
import com.cyvara.vpn.core.policy.PolicySignatureException
import com.cyvara.vpn.core.policy.PolicySource
import com.cyvara.vpn.core.policy.RoutingPolicyVerifier
import com.cyvara.vpn.core.store.KeyValueStore
import com.cyvara.vpn.core.transport.TransportMode
import com.cyvara.vpn.core.tunnel.TunnelParams
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement

class SessionRepository(
    internal val store: KeyValueStore,
    internal val clock: () -> Long,
    private val policyVerifier: RoutingPolicyVerifier,
) {
    @Volatile
    private var bringUpInProgress = false
    internal var lastConnectParams: TunnelParams? = null
    @Volatile
    internal var suppressTunnelWatch = false
    internal val mutex = Mutex()
    private val switchJob = AtomicReference<Job?>(null)
    internal val _snapshot = MutableStateFlow(SessionSnapshot())

    suspend fun switchNode(nodeId: String) {
        val job = coroutineContext[Job]
        switchJob.set(job)
        try {
            mutex.withLock {
                // Checked after taking the lock, so a switch cancelled while it waited for the
                // mutex does not run.
                coroutineContext.ensureActive()
                // The switch may change the tunnel watch flag; restore it once the switch is over.
                val suppressed = suppressTunnelWatch
                try {
                    switchNodeLocked(nodeId)
                } finally {
                    // Runs on every exit, including exceptions and cancellation, so the bring-up
                    // flag never stays set.
                    bringUpInProgress = false
                    suppressTunnelWatch = suppressed
                }
            }
        } finally {
            // Clears the slot only if it still holds this call's job, so a newer switch that
            // replaced it keeps its entry.
            switchJob.compareAndSet(job, null)
        }
    }

    suspend fun setTransportMode(mode: TransportMode) {
        store.put("transport_mode", mode.persistKey)
        emit { it.copy(transportMode = mode) }
    }

    suspend fun setProductMode(mode: ProductMode) {
        store.put("product_mode", mode.persistKey)
        val policy = _snapshot.value.routingPolicy?.policy
        emit {
            it.copy(
                productMode = mode,
                routingCaption = captionFor(mode, policy, lastConnectParams?.dns ?: emptyList()),
            )
        }
        // Only a running tunnel needs to be rebuilt for the new mode.
        if (!isLiveSession(_snapshot.value.connection) || lastConnectParams == null) return
        // Holding the mutex keeps the restart from interleaving with a node switch.
        mutex.withLock {
            restartTunnelLocked(
                "\u5df2\u5207\u6362\u4e3a" + mode.labelZh +
                    "\u6a21\u5f0f\uff0c\u96a7\u9053\u5df2\u6309\u65b0\u7b56\u7565\u91cd\u5efa"
            )
        }
    }

    suspend fun refreshPolicy() {
        ensureProvisioned()
        try {
            val raw: JsonElement = wrap { api.fetchRoutingPolicy() }
            val policy = verifyAndHydratePolicy(raw, fromCache = false, persist = true)
                ?: throw PolicySignatureException(policyVerifier.verify(raw).message)
            emit {
                it.copy(
                    routingPolicy = policy,
                    routingCaption = captionFor(it.productMode, policy.policy, lastConnectParams?.dns ?: emptyList()),
                )
            }
        } catch (e: Throwable) {
            // Unauthorized errors reach the caller instead of being hidden by the fallback policy.
            if (e is ApiException && e.isUnauthorized) throw e
            // Fall back to the last verified cache, or to the bundled policy when there is none.
            val fallback = loadCachedPolicy() ?: BundledRoutingPolicy.cached(clock())
            val signatureFailed = e is PolicySignatureException
            emit {
                val caption = captionFor(it.productMode, fallback.policy, lastConnectParams?.dns ?: emptyList())
                // The previous error is kept for signature failures and whenever the bundled
                // policy is used; only a fallback to the cached policy reports this failure's
                // message.
                val lastError = when {
                    signatureFailed -> it.lastError
                    fallback.source == PolicySource.BUNDLED && e is ApiException && e.httpCode == 404 -> it.lastError
                    fallback.source == PolicySource.BUNDLED -> it.lastError
                    else -> e.message
                        ?: "\u8def\u7531\u7b56\u7565\u5237\u65b0\u5931\u8d25\uff0c\u5df2\u4f7f\u7528\u4e0a\u6b21\u5df2\u6821\u9a8c\u7f13\u5b58"
                }
                it.copy(
                    lastError = lastError,
                    routingPolicy = fallback,
                    routingCaption = caption,
                )
            }
        }
    }

    suspend fun refreshAll() {
        // These run in sequence; if one throws, the ones after it do not run.
        refreshMe()
        refreshReferral()
        refreshNodes()
        refreshPolicy()
    }
}
