package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.api.ApiJson
import com.cyvara.vpn.core.api.TokenPersistence
import com.cyvara.vpn.core.crypto.NodeListVerifier
import com.cyvara.vpn.core.mode.ProductMode
import com.cyvara.vpn.core.mode.dnsModeCaption
import com.cyvara.vpn.core.model.NodesResponse
import com.cyvara.vpn.core.model.TokenResponse
import com.cyvara.vpn.core.policy.BundledRoutingPolicy
import com.cyvara.vpn.core.policy.DnsTarget
import com.cyvara.vpn.core.policy.RoutingPolicy
import com.cyvara.vpn.core.policy.RoutingPolicyVerifier
import com.cyvara.vpn.core.store.KeyValueStore
import com.cyvara.vpn.core.transport.TransportCatalog
import com.cyvara.vpn.core.tunnel.DataPlaneMode
import com.cyvara.vpn.core.tunnel.TunnelConfigFactory
import com.cyvara.vpn.core.tunnel.TunnelConfigPlan
import com.cyvara.vpn.core.tunnel.TunnelEngine
import com.cyvara.vpn.core.tunnel.TunnelParams
import com.cyvara.vpn.core.tunnel.resolveTunnelDns
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonElement
import kotlin.jvm.Volatile

class SessionRepository(
    internal val store: KeyValueStore,
    internal val tunnel: TunnelEngine,
    internal val clock: () -> Long,
    private val apiLevelProvider: () -> Int,
    private val controlPlanePackage: () -> String?,
    private val requireFreshSignedResponses: Boolean,
    private val nodeListVerifier: NodeListVerifier,
    private val policyVerifier: RoutingPolicyVerifier,
) {

    internal val _snapshot = MutableStateFlow(
        SessionSnapshot(
            connection = ConnectionPhase.LoggedOut,
        ),
    )

    internal var lastConnectParams: TunnelParams? = null

    @Volatile
    internal var suppressTunnelWatch: Boolean = false

    /**
     * Tears down and rebuilds the tunnel for the current live session, e.g. after a mode change.
     * Any failure while rebuilding ends the session through [disconnectInternal].
     */
    internal suspend fun restartTunnelLocked(reason: String) {
        // Only a live session with earlier connect params is rebuilt. Anything else returns
        // without touching the tunnel or the snapshot.
        val params = lastConnectParams ?: return
        val connection = _snapshot.value.connection
        if (!isLiveSession(connection)) return
        // Set before any teardown so the tunnel watch ignores the stop and restart caused here.
        // The finally block always clears it, even when the rebuild fails.
        suppressTunnelWatch = true
        try {
            try {
                emit { it.copy(connection = ConnectionPhase.StartingTunnel) }
                // A failed stop is ignored so the rebuild still goes ahead.
                runCatching { stopTunnel() }
                val plan = buildTunnelPlan(params)
                startTunnel(plan.tunnelParams)
                if (tunnel.dataPlaneMode == DataPlaneMode.WIREGUARD) {
                    // WireGuard must report a handshake within 12000 ms (12 s). Otherwise check
                    // throws and the catch below disconnects.
                    check(awaitHandshake(12000L)) {
                        "\u672a\u89c2\u5bdf\u5230 WireGuard \u63e1\u624b\uff0c\u5c1a\u672a\u5efa\u7acb\u4fdd\u62a4"
                    }
                }
                // TUN_ONLY becomes Limited and lists the peer fields still missing. WIREGUARD and
                // NO_OP become Connected. Both prefer the live session id over the one in params.
                val phase = when (tunnel.dataPlaneMode) {
                    DataPlaneMode.TUN_ONLY -> ConnectionPhase.Limited(
                        liveSessionId(connection) ?: params.sessionId,
                        params.nodeId,
                        missingPeerFields(params),
                    )
                    DataPlaneMode.WIREGUARD, DataPlaneMode.NO_OP -> ConnectionPhase.Connected(
                        liveSessionId(connection) ?: params.sessionId,
                        params.nodeId,
                    )
                }
                emit {
                    it.copy(
                        connection = phase,
                        tunnelState = tunnel.state.value,
                        tunnelReason = reason,
                        dataPlaneMode = tunnel.dataPlaneMode,
                        tunnelNotes = listOfNotNull(
                            tunnel.lastStartNotes,
                            plan.notes.joinToString("\u3002").takeUnless { notes -> notes.isBlank() },
                        ).joinToString("\u3002"),
                        caption = plan.caption,
                        planNotes = plan.notes.joinToString("\u3002"),
                        handshakeConfirmed = tunnel.handshakeConfirmed,
                    )
                }
            } catch (e: Throwable) {
                // runCatching keeps a failing disconnect from escaping, so this method never
                // rethrows.
                runCatching {
                    disconnectInternal(e.message ?: "\u5207\u6362\u6a21\u5f0f\u540e\u91cd\u5efa\u96a7\u9053\u5931\u8d25")
                }
            }
        } finally {
            suppressTunnelWatch = false
        }
    }

    private fun buildTunnelPlan(params: TunnelParams): TunnelConfigPlan {
        val current = _snapshot.value
        val routingPolicy = current.routingPolicy
        val policy = when {
            routingPolicy == null -> BundledRoutingPolicy.policy
            // When fresh signed responses are required, the cached policy is used only if its raw
            // JSON parses, passes the freshness check and verifies. A missing rawJson or any
            // failed step falls back to the bundled policy.
            !requireFreshSignedResponses || (
                routingPolicy.rawJson?.let { raw ->
                    runCatching { ApiJson.json.parseToJsonElement(raw) }.getOrNull()
                        ?.let { json -> fresh(json) && policyVerifier.verifyRaw(raw).ok }
                } == true
            ) -> routingPolicy.policy ?: BundledRoutingPolicy.policy
            else -> BundledRoutingPolicy.policy
        }
        // Keep the control-plane app itself out of the tunnel unless exclusions were already set.
        val selfExclusionCorrected = controlPlanePackage()?.takeIf { it.isNotBlank() }
            ?.takeIf { params.excludedApplications.isEmpty() }
            ?.let { { params.copy(excludedApplications = listOf(it)) } }
            ?.let { it() }
            .let { it as? TunnelParams ?: params }
        return TunnelConfigFactory.build(
            params = selfExclusionCorrected,
            productMode = current.productMode,
            routingPolicy = policy,
            apiLevel = apiLevelProvider(),
        )
    }

    internal fun captionFor(mode: ProductMode, policy: RoutingPolicy?, connectDns: List<String>): String =
        dnsModeCaption(
            mode = mode,
            dns = resolveTunnelDns(mode, policy, connectDns),
            routingUnknownDnsViaVpn = mode != ProductMode.SMART ||
                    (policy?.unknownHostDns ?: DnsTarget.PROXY) == DnsTarget.PROXY,
        )

    private fun persistToken(resp: TokenResponse) {
        TokenPersistence.save(store, resp, clock(), include = false)
    }

    private fun loadCachedNodes(): CachedNodes? {
        val raw = store.get("nodes_json") ?: return null
        return verifyAndHydrateNodes(raw, fromCache = true, persist = false)
    }

    /** Verifies a signed node list, optionally persists it, and drops placeholder nodes. */
    private fun verifyAndHydrateNodes(
        nodesJson: JsonElement,
        fromCache: Boolean,
        persistOnSuccess: Boolean,
    ): CachedNodes? {
        // Freshness is checked before the signature, so a stale list is rejected even when
        // correctly signed. Every failed step returns null rather than throwing.
        if (requireFreshSignedResponses && !fresh(nodesJson)) return null
        val verification = nodeListVerifier.verify(nodesJson)
        if (!verification.ok) return null
        val response = runCatching {
            ApiJson.json.decodeFromJsonElement(NodesResponse.serializer(), nodesJson)
        }.getOrNull() ?: return null

        val fetchedAt = if (fromCache) {
            // A cached list with no stored or unparsable fetch time gets 0L, so it counts as
            // fetched at epoch zero.
            store.get("nodes_fetched_at_epoch")?.toLongOrNull() ?: 0L
        } else {
            clock()
        }

        // Verification already ran on the unfiltered JSON, so dropping placeholders here leaves
        // the signature check intact.
        val filteredResponse = response.copy(
            nodes = response.nodes.filterNot { it.isPlaceholder },
        )

        // The unfiltered JSON is stored with its signature and canonical payload, so a later load
        // can verify it again.
        if (persistOnSuccess) {
            store.put("nodes_json", nodesJson.toString())
            store.put("nodes_signature", verification.signature)
            store.put("nodes_canonical_payload", verification.canonicalPayload)
            store.put("nodes_issued_at", filteredResponse.issuedAt)
            store.put("nodes_fetched_at_epoch", fetchedAt.toString())
        }

        // The transport index comes from the verification result, not from the filtered response.
        val index = TransportCatalog.trustedIndex(verification)
        return CachedNodes(filteredResponse, fetchedAt, fromCache, verified = true, canonicalPayload = verification.canonicalPayload, transportIndex = index)
    }

}
