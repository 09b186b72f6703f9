package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.api.ApiException
import com.cyvara.vpn.core.api.ApiJson
import com.cyvara.vpn.core.crypto.NodeListSignatureException
import com.cyvara.vpn.core.crypto.NodeListVerifier
import com.cyvara.vpn.core.store.KeyValueStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString

class SessionRepository(
    private val store: KeyValueStore,
    private val client: CyvaRaApiClient,
    private val clock: () -> Long,
    private val nodeListVerifier: NodeListVerifier,
) {
    private val mutex = Mutex()
    /**
     * Separate lock so that concurrent node refreshes run one at a time and do not race on
     * nodesBlockedUntilMs or double-fetch.
     */
    private val nodesRefresh = Mutex()
    private val _snapshot = MutableStateFlow(initialSnapshot())

    /** 限流截止时间之前不再拉取节点列表（客户端限流，取自最近一次 429 的 Retry-After）。 */
    private var nodesBlockedUntilMs: Long = 0L

    suspend fun refreshMe() {
        ensureProvisioned()
        val me = wrap { client.fetchMe() }
        store.put("last_me_json", ApiJson.json.encodeToString(me))
        emit { it.copy(me = me, lastError = null) }
        if (!me.canConnect && isLiveSession(_snapshot.value.connection)) {
            disconnectInternal("账号或配额变化，已断开连接", notify = true)
        }
    }

    suspend fun refreshEntitlements() {
        ensureProvisioned()
        try {
            val entitlements = wrap { client.fetchEntitlements() }
            emit { it.copy(entitlement = entitlements, entitlementsError = null) }
        } catch (e: ApiException) {
            // Only unauthorized errors propagate; others clear entitlements and show a retry hint.
            if (e.isUnauthorized()) throw e
            emit { it.copy(entitlement = null, entitlementsError = "权益明细暂时无法加载，下拉可重试") }
        } catch (_: SerializationException) {
            emit { it.copy(entitlement = null, entitlementsError = "权益明细暂时无法加载，下拉可重试") }
        }
    }

    /** 仅目录：只刷新节点列表，不拉 me/entitlements；未登录时直接返回。 */
    suspend fun refreshCatalogOnStart() {
        if (!isSignedIn()) return
        refreshNodes()
    }

    /** 拉取并校验节点列表；失败时回退到已校验缓存，收到 429 时按 Retry-After 暂停拉取。 */
    suspend fun refreshNodes() {
        nodesRefresh.withLock {
            ensureProvisioned()
            val now = clock()
            // Inside the 429 window the call returns quietly and leaves the snapshot as it is.
            if (now < nodesBlockedUntilMs) {
                return
            }
            runCatching {
                val raw = wrap { client.fetchRawNodes() }
                // The throttle is cleared only after a fetch succeeds.
                nodesBlockedUntilMs = 0L
                val verified = verifyAndHydrateNodes(raw, fromCache = false, persist = true)
                    ?: throw NodeListSignatureException(nodeListVerifier.verify(raw).message)
                val nodes = verified.response
                val selected = reconcileSelectedNode(nodes)
                emit { it.copy(nodes = verified, selectedNodeId = selected, lastError = null) }
                nodes
            }.onFailure { failure ->
                if (failure is ApiException && failure.httpCode == 429) {
                    // Without Retry-After the pause is 2 s; a 429 at clock 10_000 blocks fetches
                    // until 12_000.
                    nodesBlockedUntilMs = clock() + (failure.retryAfterMs ?: 2_000L)
                }
                // Unauthorized errors skip the cache fallback so that the caller sees them.
                if (failure is ApiException && failure.isUnauthorized()) {
                    throw failure
                }
                if (failure is NodeListSignatureException) {
                    val cached = loadCachedNodes()
                    emit {
                        it.copy(
                            nodes = cached,
                            selectedNodeId = reconcileSelectedNode(cached?.response),
                            lastError = failure.message,
                        )
                    }
                    // A signature failure is always rethrown, even when a verified cache is shown.
                    throw failure
                }
                val cached = loadCachedNodes()
                emit {
                    it.copy(
                        nodes = cached,
                        lastError = failure.message ?: "节点刷新失败，已显示已校验缓存",
                    )
                }
                // Other failures are swallowed only when a verified cache exists; the selected
                // node is kept.
                if (cached == null) throw failure
                return@withLock
            }
        }
    }

    suspend fun selectNode(nodeId: String) {
        store.put("selected_node_id", nodeId)
        emit { it.copy(selectedNodeId = nodeId) }
    }

}
