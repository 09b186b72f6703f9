package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.api.ApiException
import com.cyvara.vpn.core.api.ApiJson
import com.cyvara.vpn.core.api.VpnApi
import com.cyvara.vpn.core.api.parseApiException
import com.cyvara.vpn.core.crypto.DiscoveryConfig
import com.cyvara.vpn.core.crypto.NodeListVerifier
import com.cyvara.vpn.core.crypto.ProductionTrust
import com.cyvara.vpn.core.crypto.SignedFreshness
import com.cyvara.vpn.core.model.DisconnectRequest
import com.cyvara.vpn.core.model.MeResponse
import com.cyvara.vpn.core.model.NodesResponse
import com.cyvara.vpn.core.policy.CachedRoutingPolicy
import com.cyvara.vpn.core.policy.PolicySource
import com.cyvara.vpn.core.policy.RoutingPolicyParser
import com.cyvara.vpn.core.policy.RoutingPolicyVerifier
import com.cyvara.vpn.core.store.KeyValueStore
import com.cyvara.vpn.core.tunnel.TunnelParams
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import retrofit2.HttpException

class SessionRepository(
    private var api: VpnApi,
    private val store: KeyValueStore,
    private val nodeListVerifier: NodeListVerifier,
    private val policyVerifier: RoutingPolicyVerifier,
    private val discovery: DiscoveryConfig? = null,
    clock: (() -> Long)? = null,
    private val requireFreshSignedResponses: Boolean = false,
    private val allowLegacyHmac: Boolean,
) {
    private val clock: () -> Long = clock ?: { System.currentTimeMillis() }
    private val intentStore = SessionIntentStore(store)

    private val _snapshot = MutableStateFlow(SessionSnapshot())
    private var activeSessionId: String? = null
    private var lastConnectParams: TunnelParams? = null

    private fun verifyAndHydrateNodes(
        raw: String,
        fromCache: Boolean,
        persist: Boolean,
    ): CachedNodes? {
        val element = runCatching { ApiJson.json.parseToJsonElement(raw) }.getOrNull()
            ?: return null
        return verifyAndHydrateNodes(element, fromCache, persist)
    }

    private fun reconcileSelectedNode(nodes: NodesResponse?): String {
        // A non-blank stored selection is preferred over the snapshot's. The reconciled value is
        // always written back, even when nothing was preserved.
        val preserved = store.get(SELECTED_NODE_ID_KEY)?.trim()?.takeIf { it.isNotEmpty() }
            ?: _snapshot.value.selectedNodeId?.trim()?.takeIf { it.isNotEmpty() }
        val reconciled = reconcileSelectedNodeId(preserved, nodes?.nodes.orEmpty())
        store.put(SELECTED_NODE_ID_KEY, reconciled)
        return reconciled
    }

    private fun clearNodeCache() {
        // All five node-cache keys are cleared together, so no signature or canonical payload
        // outlives the list it was issued for.
        store.put(NODES_JSON_KEY, null)
        store.put(NODES_SIGNATURE_KEY, null)
        store.put(NODES_CANONICAL_KEY, null)
        store.put(NODES_ISSUED_AT_KEY, null)
        store.put(NODES_FETCHED_AT_KEY, null)
    }

    private fun loadCachedPolicy(): CachedRoutingPolicy? {
        val raw = store.get(ROUTING_POLICY_JSON_KEY) ?: return null
        return verifyAndHydratePolicy(raw, fromCache = true, persist = false)
    }

    private fun verifyAndHydratePolicy(
        raw: String,
        fromCache: Boolean,
        persist: Boolean,
    ): CachedRoutingPolicy? {
        val element = runCatching { ApiJson.json.parseToJsonElement(raw) }.getOrNull()
            ?: return null
        return verifyAndHydratePolicy(element, fromCache, persist)
    }

    private fun verifyAndHydratePolicy(
        element: JsonElement,
        fromCache: Boolean,
        persist: Boolean,
    ): CachedRoutingPolicy? {
        // Freshness is checked before the signature, so a stale but validly signed policy is
        // rejected when fresh responses are required.
        if (requireFreshSignedResponses && !fresh(element)) return null
        val result = policyVerifier.verify(element)
        if (!result.ok) return null
        val policy = runCatching { RoutingPolicyParser.parse(element) }.getOrNull() ?: return null
        if (persist) {
            // Refuse to overwrite a stored policy with an older version.
            val old = store.get(ROUTING_POLICY_JSON_KEY)?.let {
                runCatching { RoutingPolicyParser.parse(it).version }.getOrNull()
            }
            // An equal version is accepted. A stored policy whose version cannot be parsed never
            // blocks the write.
            if (old != null && policy.version < old) return null
        }
        val fetchedAt = if (fromCache) {
            // A cached policy with no recorded fetch time reports epoch 0, which makes it look as
            // old as possible.
            store.get(ROUTING_POLICY_FETCHED_AT_KEY)?.toLongOrNull() ?: 0L
        } else clock()
        if (persist) {
            // The re-serialized element is stored, not the caller's original string.
            store.put(ROUTING_POLICY_JSON_KEY, element.toString())
            store.put(ROUTING_POLICY_SIGNATURE_KEY, result.signature)
            store.put(ROUTING_POLICY_CANONICAL_KEY, result.canonicalPayload)
            store.put(ROUTING_POLICY_ISSUED_AT_KEY, policy.issuedAt)
            store.put(ROUTING_POLICY_FETCHED_AT_KEY, fetchedAt.toString())
        }
        return CachedRoutingPolicy(
            policy = policy,
            fetchedAtEpoch = fetchedAt,
            isFromCache = fromCache,
            signatureVerified = true,
            source = if (fromCache) PolicySource.CACHE else PolicySource.NETWORK,
            canonicalPayload = result.canonicalPayload,
            rawJson = element.toString(),
        )
    }

    private fun loadCachedMe(): MeResponse? {
        val raw = store.get(ME_JSON_KEY) ?: return null
        // Unreadable cached JSON yields null instead of throwing.
        return runCatching { ApiJson.json.decodeFromString(MeResponse.serializer(), raw) }.getOrNull()
    }

    private fun fresh(element: JsonElement): Boolean =
        SignedFreshness.valid(element, Instant.ofEpochMilli(clock()))

    internal fun nodeCatalogAcceptsConnect(): Boolean {
        // Without the freshness requirement any catalog state is accepted. Otherwise the cached
        // list must exist, parse, be fresh and pass signature verification.
        if (!requireFreshSignedResponses) return true
        val raw = store.get(NODES_JSON_KEY) ?: return false
        val element = runCatching { ApiJson.json.parseToJsonElement(raw) }.getOrNull() ?: return false
        return fresh(element) && nodeListVerifier.verifyRaw(raw).ok
    }

    private fun ensureProvisioned() {
        // check throws IllegalStateException, so connecting fails before any network call.
        check(
            !ProductionTrust.blocksConnection(
                discoveryEnabled = discovery?.enabled == true,
                allowLegacyHmac = allowLegacyHmac,
            ),
        ) {
            "未配置签名服务目录，已拒绝连接。正式版必须在应用内预置公钥引导，不能回退到共享 HMAC，也不能使用模拟器地址。"
        }
    }

    // The release must complete even if the calling coroutine is being cancelled.
    private suspend fun releaseServerSession(sessionId: String) {
        withContext(NonCancellable) {
            disconnectServerSession(sessionId)
            // This runs only if the disconnect call did not throw, so a failed release keeps the
            // session tracked for a later retry.
            forgetReleasedSession(sessionId)
        }
    }

    internal suspend fun abandonUnstartedSession(
        sessionId: String,
        fromRecovery: Boolean,
        cause: Throwable,
    ) {
        // If the release itself fails, a cancellation in either the original cause or the release
        // error wins and is rethrown. Otherwise the release error propagates with the original
        // cause attached as suppressed, so neither error is lost.
        try {
            releaseServerSession(sessionId)
        } catch (releaseError: Throwable) {
            if (cause is CancellationException) throw cause
            if (releaseError is CancellationException) throw releaseError
            releaseError.addSuppressed(cause)
            throw releaseError
        }
        when {
            cause is CancellationException ->
                failEstablish(fromRecovery, IllegalStateException("连接已取消"))
            cause is ApiException && cause.isUnauthorized() -> Unit
            else -> failEstablish(fromRecovery, cause)
        }
    }

    internal suspend fun disconnectServerSession(sessionId: String) {
        // runCatching also catches coroutine cancellation, so it is rethrown first instead of
        // being mapped to an API error.
        runCatching {
            api.disconnect(DisconnectRequest(sessionId))
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            when (error) {
                is HttpException -> {
                    // 401 and 404 mean the session is already gone on the server.
                    if (error.code() != 401 && error.code() != 404) {
                        throw parseApiException(error.code(), error.response()?.errorBody()?.string(), ApiJson.json)
                    }
                }
                is IOException ->
                    throw ApiException(
                        -1,
                        "network",
                        "无法连接服务器，请检查 BASE_URL 与网络",
                        error.message,
                    )
                else -> throw error
            }
        }
    }

    /**
     * The in-memory session ID wins, then the live connection in the snapshot, then the persisted
     * intent. Blank values count as absent at each step.
     */
    internal fun trackedSessionId(): String? =
        activeSessionId?.takeIf { it.isNotBlank() }
            ?: liveSessionId(_snapshot.value.connection)
            ?: store.get(INTENT_LAST_SESSION_ID_KEY)?.takeIf { it.isNotBlank() }

    internal fun forgetReleasedSession(sessionId: String) {
        // Only a matching ID is cleared, so releasing an older session never drops a newer one.
        if (activeSessionId == sessionId) {
            activeSessionId = null
            lastConnectParams = null
        }
        if (store.get(INTENT_LAST_SESSION_ID_KEY) == sessionId) {
            store.put(INTENT_LAST_SESSION_ID_KEY, null)
        }
    }

    internal fun keepSessionDisarmed() {
        // With no stored node ID there is no intent to disarm, so nothing is saved.
        val nodeId = store.get(INTENT_NODE_ID_KEY)
            ?.takeIf { it.isNotBlank() }
            ?: return
        intentStore.save(
            SessionIntent(
                nodeId = nodeId,
                sessionArmed = false,
                lastSessionId = store.get(INTENT_LAST_SESSION_ID_KEY),
            ),
        )
    }

    private companion object {
        private const val NODES_JSON_KEY = "nodes_json"
        private const val NODES_SIGNATURE_KEY = "nodes_signature"
        private const val NODES_CANONICAL_KEY = "nodes_canonical_payload"
        private const val NODES_ISSUED_AT_KEY = "nodes_issued_at"
        private const val NODES_FETCHED_AT_KEY = "nodes_fetched_at_epoch"
        private const val SELECTED_NODE_ID_KEY = "selected_node_id"
        private const val ROUTING_POLICY_JSON_KEY = "routing_policy_json"
        private const val ROUTING_POLICY_SIGNATURE_KEY = "routing_policy_signature"
        private const val ROUTING_POLICY_CANONICAL_KEY = "routing_policy_canonical"
        private const val ROUTING_POLICY_ISSUED_AT_KEY = "routing_policy_issued_at"
        private const val ROUTING_POLICY_FETCHED_AT_KEY = "routing_policy_fetched_at_epoch"
        private const val ME_JSON_KEY = "last_me_json"
        private const val INTENT_NODE_ID_KEY = "session_intent_node_id"
        private const val INTENT_LAST_SESSION_ID_KEY = "session_intent_last_session_id"
    }
}
