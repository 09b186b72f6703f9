package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.api.ApiException
import com.cyvara.vpn.core.api.TokenPersistence
import com.cyvara.vpn.core.api.VpnApi
import com.cyvara.vpn.core.crypto.ProductionTrust
import com.cyvara.vpn.core.model.LoginRequest
import com.cyvara.vpn.core.model.RegisterRequest
import com.cyvara.vpn.core.store.KeyValueStore
import com.cyvara.vpn.core.util.normalizeBaseUrl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SessionRepository(
    private val store: KeyValueStore,
    private val apiFactory: (String) -> VpnApi,
    private val defaultBaseUrl: String,
    private val allowCleartext: Boolean,
    /** 用户意图持久化。 */
    private val intentStore: SessionIntentStore,
) {
    private val _snapshot = MutableStateFlow(
        SessionSnapshot(baseUrl = ProductionTrust.startupBaseUrl(null, defaultBaseUrl, allowCleartext)),
    )
    val snapshot: StateFlow<SessionSnapshot> get() = _snapshot.asStateFlow()

    /**
     * Signed in means only that a non-blank access token is stored.
     */
    val isSignedIn: Boolean get() = !store.get("access_token").isNullOrBlank()

    /** 持久化的用户意图快照。 */
    fun persistedIntent(): SessionIntent = intentStore.load()

    // 当前基址对应的 API 客户端；基址变更时重建。
    private var api: VpnApi = apiFactory(_snapshot.value.baseUrl)

    suspend fun updateBaseUrl(value: String) {
        // A blank or unconfigured value falls back to the startup default instead of being
        // normalized.
        val normalized = if (value.isBlank() || ProductionTrust.isUnconfigured(value)) {
            ProductionTrust.startupBaseUrl(null, defaultBaseUrl, allowCleartext)
        } else {
            normalizeBaseUrl(value, allowCleartext)
        }
        // A server change logs out locally without calling the old server, then drops the routing
        // policy and HMAC secrets, so nothing tied to the previous server carries over.
        val changed = normalized != _snapshot.value.baseUrl
        if (changed) {
            logout(revokeOnServer = false)
            store.put("routing_policy_json", null)
            store.put("routing_policy_canonical", null)
            store.put("routing_policy_signature", null)
            store.put("nodes_hmac_secret", null)
            store.put("policy_hmac_secret", null)
        }
        store.put("base_url", normalized)
        // The client is rebuilt on every call, even if the normalized URL is unchanged.
        api = apiFactory(normalized)
        emit { it.copy(baseUrl = normalized, lastError = null) }
    }

    suspend fun updateBillingUrl(value: String) {
        val normalized = value.trim()
        store.put("billing_web_url", normalized)
        emit { it.copy(billingWebUrl = normalized) }
    }

    /** 保存节点 HMAC 密钥（空串则清除），并用新密钥重新校验缓存的节点列表。 */
    suspend fun updateNodesHmacSecret(value: String) {
        val trimmed = value.trim()
        // An empty value removes the stored secret.
        store.put("nodes_hmac_secret", trimmed.ifEmpty { null })
        val cachedJson = store.get("nodes_json")
        if (cachedJson.isNullOrBlank()) {
            emit { it.copy(nodes = null, lastError = null, nodesHmacSecret = trimmed) }
            return
        }
        // Cached nodes are checked again with the new secret. If they fail, the cache is cleared
        // rather than kept unverified.
        val cached = verifyAndHydrateNodes(cachedJson, fromCache = true, persist = true)
        if (cached == null) {
            clearNodeCache()
            emit {
                it.copy(
                    nodes = null,
                    nodesHmacSecret = trimmed,
                    selectedNodeId = store.get("selected_node_id"),
                    lastError = "HMAC 密钥已更新，缓存节点未能通过校验，请刷新节点列表",
                )
            }
        } else {
            emit { s ->
                s.copy(
                    nodes = cached,
                    selectedNodeId = reconcileSelectedNode(cached.response),
                    lastError = null,
                    nodesHmacSecret = trimmed,
                )
            }
        }
    }

    suspend fun register(email: String, password: String) {
        ensureProvisioned()
        wrap { api.register(RegisterRequest(email = email, password = password)) }
        // After registering, it logs in with the same credentials.
        login(email, password)
    }

    suspend fun login(email: String, password: String) {
        ensureProvisioned()
        val token = wrap { api.login(LoginRequest(email = email, password = password)) }
        persistToken(token)
        emit { it.copy(loggedIn = true, lastError = null) }
        refreshMe()
        refreshReferral()
        refreshNodes()
        // A policy refresh failure does not fail the login, but failures in the earlier refreshes
        // do propagate.
        runCatching { refreshPolicy() }
    }

    suspend fun logout(revokeOnServer: Boolean = true) {
        // 本地断开失败不阻断退出，仅保留其错误提示。
        cancelRecovery()
        val disconnectHold = VpnProtectionHold.afterExplicitDisconnect()
        val removedIdentity = runCatching {
            disconnectInternal(
                reason = null,
                clearIntent = disconnectHold.clearWantedIntent,
                preserveTunnel = disconnectHold.preserveTunnel,
            )
        }.getOrDefault(false)
        // The disconnect error is kept only when disconnecting did not report success.
        val disconnectHint = if (removedIdentity) null else _snapshot.value.lastError

        // Only non-401 errors stop the logout: they are rethrown before the token is cleared, so
        // the user stays signed in and can retry. A 401 means the token is already dead, so local
        // cleanup goes ahead.
        if (revokeOnServer && isSignedIn) {
            runCatching { wrap { api.logout() } }.onFailure { cause ->
                if (cause is ApiException && cause.httpCode == 401) {
                    // token 早已失效；继续清本地
                } else {
                    emit {
                        it.copy(lastError = "服务端退出失败，请重试；本地隧道已停止")
                    }
                    throw cause
                }
            }
        }
        TokenPersistence.clear(store)
        // 清除该账户的缓存（节点缓存 + 选路缓存），避免跨账户残留。
        clearNodeCache()
        store.put("selected_node_id", null)
        // me 缓存也不应跨账户。
        store.put("last_me_json", null)
        emit {
            it.copy(
                loggedIn = false,
                me = null,
                nodes = null,
                selectedNodeId = null,
                phase = ConnectionPhase.Disconnected,
                lastError = disconnectHint,
                policy = null,
                policyRuleCount = 0,
                policyWarning = null,
                policyVerified = false,
                referralCode = null,
                referralLink = null,
                referralStats = null,
                referralError = null,
            )
        }
    }
}
