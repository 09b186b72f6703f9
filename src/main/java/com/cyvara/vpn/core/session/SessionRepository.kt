package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.api.ApiException
import com.cyvara.vpn.core.api.ApiJson
import com.cyvara.vpn.core.api.EdgeAdmission
import com.cyvara.vpn.core.api.HttpEdgeAdmission
import com.cyvara.vpn.core.api.RateLimit
import com.cyvara.vpn.core.api.SessionInvalidIOException
import com.cyvara.vpn.core.api.TokenPersistence
import com.cyvara.vpn.core.api.VpnApi
import com.cyvara.vpn.core.api.parseApiException
import com.cyvara.vpn.core.crypto.DiscoveryConfig
import com.cyvara.vpn.core.crypto.HmacSha256NodeListVerifier
import com.cyvara.vpn.core.crypto.NodeListSignatureException
import com.cyvara.vpn.core.crypto.NodeListVerifier
import com.cyvara.vpn.core.crypto.ProductionTrust
import com.cyvara.vpn.core.crypto.SignedFreshness
import com.cyvara.vpn.core.identity.DeviceCredentials
import com.cyvara.vpn.core.mode.ProductMode
import com.cyvara.vpn.core.mode.dnsModeCaption
import com.cyvara.vpn.core.model.ConnectRequest
import com.cyvara.vpn.core.model.ConnectResponse
import com.cyvara.vpn.core.model.DisconnectRequest
import com.cyvara.vpn.core.model.MeResponse
import com.cyvara.vpn.core.model.Node
import com.cyvara.vpn.core.model.NodesResponse
import com.cyvara.vpn.core.model.ReferralNotice
import com.cyvara.vpn.core.model.ReferralParser
import com.cyvara.vpn.core.model.TokenResponse
import com.cyvara.vpn.core.model.jsonElementToInt
import com.cyvara.vpn.core.model.parseFlexibleStringList
import com.cyvara.vpn.core.policy.BundledRoutingPolicy
import com.cyvara.vpn.core.policy.CachedRoutingPolicy
import com.cyvara.vpn.core.policy.DnsTarget
import com.cyvara.vpn.core.policy.HmacSha256PolicyVerifier
import com.cyvara.vpn.core.policy.PolicySignatureException
import com.cyvara.vpn.core.policy.PolicySource
import com.cyvara.vpn.core.policy.RoutingPolicy
import com.cyvara.vpn.core.policy.RoutingPolicyParser
import com.cyvara.vpn.core.policy.RoutingPolicyVerifier
import com.cyvara.vpn.core.store.KeyValueStore
import com.cyvara.vpn.core.transport.CredentialErrors
import com.cyvara.vpn.core.transport.CredentialOutcome
import com.cyvara.vpn.core.transport.ExclusiveNativeCalls
import com.cyvara.vpn.core.transport.ForwarderConfig
import com.cyvara.vpn.core.transport.StallAction
import com.cyvara.vpn.core.transport.TransportAttemptFailure
import com.cyvara.vpn.core.transport.TransportCatalog
import com.cyvara.vpn.core.transport.TransportCredentialRequest
import com.cyvara.vpn.core.transport.TransportKind
import com.cyvara.vpn.core.transport.TransportMemory
import com.cyvara.vpn.core.transport.TransportMemoryPolicy
import com.cyvara.vpn.core.transport.TransportMode
import com.cyvara.vpn.core.transport.TransportPlan
import com.cyvara.vpn.core.transport.TransportRuntime
import com.cyvara.vpn.core.transport.TransportSecrets
import com.cyvara.vpn.core.transport.TransportStall
import com.cyvara.vpn.core.transport.safeForwarderMessage
import com.cyvara.vpn.core.tunnel.DataPlaneMode
import com.cyvara.vpn.core.tunnel.HandshakeProbe
import com.cyvara.vpn.core.tunnel.IncrementalByteReporter
import com.cyvara.vpn.core.tunnel.TunnelConfigFactory
import com.cyvara.vpn.core.tunnel.TunnelConfigPlan
import com.cyvara.vpn.core.tunnel.TunnelEngine
import com.cyvara.vpn.core.tunnel.TunnelParams
import com.cyvara.vpn.core.tunnel.TunnelState
import com.cyvara.vpn.core.tunnel.normalizeEndpoint
import com.cyvara.vpn.core.tunnel.resolveTunnelDns
import com.cyvara.vpn.core.util.normalizeBaseUrl
import java.io.IOException
import java.net.HttpURLConnection
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import retrofit2.HttpException

/**
 * Holds session state. Construction builds the API client and the first snapshot from stored
 * values, then starts recovery on scope.
 *
 * Holds the VPN session state and drives connect and node-switch flows. Callers of the Locked
 * methods are expected to serialise them.
 */
class SessionRepository(
    private val requireFreshSignedResponses: Boolean = true,
    internal val discovery: DiscoveryConfig? = null,
    internal val store: KeyValueStore,
    internal val tunnel: TunnelEngine,
    private val apiFactory: (String) -> VpnApi,
    private val defaultBaseUrl: String,
    private val defaultBillingUrl: String,
    private val deviceIdProvider: () -> String,
    internal val scope: CoroutineScope,
    internal val heartbeatIntervalMs: Long = 30_000L,
    internal val clock: () -> Long = { System.currentTimeMillis() },
    private val hmacSecretProvider: () -> String = { store.get("nodes_hmac_secret").orEmpty() },
    /** The node-list verifier. When null the fallback is built from config: discovery → discovery verifier; else shared-HMAC or reject-all per [allowLegacyHmac]. */
    nodeListVerifier: NodeListVerifier? = null,
    internal val reconnectPolicy: ReconnectPolicy = ReconnectPolicy(),
    internal val heartbeatPolicy: HeartbeatPolicy = HeartbeatPolicy(),
    internal val tunOnlyPolicy: TunOnlyPolicy = TunOnlyPolicy(),
    private val vpnServicePolicy: VpnServicePolicy = VpnServicePolicy(),
    /** When true, a persisted connect intent is resumed on startup for a signed-in user. */
    private val autoResumeOnStart: Boolean = true,
    internal val delayMs: suspend (Long) -> Unit = { kotlinx.coroutines.delay(it) },
    /** Falls back to the node-list HMAC secret when no policy secret is stored. */
    private val policyHmacSecretProvider: () -> String = {
        store.get("policy_hmac_secret")?.takeIf { it.isNotBlank() } ?: hmacSecretProvider()
    },
    policyVerifier: RoutingPolicyVerifier? = null,
    private val apiLevelProvider: () -> Int = { 33 },
    private val allowLegacyHmac: Boolean = true,
    private val allowCleartext: Boolean = true,
    private val controlPlanePackage: () -> String? = NullSupplier,
    private val edgeAdmission: EdgeAdmission = HttpEdgeAdmission(),
    private val referralsEnabled: Boolean = false,
    private val networkLabel: () -> String = { "unknown" },
    private val clockKnownWrong: () -> Boolean = { false },
    internal val transportRuntime: TransportRuntime = TransportRuntime.Unavailable,
    internal val updatesBlockConnect: () -> Boolean = { false },
    private val onUpgradeRequired: () -> Unit = {},
    private val watchSessionDuringConnect: Boolean = false,
    private val stageLog: (String) -> Unit = {},
) {
    /** 服务端下发的转发参数。 */
    private var activeForwarder: JsonObject? = null
    // Server session created by the latest connect or switch. trackedSessionId prefers it over the
    // snapshot's live phase and the persisted intent. forgetReleasedSession clears it, together
    // with lastConnectParams, once the server has released that same id.
    internal var activeSessionId: String? = null
    // Background job launched by watchSessionWhileConnecting. stopConnectWatch cancels it when the
    // tunnel comes up, when an establish fails and when a switch finishes.
    private var connectWatchJob: Job? = null
    // Replaced by startHeartbeat. disconnectInternal, teardownForReconnect, switchNodeLocked and
    // clearSessionAfterAuthFailure cancel it and set it to null.
    internal var heartbeatJob: Job? = null
    // Parameters of the running tunnel. setProductMode and restartTunnelLocked rebuild the tunnel
    // from them, and their dns list feeds the DNS caption. Null means there is no tunnel to
    // rebuild.
    internal var lastConnectParams: TunnelParams? = null
    // Clock time of the latest observed handshake. tolerateTransportBlip measures handshake age
    // from it, so it must be updated after every successful handshake wait.
    internal var lastHandshakeAtMs: Long = 0L
    /** 限流截止时间之前不再拉取节点列表（客户端限流，取自最近一次 429 的 Retry-After）。 */
    private var nodesBlockedUntilMs: Long = 0L
    // The running recovery loop. requestRecovery refuses to launch a second one while it is
    // active, and cancelRecovery cancels it and clears the reference.
    private var reconnectJob: Job? = null
    // Set by onTransportProcessGone. While it is true, startWithTransports orders transports as
    // AUTO, ignores the stored transport mode and the per-network memory, and skips the plain path
    // for WIREGUARD mode. A user connect or a completed handshake clears it.
    private var recoverFullTransportOrder: Boolean = false
    // Volatile because other coroutines read it. It is raised around deliberate tunnel stops and
    // starts (switch, establish, release, rebuild) and restored afterwards, so those stops are not
    // reported as a tunnel drop.
    @Volatile internal var suppressTunnelWatch: Boolean = false
    // Number of tolerated transport drops since the last handshake. tolerateTransportBlip passes
    // this count plus one to TransportStall.onDrop. Every fresh handshake resets it to zero.
    internal var transportBlips: Int = 0
    // Limits recoverStalledTransport to one in-place forwarder restart per connect. It is reset
    // when a new transport attempt starts or a handshake completes.
    internal var transportRestarted: Boolean = false
    // tun-only watchdog state.
    internal var tunOnlyWatchJob: Job? = null
    // Volatile flag raised for the duration of disconnect, failAndStop and
    // clearSessionAfterAuthFailure. Each of these lowers it again in a finally block, so it cannot
    // stay raised after an exception.
    @Volatile internal var userStopping: Boolean = false

    // Serialises connect, disconnect, switchNode, the rebuild in setProductMode and each single
    // recovery attempt. Methods named ...Locked expect the caller to hold it. Kotlin's Mutex is
    // not reentrant, so these methods must not lock it again.
    internal val mutex = Mutex()
    // A lock separate from mutex. establishLocked reaches refreshNodes while holding mutex, so
    // sharing one lock would deadlock. This lock only keeps concurrent catalog refreshes from
    // overlapping.
    private val nodesRefresh = Mutex()
    // startTunnel, switchTunnel and stopTunnel run the engine call through this object. The
    // transport loop in startWithTransports calls tunnel.start and tunnel.stop directly inside
    // withinBudget and stopBounded.
    private val tunnelTurn = ExclusiveNativeCalls()
    // Reset whenever a heartbeat starts and on every teardown, so byte counts never carry over
    // from one session to the next.
    internal val byteReporter = IncrementalByteReporter()
    // Per-network record of the transport that last completed a handshake. It is recalled when
    // transports are ordered, updated after a success and cleared when every transport fails.
    private val transportMemory = TransportMemory(store)
    // Kind whose handshake succeeded. WIREGUARD means no forwarder is running. It is saved in
    // HeldSession so a failed switch can put it back.
    private var activeTransportKind: TransportKind = TransportKind.WIREGUARD
    /** 用户意图持久化。 */
    internal val intentStore = SessionIntentStore(store)

    // Without an explicit verifier: discovery signatures when configured, else shared HMAC if allowed, else reject everything.
    private val nodeListVerifier: NodeListVerifier = nodeListVerifier ?: when {
        discovery?.enabled == true -> SessionNodeListVerifier(this)
        // Passes the provider, not a value, so the verifier is not tied to the secret as it stood
        // at construction.
        allowLegacyHmac -> HmacSha256NodeListVerifier(hmacSecretProvider)
        else -> UnconfiguredNodeListVerifier
    }
    // Same precedence as the node-list verifier. The default policy secret provider falls back to
    // the node-list secret when no policy secret is stored.
    private val policyVerifier: RoutingPolicyVerifier = policyVerifier ?: when {
        discovery?.enabled == true -> SessionPolicyVerifier(this)
        allowLegacyHmac -> HmacSha256PolicyVerifier(policyHmacSecretProvider)
        else -> UnconfiguredPolicyVerifier
    }

    // Claimed under recoveryLock in requestRecovery. It is released in runRecovery's finally block
    // and by cancelRecovery, so a cancelled loop cannot leave it set.
    internal val recoveryInFlight = AtomicBoolean(false)
    // Set by blockMissingDeviceCredential. While it is set, requestRecovery does nothing. connect
    // clears it on entry, and a successful connect response clears it again.
    internal val credentialBlocked = AtomicBoolean(false)
    // Makes the check of recoveryInFlight and reconnectJob and the claim of recoveryInFlight one
    // atomic step, so two callers cannot both launch a recovery.
    private val recoveryLock = Any()
    // Guards clearSessionAfterAuthFailure against overlapping runs. A second 401 that arrives
    // while cleanup is running returns at once.
    private val authFailureGuard = AtomicBoolean(false)
    // Abort message set by markConnectAborted. checkConnectAbort turns it into an
    // IllegalStateException at the next check point. It is reset to null when a connect watch
    // starts and when a switch begins.
    internal val connectAbort = AtomicReference<String?>(null)
    // True while establishLocked or a switch is bringing a tunnel up. currentServiceContext
    // reports it as establishing, whatever the connection phase shows.
    @Volatile private var bringUpInProgress: Boolean = false
    // Job of the switchNode call in progress. disconnect cancels it before waiting for mutex;
    // otherwise disconnect would wait for the whole switch to finish. switchNode clears it only if
    // it still holds that same job.
    private val switchJob = AtomicReference<Job?>(null)

    // 当前基址对应的 API 客户端；基址变更时重建。
    internal var api: VpnApi
    // Every change goes through emit, whose update retries the transform against concurrent
    // writers, so a transform must not have side effects that would misbehave if run twice.
    internal val _snapshot: MutableStateFlow<SessionSnapshot>

    // Order matters: the base URL is normalised and saved before the API client is built, and
    // _snapshot must be assigned before any coroutine is launched, because those coroutines read
    // it.
    init {
        // The chosen URL is written back so that later reads of base_url see the normalised form.
        val normalizedBase = ProductionTrust.startupBaseUrl(
            stored = store.get("base_url"),
            configured = defaultBaseUrl,
            allowCleartext = allowCleartext,
        )
        store.put("base_url", normalizedBase)
        // Seeds the billing URL only when it is missing or blank, so a value the user set survives
        // restarts.
        if (store.get("billing_web_url").isNullOrBlank()) store.put("billing_web_url", defaultBillingUrl)

        api = apiFactory(normalizedBase)

        val cachedMode = ProductMode.fromStorage(store.get("product_mode"))
        // A stored policy that fails its freshness check, its signature check or parsing yields
        // null here, and the bundled policy is used instead.
        val cachedPolicy = loadCachedPolicy() ?: BundledRoutingPolicy.cached()
        // The same condition ensureProvisioned enforces. Here it only sets an initial lastError
        // instead of throwing, so construction still succeeds and the message is shown.
        val discoveryMissing = ProductionTrust.blocksConnection(
            discoveryEnabled = discovery?.enabled == true,
            allowLegacyHmac = allowLegacyHmac,
        )
        val policyBlocked = if (discoveryMissing) {
            "未配置签名服务目录，已拒绝连接。正式版必须在应用内预置公钥引导，不能回退到共享 HMAC，也不能使用模拟器地址。"
        } else {
            null
        }
        val keychainBilling = store.get("billing_web_url") ?: defaultBillingUrl
        val tokenPresent = !store.get("access_token").isNullOrBlank()
        val keychainMe = loadCachedMe()
        val keychainNodes = loadCachedNodes()
        val keychainSelected = store.get("selected_node_id")
        // These engine fields are read so the first snapshot reflects a tunnel that may already be
        // running in this process.
        val nativeTunnelState = tunnel.state.value
        val nativeDataPlane = tunnel.dataPlaneMode
        val nativeNotes = tunnel.lastStartNotes
        val snapshotSecret = hmacSecretProvider()
        // sessionWanted starts from the persisted intent. A missing intent reads as false.
        val keychainIntent = intentStore.load()?.wanted == true
        // Connect DNS is empty because no connect has happened yet. setProductMode and the
        // refreshes recompute the caption later.
        val snapshotCaption = captionFor(cachedMode, cachedPolicy.policy, emptyList())
        val nativeHandshakeConfirmed = tunnel.handshakeConfirmed
        val initialTransportMode = TransportMode.fromStorage(store.get("transport_mode"))

        _snapshot = MutableStateFlow(
            SessionSnapshot(
                baseUrl = normalizedBase,
                billingWebUrl = keychainBilling,
                signedIn = tokenPresent,
                me = keychainMe,
                nodes = keychainNodes,
                selectedNodeId = keychainSelected,
                connection = ConnectionPhase.Disconnected,
                tunnelState = nativeTunnelState,
                lastError = policyBlocked,
                dataPlaneMode = nativeDataPlane,
                tunnelNotes = nativeNotes,
                nodesHmacSecret = snapshotSecret,
                sessionWanted = keychainIntent,
                productMode = cachedMode,
                routingPolicy = cachedPolicy,
                dnsCaption = snapshotCaption,
                handshakeConfirmed = nativeHandshakeConfirmed,
                discoveryEnabled = discovery?.enabled == true,
                transportMode = initialTransportMode,
                legacyHmacAllowed = allowLegacyHmac,
            )
        )
        // The tunnel watch is launched before the optional resume below. Both run on scope and do
        // not block construction.
        scope.launch { runAppStartRecovery() }
        // Resume a persisted connect intent for a signed-in user.
        if (autoResumeOnStart && intentStore.load() != null && isSignedIn()) {
            // Runs only when auto-resume is enabled, an intent is stored and an access token
            // exists; it does not check the intent's wanted flag.
            scope.launch { resumeFromIntent() }
        }
    }

    // Read-only view. Writers must use emit.
    val snapshot: StateFlow<SessionSnapshot> get() = _snapshot.asStateFlow()

    // Reads the store rather than the snapshot, so a token removed by clearSessionAfterAuthFailure
    // is seen at once.
    fun isSignedIn(): Boolean = !store.get("access_token").isNullOrBlank()

    /** 持久化的用户意图快照。 */
    fun persistedIntent(): SessionIntent? = intentStore.load()

    // Blank or unconfigured input falls back to the startup default. If the result differs from
    // the current base, the user is signed out locally, and the stored policy and both HMAC
    // secrets are dropped, because these belong to the previous server. The API client is rebuilt
    // even when the URL has not changed.
    suspend fun updateBaseUrl(value: String) {
        val normalized = if (value.isBlank() || ProductionTrust.isUnconfigured(value)) {
            ProductionTrust.startupBaseUrl(null, defaultBaseUrl, allowCleartext)
        } else {
            normalizeBaseUrl(value, allowCleartext)
        }
        val changed = normalized != _snapshot.value.baseUrl
        if (changed) {
            // Runs while api still points at the previous base. No revoke is sent, and local
            // session state is cleared.
            logout(revokeOnServer = false)
            store.put("routing_policy_json", null)
            store.put("routing_policy_canonical", null)
            store.put("routing_policy_signature", null)
            store.put("nodes_hmac_secret", null)
            store.put("policy_hmac_secret", null)
        }
        store.put("base_url", normalized)
        api = apiFactory(normalized)
        // Also clears any lastError, including the startup message from the discovery check.
        emit { it.copy(baseUrl = normalized, lastError = null) }
    }

    // Stores the trimmed value as given, even a blank one. The blank check in init seeds the
    // default again on the next start.
    suspend fun updateBillingUrl(value: String) {
        val normalized = value.trim()
        store.put("billing_web_url", normalized)
        emit { it.copy(billingWebUrl = normalized) }
    }

    /** 保存节点 HMAC 密钥（空串则清除），并用新密钥重新校验缓存的节点列表。 */
    suspend fun updateNodesHmacSecret(value: String) {
        // An empty value removes the stored secret (null), while the snapshot holds the empty
        // string.
        val trimmed = value.trim()
        store.put("nodes_hmac_secret", trimmed.ifEmpty { null })
        val cachedJson = store.get("nodes_json")
        if (cachedJson.isNullOrBlank()) {
            emit { it.copy(nodes = null, lastError = null, nodesHmacSecret = trimmed) }
            return
        }
        // Re-verifies the cached list with persist set to true. Because fromCache is true, the
        // stored fetch time is written back unchanged rather than replaced by the clock.
        val cached = verifyAndHydrateNodes(cachedJson, fromCache = true, persist = true)
        if (cached == null) {
            // A cache that fails under the new secret is deleted, so the next start does not load
            // it again.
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
            // The stored selection is checked against the re-verified list and becomes null if its
            // node is no longer present.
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

    // Registration failures propagate and skip the login. On success, login is performed with the
    // same credentials.
    suspend fun register(email: String, password: String) {
        ensureProvisioned()
        wrap { registerRequest(email, password) }
        login(email, password)
    }

    // The token is persisted before the follow-up refreshes. If refreshMe, refreshReferral or
    // refreshNodes throws, the user stays signed in with the token saved. A policy refresh failure
    // is ignored.
    suspend fun login(email: String, password: String) {
        ensureProvisioned()
        // wrap maps HTTP, network and session-invalid errors into ApiException before they reach
        // the caller.
        val token = wrap(LoginTokenCall(this, email, password))
        persistToken(token)
        emit { it.copy(signedIn = true, lastError = null) }
        refreshMe()
        refreshReferral()
        refreshNodes()
        runCatching { refreshPolicy() }
    }

    // Order: stop recovery, tear down locally (errors swallowed), revoke on the server, then clear
    // local data. A server revoke failure other than 401 rethrows and leaves the token and caches
    // in place.
    suspend fun logout(revokeOnServer: Boolean = true) {
        // 本地断开失败不阻断退出，仅保留其错误提示。
        cancelRecovery()
        // The hold decides whether an explicit disconnect clears the wanted intent and whether the
        // tunnel is kept up.
        val disconnectHold = VpnProtectionHold.afterExplicitDisconnect()
        val released = runCatching {
            disconnectInternal(
                reason = null,
                clearIntent = disconnectHold.clearWantedIntent,
                preserveTunnel = disconnectHold.preserveTunnel,
            )
        }.getOrDefault(false)
        // disconnectInternal returns true when it completes, so a thrown failure turns into false
        // here and the lastError it left is carried into the final snapshot.
        val disconnectHint = if (released) null else _snapshot.value.lastError

        if (revokeOnServer && isSignedIn()) {
            // A 401 means the token is already dead on the server, so the method continues with
            // the local cleanup.
            runCatching { wrap(LogoutCall(this)) }.onFailure { cause ->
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
        // The token is cleared only after the revoke succeeded or was skipped.
        TokenPersistence.clear(store)
        // 清除该账户的缓存（节点缓存 + 选路缓存），避免跨账户残留。
        clearNodeCache()
        store.put("selected_node_id", null)
        // me 缓存也不应跨账户。
        store.put("last_me_json", null)
        // lastError keeps only the disconnect hint. Any earlier message is dropped.
        emit {
            it.copy(
                signedIn = false,
                me = null,
                nodes = null,
                selectedNodeId = null,
                connection = ConnectionPhase.Disconnected,
                lastError = disconnectHint,
                referral = null,
                referralNotice = null,
            )
        }
    }

    // The account JSON is cached so the next start can show it before the network answers. If the
    // account can no longer connect while a session is live, the tunnel is torn down with a reason
    // and the intent is left in place.
    suspend fun refreshMe() {
        ensureProvisioned()
        val me = wrap { fetchMe() }
        store.put("last_me_json", ApiJson.json.encodeToString(me))
        emit { it.copy(me = me, lastError = null) }
        if (!me.canConnect && isLiveSession(_snapshot.value.connection)) {
            disconnectInternal("账号或配额变化，已断开连接")
        }
    }

    // Network failures reach the ApiException branch, because wrap converts IOException.
    // Unauthorized errors propagate. Any other API error or a decode error shows a notice instead
    // of stale entitlements.
    suspend fun refreshEntitlements() {
        ensureProvisioned()
        try {
            val entitlements = wrap { fetchEntitlements() }
            emit { it.copy(entitlements = entitlements, entitlementsNotice = null) }
        } catch (e: ApiException) {
            if (e.isUnauthorized()) throw e
            emit { it.copy(entitlements = null, entitlementsNotice = "权益明细暂时无法加载，下拉可重试") }
        } catch (_: SerializationException) {
            emit { it.copy(entitlements = null, entitlementsNotice = "权益明细暂时无法加载，下拉可重试") }
        }
    }

    /** 仅目录：只刷新节点列表，不拉 me/entitlements；未登录时直接返回。 */
    suspend fun refreshCatalogOnStart() {
        if (!isSignedIn()) return
        refreshNodes()
    }

    /** 拉取并校验节点列表；失败时回退到已校验缓存，收到 429 时按 Retry-After 暂停拉取。 */
    suspend fun refreshNodes() {
        // Every refresh, including those made from inside connect, runs under nodesRefresh, never
        // under mutex.
        nodesRefresh.withLock {
            ensureProvisioned()
            val now = clock()
            // During a cooldown the call returns quietly and leaves the snapshot unchanged. For
            // example, a 429 at clock 100000 with retryAfterMs 30000 blocks calls until 130000, so
            // a call at 120000 returns here.
            if (now < nodesBlockedUntilMs) {
                return
            }
            runCatching {
                val raw = wrap { fetchNodesRaw() }
                // A successful fetch ends any earlier cooldown.
                nodesBlockedUntilMs = 0L
                // A null result can also mean stale or undecodable data. The exception text comes
                // from a second verify call on the same raw element.
                val verified = verifyAndHydrateNodes(raw, fromCache = false, persistOnSuccess = true)
                    ?: throw NodeListSignatureException(nodeListVerifier.verify(raw).message)
                val nodes = verified.response
                // May clear the selection when the selected node is missing from the new list.
                val selected = reconcileSelectedNode(nodes)
                emit { it.copy(nodes = verified, selectedNodeId = selected, lastError = null) }
                nodes
            }.onFailure { failure ->
                if (failure is ApiException && failure.httpCode == 429) {
                    // Only a 429 starts a cooldown. When the server gives no Retry-After value,
                    // RateLimit.DEFAULT_WAIT_MS is used.
                    nodesBlockedUntilMs = clock() + (failure.retryAfterMs ?: RateLimit.DEFAULT_WAIT_MS)
                }
                // Unauthorized errors propagate untouched, because wrap has already cleared the
                // session.
                if (failure is ApiException && failure.isUnauthorized()) {
                    throw failure
                }
                // A signature failure shows the verified cache but still throws, so callers such
                // as ensureNodeCatalogForConnect see the failure.
                if (failure is NodeListSignatureException) {
                    val cached = loadCachedNodes()
                    emit {
                        it.copy(
                            nodes = cached,
                            selectedNodeId = reconcileSelectedNode(cached?.response),
                            lastError = failure.message,
                        )
                    }
                    throw failure
                }
                // For other failures the cached list is shown with the error. The failure is
                // swallowed when a cache exists and rethrown when none does.
                val cached = loadCachedNodes()
                emit {
                    it.copy(
                        nodes = cached,
                        lastError = failure.message ?: "节点刷新失败，已显示已校验缓存",
                    )
                }
                if (cached == null) throw failure
                return@withLock
            }
        }
    }

    // Only records the choice. A running tunnel keeps its node until switchNode or a new connect.
    suspend fun selectNode(nodeId: String) {
        store.put("selected_node_id", nodeId)
        emit { it.copy(selectedNodeId = nodeId) }
    }

    // The job is registered before waiting for the mutex, so disconnect can cancel a switch that
    // is still queued or already running.
    suspend fun switchNode(nodeId: String) {
        val job = coroutineContext[Job]
        switchJob.set(job)
        try {
            mutex.withLock {
                // A cancel that arrived while waiting for the mutex stops here, before anything
                // changes.
                coroutineContext.ensureActive()
                // The switch may change the tunnel watch flag; restore it once the switch is over.
                val suppressed = suppressTunnelWatch
                try {
                    switchNodeLocked(nodeId)
                } finally {
                    // Resets the bring-up flag and puts back the tunnel-watch setting found on
                    // entry, whatever way the switch ended.
                    bringUpInProgress = false
                    suppressTunnelWatch = suppressed
                }
            }
        } finally {
            // Clears the reference only if it still holds this switch's job.
            switchJob.compareAndSet(job, null)
        }
    }

    // Takes effect at the next connect or switch. A running tunnel is not restarted.
    suspend fun setTransportMode(mode: TransportMode) {
        store.put("transport_mode", mode.persistKey)
        emit { it.copy(transportMode = mode) }
    }

    // The caption updates at once. The tunnel is rebuilt under the mutex only when a session is
    // live and parameters are known. The live check is made before the lock is taken.
    suspend fun setProductMode(mode: ProductMode) {
        store.put("product_mode", mode.persistKey)
        val policy = _snapshot.value.routingPolicy?.policy
        emit {
            it.copy(
                productMode = mode,
                dnsCaption = captionFor(mode, policy, lastConnectParams?.dns ?: emptyList()),
            )
        }
        // Only a running tunnel needs to be rebuilt for the new mode.
        if (!isLiveSession(_snapshot.value.connection) || lastConnectParams == null) return
        mutex.withLock {
            // The string passed here becomes lastError once the rebuild succeeds.
            restartTunnelLocked(
                "\u5df2\u5207\u6362\u4e3a" + mode.labelZh +
                    "\u6a21\u5f0f\uff0c\u96a7\u9053\u5df2\u6309\u65b0\u7b56\u7565\u91cd\u5efa"
            )
        }
    }

    // Only unauthorized errors propagate. Every other failure installs a fallback policy and
    // recomputes the DNS caption from it.
    suspend fun refreshPolicy() {
        ensureProvisioned()
        try {
            val raw: JsonElement = wrap { fetchPolicyRaw() }
            // A validly signed policy that is older than the stored one also returns null, so a
            // downgrade is reported through this same exception type.
            val policy = verifyAndHydratePolicy(raw, fromCache = false, persist = true)
                ?: throw PolicySignatureException(policyVerifier.verify(raw).message)
            emit {
                it.copy(
                    routingPolicy = policy,
                    dnsCaption = captionFor(it.productMode, policy.policy, lastConnectParams?.dns ?: emptyList()),
                )
            }
        } catch (e: Throwable) {
            if (e is ApiException && e.isUnauthorized()) throw e
            // Fall back to the last verified cache, or to the bundled policy when there is none.
            val fallback = loadCachedPolicy() ?: BundledRoutingPolicy.cached(clock())
            // lastError is replaced only when the fallback is a verified cache. A signature
            // failure, or any fallback to the bundled policy (a 404 included), keeps the existing
            // message.
            val signatureFailed = e is PolicySignatureException
            emit {
                val caption = captionFor(it.productMode, fallback.policy, lastConnectParams?.dns ?: emptyList())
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
                    dnsCaption = caption,
                )
            }
        }
    }

    // Runs in sequence, and the first exception skips the rest. refreshPolicy itself only rethrows
    // unauthorized errors.
    suspend fun refreshAll() {
        refreshMe()
        refreshReferral()
        refreshNodes()
        refreshPolicy()
    }

    // Returns without any network call when referrals are disabled or no token is stored.
    suspend fun refreshReferral() {
        if (!referralsEnabled || !isSignedIn()) return
        ensureProvisioned()
        try {
            val raw: JsonElement = wrap { fetchReferralRaw() }
            val me = ReferralParser.parse(raw)
            emit { it.copy(referral = me, referralNotice = null) }
        } catch (e: ApiException) {
            // Auth failures propagate; anything else just marks the referral view unavailable.
            if (e.isUnauthorized()) throw e
            emit { it.copy(referralNotice = ReferralNotice.Unavailable) }
        } catch (e: SerializationException) {
            emit { it.copy(referralNotice = ReferralNotice.Unavailable) }
        }
    }

    // An explicit connect clears a credential block, so the user can try again after one.
    suspend fun connect() {
        mutex.withLock {
            credentialBlocked.set(false)
            if (updatesBlockConnect()) {
                emit {
                    it.copy(lastError = "\u5f53\u524d\u7248\u672c\u5df2\u505c\u6b62\u652f\u6301\uff0c\u8bf7\u5148\u66f4\u65b0")
                }
                return
            }
            ensureProvisioned()
            val current = _snapshot.value
            // Only Disconnected and Failed may start a connect. Any other phase returns quietly,
            // which makes repeated taps harmless.
            if (current.connection !is ConnectionPhase.Disconnected &&
                current.connection !is ConnectionPhase.Failed
            ) {
                return
            }
            // A pending recovery is cancelled so it cannot race this attempt for the mutex.
            cancelRecovery()
            try {
                establishLocked(fromRecovery = false)
            } catch (e: ApiException) {
                // Upgrade-required errors are swallowed here. For those raised through wrap,
                // onUpgradeRequired has already run.
                if (!e.isUpgradeRequired()) throw e
            }
        }
    }

    suspend fun disconnect() {
        // A running switch holds the mutex, so it is cancelled first; otherwise disconnect would
        // wait for the whole switch.
        switchJob.get()?.cancel()
        mutex.withLock {
            cancelRecovery()
            // Raised for the whole teardown and lowered in finally, even when the release throws.
            userStopping = true
            try {
                val decision = VpnProtectionHold.afterExplicitDisconnect()
                val released = disconnectInternal(
                    reason = null,
                    clearIntent = decision.clearWantedIntent,
                    preserveTunnel = decision.preserveTunnel,
                )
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

    // Not suspending and takes no lock. It acts only on a Connected or Limited session, and it
    // ignores Switching, whose deliberate teardown stops the transport on purpose.
    fun onTransportProcessGone() {
        val current = _snapshot.value
        if (current.connection is ConnectionPhase.Switching) return
        if (current.connection !is ConnectionPhase.Connected &&
            current.connection !is ConnectionPhase.Limited
        ) {
            return
        }
        // The node falls back to the intent's node and then to an empty string, so a Reconnecting
        // phase is still emitted.
        val nodeId = current.selectedNodeId ?: intentStore.load()?.nodeId ?: ""
        // The next establish tries every transport in AUTO order and ignores the network memory.
        recoverFullTransportOrder = true
        stageLog("\u4f20\u8f93\u8fdb\u7a0b\u5df2\u9000\u51fa\uff0c\u6309\u5b8c\u6574\u987a\u5e8f\u91cd\u8fde")
        emit {
            it.copy(
                connection = ConnectionPhase.Reconnecting(1, RecoveryReason.TunnelDown, nodeId, clock()),
                lastError = "\u4f20\u8f93\u8fdb\u7a0b\u5df2\u9000\u51fa\uff0c\u6b63\u5728\u91cd\u8fde",
                recoveryReason = RecoveryReason.TunnelDown,
                reconnectAttempt = 1,
                sessionWanted = true,
            )
        }
        // The recovery itself runs on scope; this method only sets the phase and the flag.
        scope.launch(block = TransportGoneRecovery(this))
    }

    // Gates are checked in order: credential block, update block, a switch in progress, no node
    // known, not wanted, Stopping. For example, AlwaysOn with no stored intent and selection n1
    // saves SessionIntent(n1, true) and launches.
    suspend fun requestRecovery(reason: RecoveryReason) {
        if (credentialBlocked.get()) return
        if (updatesBlockConnect()) return
        if (_snapshot.value.connection is ConnectionPhase.Switching) return
        val intent = intentStore.load()
        val nodeId = intent?.nodeId ?: _snapshot.value.selectedNodeId ?: return
        // AlwaysOn and ProcessResume count as wanted even when the stored intent says otherwise.
        val wanted = intent?.wanted == true ||
            reason == RecoveryReason.AlwaysOn || reason == RecoveryReason.ProcessResume
        if (!wanted) return
        if (reason == RecoveryReason.AlwaysOn && intent == null) {
            // This check cannot fail here, because the nodeId lookup above already needed a
            // selection when no intent exists.
            val selectedNodeId = _snapshot.value.selectedNodeId ?: return
            intentStore.save(SessionIntent(selectedNodeId, true))
        }
        // Checked after the AlwaysOn intent may already have been saved, so that save stays in
        // place.
        if (_snapshot.value.connection is ConnectionPhase.Stopping) return
        // Only one recovery may run at a time.
        synchronized(recoveryLock) {
            // Returns when a loop is already claimed or running.
            if (recoveryInFlight.get() || reconnectJob?.isActive == true) return
            recoveryInFlight.set(true)
        }
        // Assigned after the lock is released. The claim in recoveryInFlight covers the gap until
        // the assignment.
        reconnectJob = scope.launch { runRecovery(reason, nodeId) }
    }

    // Start-up recovery: the tunnel watch follows the engine for the whole process.
    private fun runAppStartRecovery() {
        TunnelStateWatcher(this).execute(scope)
    }

    private suspend fun resumeFromIntent() {
        ProcessResumeRecovery(this).execute()
    }

    // Tears the old session down, then retries the bring-up under the mutex with the policy's
    // backoff until it connects or the policy stops; the stop ends in Failed.
    private suspend fun runRecovery(reason: RecoveryReason, nodeId: String) {
        try {
            // A failed teardown does not stop the retries. Only cancellation escapes.
            runCatching { teardownForReconnect() }.onFailure { if (it is CancellationException) throw it }
            var attempt = 0
            var quotaStop = false
            var failure: Throwable? = null
            while (true) {
                // attempt counts the retries reconnectPolicy has handed out. quotaStop carries the
                // previous failure's kind into the next decision.
                when (val decision = reconnectPolicy.next(attempt, quotaStop)) {
                    RecoveryDecision.StopQuota -> {
                        failAndStop(failure?.message ?: "流量已用尽，连接已断开", clearWanted = true)
                        return
                    }
                    RecoveryDecision.StopMaxAttempts -> {
                        // The last failure's message wins over the generic recovery text. The
                        // intent stays wanted.
                        failAndStop(failure?.message ?: recoveryMessage(reason, attempt), clearWanted = false)
                        return
                    }
                    is RecoveryDecision.Retry -> {
                        val next = decision.attempt
                        attempt = next
                        emit {
                            it.copy(
                                connection = ConnectionPhase.Reconnecting(next, reason, nodeId, clock() + decision.delayMs),
                                lastError = recoveryMessage(reason, next),
                                recoveryReason = reason,
                                reconnectAttempt = next,
                                sessionWanted = true,
                            )
                        }
                        delayMs(decision.delayMs)
                    }
                }
                // Each attempt takes the mutex on its own, so a user disconnect can get in between
                // attempts. A null result means the session came up, and the loop returns.
                val error = mutex.withLock {
                    try {
                        establishLocked(fromRecovery = true)
                        null
                    } catch (e: Throwable) {
                        if (e is CancellationException) throw e
                        e
                    }
                } ?: return
                failure = error
                // An ended sign-in or a required update has already settled the state.
                if (error is ApiException && (error.isUnauthorized() || error.isUpgradeRequired())) return
                // Blocked accounts and missing device credentials end recovery and clear the
                // wanted intent.
                if (error is AccountBlockedException || (error is ApiException && error.isDeviceCredentialRequired())) {
                    failAndStop(error.message ?: recoveryMessage(reason, attempt), clearWanted = true)
                    return
                }
                quotaStop = error is QuotaExhaustedException || (error is ApiException && error.isQuota())
            }
        } finally {
            // Released however the loop ends, including by cancellation.
            recoveryInFlight.set(false)
        }
    }

    fun notifyNetworkChanged(available: Boolean = true) {
        // Each platform event goes through vpnServicePolicy with the current context, and the
        // resulting actions are applied below.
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

    // Returns the actions without applying them, so a caller can act on the ones this class
    // ignores.
    fun serviceActionsFor(event: VpnServiceEvent): List<VpnServiceAction> =
        vpnServicePolicy.onEvent(event, currentServiceContext())

    // tunnelUp needs both the Up state and a confirmed handshake. wanted is true if either the
    // stored intent or the snapshot says so.
    fun currentServiceContext(): VpnServicePolicy.Context {
        val current = _snapshot.value
        val connection = current.connection
        return VpnServicePolicy.Context(
            tunnelUp = current.tunnelState == TunnelState.Up && current.handshakeConfirmed,
            wanted = intentStore.load()?.wanted == true || current.sessionWanted,
            reconnectAttempt = current.reconnectAttempt,
            establishing = bringUpInProgress ||
                connection is ConnectionPhase.CheckingQuota ||
                connection is ConnectionPhase.CreatingSession ||
                connection is ConnectionPhase.StartingTunnel ||
                connection is ConnectionPhase.Switching,
        )
    }

    // Only RequestRecovery and ClearWantedIntent act here. Tear-down and foreground actions are
    // left for the caller of serviceActionsFor.
    private fun applyServiceActions(actions: List<VpnServiceAction>) {
        for (action in actions) {
            when (action) {
                is VpnServiceAction.RequestRecovery -> scope.launch { RecoveryRequestAction(this@SessionRepository, action).execute() }
                VpnServiceAction.ClearWantedIntent -> intentStore.clear()
                VpnServiceAction.TearDownTunnel,
                VpnServiceAction.StopForeground,
                is VpnServiceAction.StartForeground -> Unit
            }
        }
    }

    // Gates come first: an update block, not provisioned, not Connected (Limited returns too),
    // token-less or TUN_ONLY mode, or the same node. Each of these returns without touching the
    // tunnel.
    internal suspend fun switchNodeLocked(nodeId: String) {
        // An unsupported app version may not switch nodes until it is updated.
        if (updatesBlockConnect()) {
            emit {
                it.copy(
                    lastError = "当前版本已停止支持，请先更新",
                )
            }
            return
        }
        ensureProvisioned()
        val cur = _snapshot.value
        val connected = cur.connection as? ConnectionPhase.Connected ?: return
        // Token-less mode doesn't touch the control plane; switchNode is a no-op.
        if (cur.isLimitedTunOnly) return
        if (cur.dataPlaneMode == DataPlaneMode.TUN_ONLY) return
        if (connected.nodeId == nodeId) return

        // The target is looked up before any catalog refresh and looked up again after it. The
        // earlier result is kept if the refreshed list lacks the node.
        var target = cur.nodes?.takeIf { it.verified }?.response?.nodes?.find { it.stableId == nodeId }
        // The display name falls back to the node id when the selected node is not in the list.
        val currentName = cur.selectedNode?.displayName ?: connected.nodeId
        val currentNode = cur.nodes?.response?.nodes?.find { it.stableId == connected.nodeId }
        // Holds everything needed to put the current session back when the switch is rejected.
        val held = HeldSession(
            nodeId = connected.nodeId,
            nodeName = currentName,
            node = currentNode,
            sessionId = connected.sessionId,
            params = lastConnectParams,
            transportKind = activeTransportKind,
            forwarder = activeForwarder,
        )

        // The catalog is refreshed when it is unverified or its stored copy is stale. A failure
        // here restores the held session before anything is torn down.
        if (cur.nodes?.verified != true || !nodeCatalogAcceptsConnect()) {
            try {
                ensureNodeCatalogForConnect()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                val message = e.message ?: "节点列表未通过校验，无法切换"
                restoreHeld(held, message)
                return
            }
        }
        target = _snapshot.value.nodes?.takeIf { it.verified }?.response?.nodes?.find { it.stableId == nodeId } ?: target
        val targetNode = target ?: run {
            restoreHeld(held, "节点不存在")
            return
        }
        // An offline target is rejected before any server call.
        if (!targetNode.isOnline) {
            restoreHeld(held, "节点暂不可用")
            return
        }
        // Re-check the account before switching so no new session is made
        // for a blocked, exhausted or inactive account.
        val me = try {
            wrap(MeCall(this))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            when {
                // wrap has already cleared the session for a 401, so the method just returns.
                e is ApiException && e.isUnauthorized() -> return
                e is ApiException && e.isUpgradeRequired() -> {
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
        // The fresh account record is cached before it is acted on.
        store.put("last_me_json", ApiJson.json.encodeToString(MeResponse.serializer(), me))
        // A blocked account only shows a message. The current tunnel is not disconnected here.
        if (me.isAccountBlocked) {
            emit { it.copy(me = me, lastError = "账号不可用（${me.status}）") }
            return
        }
        if (me.isQuotaExhausted) {
            emit { it.copy(me = me) }
            disconnectInternal(reason = "流量已用尽，连接已断开")
            return
        }
        // A server refusal without quota exhaustion is treated like an inactive subscription.
        if (me.isSubscriptionInactive || (me.serverCanConnect == false && !me.isQuotaExhausted)) {
            emit { it.copy(me = me) }
            disconnectInternal(reason = me.subscriptionLabel)
            return
        }
        emit { it.copy(me = me) }

        // Last cancellation point before the current session's watchers are stopped. After this, a
        // cancel surfaces from the handover and is rethrown.
        coroutineContext.ensureActive()
        // Stop the watchers of the current session before handing over.
        heartbeatJob?.cancel(); heartbeatJob = null
        tunOnlyWatchJob?.cancel(); tunOnlyWatchJob = null
        stopConnectWatch()
        connectAbort.set(null)
        cancelRecovery()
        stageLog("切换节点 ${held.nodeId} -> ${targetNode.stableId}")
        emit {
            it.copy(
                connection = ConnectionPhase.Switching(held.nodeId, targetNode.stableId, false),
                lastError = null,
            )
        }
        // Keep the recovery watchdog out of the way for the whole switch.
        bringUpInProgress = true
        // The tunnel watch must not react to the deliberate teardown of the old session.
        suppressTunnelWatch = true

        val targetName = targetNode.displayName
        // The old server session is released only in finishSwitch, after the new one is up.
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

    // Converts HandoverException into a rejection that carries any session created before the
    // failure. Cancellation passes through, because performHandover rethrows it unwrapped.
    private suspend fun runHandover(node: Node): HandoverResult =
        try {
            HandoverSuccess(performHandover(node))
        } catch (error: HandoverException) {
            HandoverRejected(error.sessionId, error.cause ?: error)
        }

    // Each handover generates a new client key pair and creates a new server session, whether it
    // targets the new node or returns to the old one.
    private suspend fun performHandover(node: Node): String {
        currentCoroutineContext().ensureActive()
        val keyPair = tunnel.createClientKeyPair()
        var targetSessionId: String? = null
        stageLog("连接 ${node.stableId}")
        try {
            val connect = wrap(ConnectCall(this, node, keyPair))
            rememberDeviceCredential(connect)
            val sessionId = connect.requireSessionId()
            targetSessionId = sessionId
            // Tracked at once so a later failure can release this session.
            activeSessionId = sessionId
            // The intent points at the new session before the data plane switches, so a resume
            // after a process death targets the new node.
            intentStore.save(
                SessionIntent(
                    nodeId = node.stableId,
                    wanted = true,
                    lastSessionId = sessionId,
                ),
            )
            lastConnectParams = connect.toTunnelParams(
                nodeId = node.stableId,
                sessionId = sessionId,
                node = node,
                clientPrivateKey = keyPair.privateKey,
                clientPublicKey = keyPair.publicKey,
            )
            // lastConnectParams is replaced by the transport-adjusted parameters, for example a
            // loopback endpoint when a forwarder is used.
            val connectedParams = switchDataPlane(
                node = node,
                response = connect,
                publicKey = keyPair.publicKey,
                params = lastConnectParams!!,
            )
            lastConnectParams = connectedParams
            // A WireGuard data plane only counts as protected once a handshake has been seen.
            if (tunnel.dataPlaneMode == DataPlaneMode.WIREGUARD && !tunnel.handshakeConfirmed) {
                error("未观察到 WireGuard 握手，尚未建立保护")
            }
            return sessionId
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            // targetSessionId is null when the connect call itself failed. handleRejectedHandover
            // uses this to decide whether a server session must be released.
            throw HandoverException(targetSessionId, error)
        }
    }


    /**
     * 握手被拒后的处理。fallback 为 true 表示被拒的是回到原节点的那次握手。
     */
    private suspend fun handleRejectedHandover(
        error: Throwable,
        old: HeldSession,
        createdSession: String?,
        fallback: Boolean,
        targetName: String?,
    ) {
        // Branches are checked in order. fallback is true only for the nested call made after the
        // attempt to return to the old node, and that call never recurses again, so the nesting is
        // at most one level deep.
        if (error is CancellationException) throw error
        val apiError = error as? ApiException
        when {
            // wrap has already cleared the session for a 401, so nothing else is done.
            apiError?.isUnauthorized() == true -> Unit
            // Blocks later recovery, releases the new session if one exists, and disconnects with
            // the intent cleared.
            apiError?.isDeviceCredentialRequired() == true -> {
                blockMissingDeviceCredential()
                if (createdSession != null) runCatching { disconnectServerSession(createdSession) }
                disconnectInternal(error.message, true)
            }
            apiError?.isUpgradeRequired() == true -> {
                // When the return to the old node hit an upgrade demand, the session ends in
                // Disconnected with no message.
                if (fallback) {
                    intentStore.clear()
                    disconnectInternal(null, true)
                    emit {
                        it.copy(
                            connection = ConnectionPhase.Disconnected,
                            lastError = null,
                        )
                    }
                } else {
                    if (createdSession != null) runCatching { disconnectServerSession(createdSession) }
                    restoreHeld(old, error.message ?: "当前版本已停止支持，请先更新", restartHeartbeat = true)
                }
            }
            // The new session is released before either failing or restoring. The message tells
            // the user how many seconds to wait.
            apiError?.httpCode == 429 -> {
                if (createdSession != null) {
                    runCatching { disconnectServerSession(createdSession) }
                }
                if (fallback) {
                    failSwitch(rateLimitMessage(apiError))
                } else {
                    restoreHeld(old, rateLimitMessage(apiError), restartHeartbeat = true)
                }
            }
            // Quota and blocked-account failures end the session. API errors show their
            // accessMessage.
            error is QuotaExhaustedException || apiError?.isQuota() == true || error is AccountBlockedException -> {
                val message: String? = when {
                    apiError != null -> apiError.accessMessage
                    error is AccountBlockedException -> error.message
                    else -> "流量已用尽，连接已断开"
                }
                intentStore.clear()
                disconnectInternal(message, true)
            }
            // No new session was created, so the old server session is still held. The old state
            // is restored and its heartbeat restarted.
            createdSession == null -> {
                restoreHeld(old, error.message ?: "无法连接到 $targetName", restartHeartbeat = true)
            }
            else -> {
                if (fallback) failSwitch(switchFailureReason(error))
                else {
                    // 断开新建的服务端会话，恢复原会话并重新握手回原节点
                    runCatching { disconnectServerSession(createdSession) }
                    // The old fields are restored before the return handover, so a failure of that
                    // handover tears down the right session.
                    activeSessionId = old.sessionId
                    lastConnectParams = old.params
                    activeTransportKind = old.transportKind
                    activeForwarder = old.forwarder
                    intentStore.save(SessionIntent(old.nodeId, true, old.sessionId))
                    stageLog("切换失败，回到 ${old.nodeId}")
                    emit {
                        it.copy(
                            connection = ConnectionPhase.Switching(
                                toNodeId = old.nodeId,
                                fromNodeId = old.nodeId,
                                fallback = true,
                            ),
                            lastError = null,
                        )
                    }
                    // Without the old node's entry there is nothing to reconnect to, and the
                    // switch fails.
                    val oldNode = old.node ?: run {
                        failSwitch("原节点已不在列表中")
                        return
                    }
                    when (val r = runHandover(oldNode)) {
                        is HandoverSuccess -> {
                            selectNode(old.nodeId)
                            emit {
                                it.copy(
                                    connection = ConnectionPhase.Connected(r.sessionId, old.nodeId),
                                    lastError = "无法连接到 $targetName，已回到 ${old.nodeName}",
                                    recoveryReason = null,
                                    reconnectAttempt = 0,
                                    dataPlaneMode = tunnel.dataPlaneMode,
                                    tunnelState = tunnel.state.value,
                                    handshakeConfirmed = tunnel.handshakeConfirmed,
                                    tunnelNotes = tunnel.lastStartNotes,
                                )
                            }
                            stopConnectWatch()
                            startHeartbeat(r.sessionId)
                        }
                        is HandoverRejected -> {
                            // A second rejection goes through the fallback branches, which fail
                            // the switch or disconnect without recursing.
                            handleRejectedHandover(r.error, old, r.sessionId, fallback = true, targetName)
                        }
                    }
                }
            }
        }
    }

    // The new session is shown and its heartbeat started before the previous session is released.
    // A release failure is ignored, so the switch still counts as done.
    private suspend fun finishSwitch(sessionId: String, nodeId: String, previousSessionId: String) {
        selectNode(nodeId)
        emit {
            it.copy(
                connection = ConnectionPhase.Connected(sessionId, nodeId),
                dataPlaneMode = tunnel.dataPlaneMode,
                tunnelState = tunnel.state.value,
                handshakeConfirmed = tunnel.handshakeConfirmed,
                tunnelNotes = tunnel.lastStartNotes,
                lastError = null,
                recoveryReason = null,
                reconnectAttempt = 0,
            )
        }
        stopConnectWatch()
        startHeartbeat(sessionId)
        if (previousSessionId != sessionId) {
            runCatching { disconnectServerSession(previousSessionId) }
        }
    }

    // Not suspending. Restores made before the old heartbeat was stopped leave restartHeartbeat
    // false, because that heartbeat is still running.
    private fun restoreHeld(old: HeldSession, message: String, restartHeartbeat: Boolean = false) {
        activeSessionId = old.sessionId
        lastConnectParams = old.params
        activeTransportKind = old.transportKind
        activeForwarder = old.forwarder
        emit {
            it.copy(
                selectedNodeId = old.nodeId,
                connection = ConnectionPhase.Connected(old.sessionId, old.nodeId),
                lastError = message,
            )
        }
        if (restartHeartbeat) {
            startHeartbeat(old.sessionId)
        }
    }

    // The hold decides whether the intent and tunnel survive. The Disconnected phase set by
    // disconnectInternal is then overwritten with Failed.
    private suspend fun failSwitch(reason: String) {
        val message = "切换失败：$reason"
        cancelRecovery()
        val hold = VpnProtectionHold.afterDualExitFailure()
        disconnectInternal(
            reason = message,
            clearIntent = hold.clearWantedIntent,
            preserveTunnel = hold.preserveTunnel
        )
        emit {
            it.copy(
                connection = ConnectionPhase.Failed(message),
                tunnelState = tunnel.state.value,
                lastError = message,
                recoveryReason = null,
                reconnectAttempt = 0,
                handshakeConfirmed = false,
            )
        }
    }

    private fun rateLimitMessage(error: ApiException): String {
        // Rounds down to whole seconds, with at least one. For example, 1500 ms gives 1 and 400 ms
        // gives 0, which is raised to 1.
        val seconds = ((error.retryAfterMs ?: RateLimit.DEFAULT_WAIT_MS) / 1000L).coerceAtLeast(1L)
        return "请求过于频繁，请 $seconds 秒后再试"
    }

    private fun switchFailureReason(error: Throwable): String {
        // Messages that mention key fields are replaced by a generic text. Any other message is
        // cut to 200 characters.
        val raw = error.message.orEmpty().ifBlank { "无法完成切换" }
        if (raw.contains("PrivateKey", ignoreCase = true) ||
            raw.contains("client_pubkey", ignoreCase = true)
        ) {
            return "无法完成切换"
        }
        return raw.take(200)
    }

    // The body is retried once after a forced catalog refresh, and only when the failure is
    // classified as stale node data. Any other error passes straight through.
    private suspend fun establishLocked(fromRecovery: Boolean) {
        ensureProvisioned()
        bringUpInProgress = true
        try {
            ensureNodeCatalogForConnect()
            try {
                establishLockedBody(fromRecovery)
            } catch (error: Throwable) {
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
                    // A second mismatch against the signed node gets its own message. Other
                    // stale-data failures keep their own text.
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
            // Cleared on every exit path, including cancellation.
            bringUpInProgress = false
        }
    }

    private suspend fun ensureNodeCatalogForConnect() {
        // Ready means a verified snapshot list whose stored copy is fresh and still verifies.
        if (catalogReadyForConnect()) {
            return
        }
        try {
            refreshNodes()
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            // A refresh error is tolerated when the catalog is ready anyway, for example when
            // refreshNodes threw on a signature failure but loaded a fresh verified cache.
            if (!catalogReadyForConnect()) {
                throw error
            }
            return
        }
        if (!catalogReadyForConnect()) {
            // Reuses the message refreshNodes left in lastError when there is one.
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

    /**
     * 连接前刷新一次节点列表。刷新失败，或刷新后节点列表仍是带错误的缓存、或未通过签名校验/不接受连接时，
     * 记录失败并抛出。fromRecovery=false 时把连接状态置为 Failed 并清除 sessionWanted；
     * fromRecovery=true 时保留原有连接状态与 sessionWanted，只记录错误。
     */
    @Throws(NodeListSignatureException::class)
    internal suspend fun refreshCatalogAfterStaleConnect(fromRecovery: Boolean) {
        try {
            refreshNodes()
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            val reason = t.message?.takeIf { it.isNotBlank() } ?: "节点列表刷新失败，无法连接"
            noteConnectCatalogFailure(fromRecovery, reason)
            throw t
        }
        val n = _snapshot.value.nodes
        // A list served from cache together with a lastError means the network refresh fell back
        // to the cache. This counts as failure even when the cache itself is ready.
        val noCachedListError =
            n == null || !n.fromCache || _snapshot.value.lastError.isNullOrBlank()
        if (noCachedListError && catalogReadyForConnect()) {
            return
        }
        val reason = _snapshot.value.lastError?.takeIf { it.isNotBlank() }
            ?: "节点列表刷新后仍未通过签名校验，无法连接"
        noteConnectCatalogFailure(fromRecovery, reason)
        throw NodeListSignatureException(reason)
    }

    // Recovery keeps its Reconnecting phase and sessionWanted. A user connect ends in Failed and
    // clears sessionWanted.
    private fun noteConnectCatalogFailure(fromRecovery: Boolean, reason: String) {
        emit {
            it.copy(
                lastError = reason,
                sessionWanted = if (fromRecovery) it.sessionWanted else false,
                connection = if (fromRecovery) {
                    it.connection
                } else {
                    ConnectionPhase.Failed(reason)
                }
            )
        }
    }

    // Combines the in-memory verified flag with a freshness and signature check of the stored raw
    // list.
    private fun catalogReadyForConnect(): Boolean {
        val n = _snapshot.value.nodes
        if (n == null || !n.verified) return false
        return nodeCatalogAcceptsConnect()
    }

    // 根据错误信息判断失败是否由过期或与签名不符的节点数据引起
    private fun isStaleNodeDataFailure(error: Throwable): Boolean {
        // Account, quota, release, selection and API errors are never treated as stale data, even
        // if their text matches.
        if (error is ApiException ||
            error is QuotaExhaustedException ||
            error is AccountBlockedException ||
            error is SessionReleaseException ||
            error is NoNodeSelectedException
        ) {
            return false
        }
        // Matches fragments of messages thrown by establishLockedBody and toTunnelParams. Changing
        // those texts changes this classification.
        val msg = error.message.orEmpty()
        return msg.contains("与已签名节点不一致") ||
            msg.contains("节点签名已过期") ||
            msg.contains("签名节点缺少") ||
            msg.contains("节点列表未通过")
    }

    internal suspend fun establishLockedBody(fromRecovery: Boolean) {
        // A user connect resets the full-order flag. Recovery keeps the one set by
        // onTransportProcessGone.
        if (!fromRecovery) {
            recoverFullTransportOrder = false
        }
        // A leftover server session is released first. A release failure throws
        // SessionReleaseException and stops the connect.
        trackedSessionId()?.let { sid -> releaseServerSession(sid) }
        val current = _snapshot.value
        val catalog = current.nodes
        if (catalog == null || !catalog.verified) {
            emit { it.copy(lastError = "节点列表未通过 HMAC 校验，无法连接") }
            throw NodeListSignatureException("节点列表未通过 HMAC 校验，无法连接")
        }
        // The stored catalog must still be fresh and verify, not only the snapshot copy.
        if (requireFreshSignedResponses && !nodeCatalogAcceptsConnect()) {
            throw NodeListSignatureException("节点签名已过期，无法连接")
        }
        val node = current.selectedNode
            ?: throw NoNodeSelectedException()

        // An empty ConnectResponse makes resolveEndpoint use only the node's own fields, so this
        // checks that the signed entry carries both a key and an endpoint.
        if (requireFreshSignedResponses) {
            if (node.advertisedPublicKey.isNullOrBlank() || resolveEndpoint(ConnectResponse(), node).isNullOrBlank()) {
                throw NodeListSignatureException("签名节点缺少 WireGuard 身份信息")
            }
        }
        val requestNodeId = node.stableId

        // Only a user connect writes a new intent. Recovery keeps the one that started it.
        if (!fromRecovery) {
            intentStore.save(SessionIntent(requestNodeId, wanted = true, lastSessionId = null))
        }
        // In recovery the Reconnecting phase stays visible instead of the step phases.
        emit { it.copy(connection = phaseWhileConnecting(fromRecovery, ConnectionPhase.CheckingQuota), lastError = null) }
        val me =
            try {
                wrap { api.me() }
            } catch (e: Throwable) {
                failEstablish(fromRecovery, e)
                throw e
            }
        store.put("last_me_json", ApiJson.json.encodeToString(MeResponse.serializer(), me))
        emit { it.copy(me = me) }
        // Checked in order: blocked, then inactive, then exhausted. Each clears the intent so
        // recovery does not retry.
        if (me.isAccountBlocked) {
            intentStore.clear()
            emit { it.copy(connection = ConnectionPhase.Disconnected) }
            throw AccountBlockedException(me.status.orEmpty())
        }
        // A server refusal without quota exhaustion counts as inactive. An exhausted account falls
        // through to the quota branch.
        if (me.isSubscriptionInactive || (me.serverCanConnect == false && !me.isQuotaExhausted)) {
            intentStore.clear()
            emit { it.copy(connection = ConnectionPhase.Disconnected, lastError = me.subscriptionLabel) }
            // Built directly rather than through wrap, so onUpgradeRequired and the 401 handling
            // do not apply.
            throw ApiException(402, "subscription_required", me.subscriptionLabel, null)
        }
        if (me.isQuotaExhausted) {
            intentStore.clear()
            emit { it.copy(connection = ConnectionPhase.Disconnected) }
            throw QuotaExhaustedException()
        }
        emit { it.copy(connection = phaseWhileConnecting(fromRecovery, ConnectionPhase.CreatingSession)) }

        // A new key pair is generated for every attempt, so a retry never reuses the private key.
        val wgKeys = tunnel.createClientKeyPair()
        val response =
            try {
                wrap { connectFresh(requestNodeId, wgKeys.publicKey) }
            } catch (e: Throwable) {
                // A quota refusal from the server clears the intent before the failure is
                // recorded.
                if (e is ApiException && e.isQuota()) intentStore.clear()
                failEstablish(fromRecovery, e)
                throw e
            }
        // The device credential is stored even if the session id check below fails.
        rememberDeviceCredential(response)
        credentialBlocked.set(false)

        val sessionId =
            try {
                response.requireSessionId()
            } catch (e: Throwable) {
                failEstablish(fromRecovery, e)
                emit { it.copy(lastError = e.message) }
                throw e
            }

        // Tracked before the tunnel starts, so every later failure path can release this session.
        activeSessionId = sessionId
        intentStore.save(SessionIntent(requestNodeId, wanted = true, lastSessionId = sessionId))

        emit { it.copy(connection = phaseWhileConnecting(fromRecovery, ConnectionPhase.StartingTunnel)) }

        // Only a node from a verified catalog may contribute peer details.
        val trustedNode = _snapshot.value.selectedNode.takeIf { _snapshot.value.nodes?.verified == true }
        val tunnelParams = try {
            response.toTunnelParams(requestNodeId, sessionId, trustedNode, wgKeys.privateKey, wgKeys.publicKey)
        } catch (e: Throwable) {
            // A mismatch with the signed node releases the just-created session before the error
            // propagates.
            abandonUnstartedSession(sessionId, fromRecovery, e)
            throw e
        }
        lastConnectParams = tunnelParams
        // The tunnel watch stays quiet while the tunnel is being started; the previous setting is restored afterwards.
        val wasSuppressed = suppressTunnelWatch
        // Starting the tunnel stops and starts the engine, which the tunnel watch must not treat
        // as a drop.
        suppressTunnelWatch = true
        val plan = try {
            val basePlan = buildTunnelPlan(tunnelParams)
            // The plan's parameters are replaced by whatever the transport loop actually used, for
            // example a loopback endpoint and the transport MTU.
            basePlan.copy(tunnelParams = startWithTransports(node, response, wgKeys.publicKey, basePlan.tunnelParams))
        } catch (e: Throwable) {
            try {
                // The session is released first. Transport failures are shown in the snapshot only
                // for a user connect; recovery reports through its own loop.
                abandonUnstartedSession(sessionId, fromRecovery, e)
                if (e is CancellationException) throw e
                if (!fromRecovery && isTransportFailure(e)) {
                    val detail = safeTransportMessage(e)
                    emit { it.copy(connection = ConnectionPhase.Failed(detail), lastError = detail) }
                }
                throw e
            } finally {
                // Puts back only what this method changed. A caller that had suppressed the watch
                // keeps it suppressed.
                if (!wasSuppressed) suppressTunnelWatch = false
            }
        }
        if (!wasSuppressed) suppressTunnelWatch = false
        lastConnectParams = plan.tunnelParams
        val mode = tunnel.dataPlaneMode
        // WIREGUARD mode must end with a confirmed handshake even after the transport loop.
        // Otherwise the session is abandoned.
        if (mode == DataPlaneMode.WIREGUARD && !tunnel.handshakeConfirmed) {
            val failure = IllegalStateException("未观察到 WireGuard 握手，尚未建立保护")
            abandonUnstartedSession(sessionId, fromRecovery, failure)
            throw failure
        }
        val startNotes =
            listOfNotNull(
                tunnel.lastStartNotes,
                plan.notes.joinToString("。").takeIf { it.isNotBlank() },
            ).joinToString("。")

        // Measured on the parameters built from the connect response, before transport
        // adjustments.
        val missing = missingPeerFields(tunnelParams)
        val next: ConnectionPhase = when (mode) {
            // NO_OP counts as connected. Only TUN_ONLY gives the Limited phase with its missing
            // fields.
            DataPlaneMode.WIREGUARD, DataPlaneMode.NO_OP -> ConnectionPhase.Connected(sessionId, requestNodeId)
            DataPlaneMode.TUN_ONLY -> ConnectionPhase.Limited(sessionId, requestNodeId, missing)
        }
        val autoDisconnectAt =
            if (mode == DataPlaneMode.TUN_ONLY && tunOnlyPolicy.enabled) {
                clock() + tunOnlyPolicy.autoDisconnectAfterMs
            } else {
                null
            }

        emit {
            it.copy(
                connection = next,
                tunnelState = tunnel.state.value,
                lastError =
                    if (mode == DataPlaneMode.TUN_ONLY) {
                        "配置不完整（仅 TUN）：${missing.joinToString("、").ifBlank { "缺少 peer" }}"
                    } else {
                        null
                    },
                dataPlaneMode = mode,
                tunnelNotes = startNotes,
                recoveryReason = null,
                reconnectAttempt = 0,
                tunOnlyDeadlineMs = autoDisconnectAt,
                dnsCaption = plan.caption,
                lastTunnelPlanNotes = plan.notes.joinToString("。"),
                handshakeConfirmed = tunnel.handshakeConfirmed,
            )
        }

        // The connect watch has done its job. It is replaced by the heartbeat and, for Limited, by
        // the tun-only watchdog.
        stopConnectWatch()
        startHeartbeat(sessionId)
        if (next is ConnectionPhase.Limited) {
            startTunOnlyWatchdog()
        }
    }

    // Starts the tunnel over the node's transports in planned order, retrying each one,
    // and remembers per network which transport completed the handshake.
    suspend fun startWithTransports(node: Node, response: ConnectResponse, publicKey: String, params: TunnelParams): TunnelParams {
        // Per-connect transport state is reset before any attempt.
        transportRestarted = false
        transportBlips = 0
        val nodeList = _snapshot.value.nodes?.takeIf { it.verified }
        val transports = nodeList?.transportsByNode?.get(node.stableId) ?: emptyList()
        val mode = TransportMode.fromStorage(store.get("transport_mode"))
        val recover = recoverFullTransportOrder
        // A node with no advertised transports goes straight to plain WireGuard, with edge
        // admission.
        if (transports.isEmpty()) {
            return startPlainWireGuard(node, response, publicKey, params, true)
        }
        // WIREGUARD mode skips the forwarders unless a full-order recovery is pending.
        if (!recover && mode == TransportMode.WIREGUARD) {
            return startPlainWireGuard(node, response, publicKey, params, false)
        }
        // The server may tell the client to use plain WireGuard, in which case no forwarders are
        // tried.
        val secrets = fetchTransportSecrets(params.sessionId)
            ?: return startPlainWireGuard(node, response, publicKey, params, false)
        val connectStartedAtMs = clock()
        val failures = mutableListOf<TransportAttemptFailure>()
        // A forwarder needs a host name. WireGuard-only ordering would still fail here, before any
        // attempt.
        val host = node.host?.trim()?.takeIf { it.isNotEmpty() }
            ?: node.hostname?.trim()?.takeIf { it.isNotEmpty() }
            ?: error("节点缺少主机名，无法建立混淆传输")
        val network = networkLabel().trim().ifBlank { "unknown" }
        val memory = transportMemory.recall(network)
        // Recovery forces AUTO order and ignores the remembered winner for this network.
        val order = TransportPlan.order(
            transports,
            if (recover) TransportMode.AUTO else mode,
            memory?.takeIf { !recover }?.first,
            memory?.takeIf { !recover }?.second,
            clock(),
            clockKnownWrong(),
        )
        stageLog("传输顺序 ${order.joinToString(",") { it.name }}" +
            when (secrets.ready) { true -> "（节点已就绪）"; false -> "（节点未就绪）"; null -> "" })
        // From here on, a session the server has ended aborts the attempts through
        // checkConnectAbort.
        watchSessionWhileConnecting(params.sessionId)
        checkConnectAbort()
        var failure: Throwable? = null
        for (kind in order) {
            // The attempt count may grow by one when the session was just created and the node may
            // not be ready yet.
            var attempts = TransportPlan.handshakeAttempts(kind)
            var attempt = 0
            while (attempt < attempts) {
                attempt++
                checkConnectAbort()
                // Records whether this attempt was made while the server session was still new,
                // judged by elapsed time and the readiness flag.
                val fresh = TransportPlan.freshSession(clock() - connectStartedAtMs, secrets.ready)
                val handshakeBudget = TransportPlan.handshakeBudgetMs(kind)
                val attemptStartedAt = clock()
                val stage = transportStageName(kind)

                // Time left of this attempt's handshake budget.
                fun remaining(): Long = budgetLeftMs(handshakeBudget, this@SessionRepository, attemptStartedAt)

                try {
                    val started = if (kind == TransportKind.WIREGUARD) {
                        stageLog("$stage 第 $attempt 次：启动隧道")
                        // A WireGuard attempt first stops any forwarder left over from an earlier
                        // kind.
                        stopBounded { transportRuntime.stop() }
                        activeForwarder = null
                        withinBudget(remaining()) { tunnel.start(params) }
                        params
                    } else {
                        stageLog("$stage 第 $attempt 次：启动转发器")
                        val transport = transports.first { it.kind == kind }
                        val forwarder = ForwarderConfig.forwarder(host, transport, secrets)
                        // A forwarder config flagged as insecure is refused before anything is
                        // started.
                        if (ForwarderConfig.containsInsecure(forwarder)) error("传输配置被拒绝")
                        val listen = withinBudget(remaining()) { transportRuntime.start(forwarder) }.trim()
                        val port = listen.substringAfterLast(':', "").toIntOrNull()
                        if (!listen.startsWith("127.0.0.1:") || port == null || port !in 1..65535) {
                            error("传输监听地址无效")
                        }
                        activeForwarder = forwarder
                        // The tunnel targets the local listener instead of the node, using the MTU
                        // given with the transport secrets.
                        val tunnelParams = params.copy(endpoint = listen, mtu = secrets.inner.mtu)
                        stageLog("$stage 第 $attempt 次：启动隧道")
                        withinBudget(remaining()) { tunnel.start(tunnelParams) }
                        tunnelParams
                    }
                    stageLog("$stage 第 $attempt 次：隧道已启动")
                    if (awaitHandshake(remaining())) {
                        // The winner and the failures so far decide how the per-network memory
                        // changes.
                        val decision = TransportMemoryPolicy.onSuccess(kind, failures, transportMemory.misses(network, clock()))
                        transportMemory.apply(network, kind, decision, clock())
                        activeTransportKind = kind
                        lastHandshakeAtMs = clock()
                        transportRestarted = false
                        transportBlips = 0
                        stageLog("$stage：握手完成")
                        recoverFullTransportOrder = false
                        return started
                    }
                    stageLog("$stage 第 $attempt 次：握手超时")
                    // A timeout is recorded as a failure and the loop moves on, without throwing.
                    failure = IllegalStateException("传输握手超时")
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    // Checked after a failure, so an abort message raised meanwhile replaces the
                    // attempt's own error.
                    checkConnectAbort()
                    if (e is TransportStageTimeout) {
                        stageLog("$stage 第 $attempt 次：阶段超时")
                    } else {
                        stageLog("$stage 第 $attempt 次：转发器失败（${safeForwarderMessage(e)}）")
                    }
                    // Only known failure messages are kept; others are replaced by a generic text.
                    failure = scrubTransportFailure(e)
                }
                failures.add(TransportAttemptFailure(kind, fresh))
                // The extra attempt is granted only after the last planned attempt, and only when
                // the plan allows a retry on a fresh session.
                if (attempt == attempts &&
                    TransportPlan.retryOnFreshSession(kind, attempt, clock() - connectStartedAtMs, secrets.ready)
                ) {
                    attempts++
                    stageLog("$stage：会话刚建立，节点可能尚未就绪，重试一次")
                } else {
                    stageLog("改用下一传输")
                }
                // Both the tunnel and the forwarder are stopped between attempts, so the next kind
                // starts clean.
                stopBounded { tunnel.stop() }
                stopBounded { transportRuntime.stop() }
                activeForwarder = null
            }
        }
        // After every kind has failed, this network's memory is dropped and the plain kind is
        // recorded.
        transportMemory.clear(network)
        activeTransportKind = TransportKind.WIREGUARD
        stageLog("传输失败")
        throw failure ?: IllegalStateException("未能通过任何传输完成 WireGuard 握手")
    }

    /**
     * This is the budget left after the elapsed time, floored at 0. For example, a 12000 budget
     * with 5000 elapsed gives 7000.
     */
    private fun budgetLeftMs(
        budgetMs: Long,
        repository: SessionRepository,
        startedAt: Long
    ): Long = (budgetMs - (repository.clock() - startedAt)).coerceAtLeast(0L)

    /** 成功建链返回活跃的 [TunnelParams]。 */
    internal suspend fun startPlainWireGuard(node: Node, response: ConnectResponse, publicKey: String, params: TunnelParams, admit: Boolean = true): TunnelParams {
        // Any forwarder from an earlier attempt is stopped, and a stop failure is ignored.
        runCatching { transportRuntime.stop() }
        activeForwarder = null
        if (admit) {
            // Admission runs only when the node advertises no transports.
            edgeAdmission.admit(node, response, publicKey)
        }
        watchSessionWhileConnecting(params.sessionId)
        checkConnectAbort() // 取消期：失败前不再启动隧道
        // Runs through tunnelTurn, unlike the transport loop's direct engine call.
        startTunnel(params)
        // WireGuard 数据面需在 12 秒预算内观察到握手，否则本次 connect 失败。
        if (tunnel.dataPlaneMode == DataPlaneMode.WIREGUARD &&
            !awaitHandshake(HandshakeProbe.DEFAULT_TIMEOUT_MS)
        ) {
            throw IllegalStateException("未观察到 WireGuard 握手，尚未建立保护")
        }
        activeTransportKind = TransportKind.WIREGUARD
        // Records the handshake time only when the engine reports one. A NO_OP or TUN_ONLY start
        // leaves it as it was.
        if (tunnel.handshakeConfirmed) {
            lastHandshakeAtMs = clock()
        }
        return params
    }

    /**
     * 请求传输凭证：就绪返回凭证，回落 WireGuard 返回 null；
     * 要求稍后重试时按服务端给出的间隔等待，最多请求 3 次。
     */
    internal suspend fun fetchTransportSecrets(sessionId: String): TransportSecrets? {
        // Example: RetryAfter on the first response gives attempt 1, a delay and a second request.
        // RetryAfter again gives attempt 2 and a third request. A third RetryAfter reaches 3 and
        // throws, so at most three requests are made. These calls bypass wrap, so network errors
        // propagate unmapped.
        var attempts = 0
        var response = api.transportCredentials(TransportCredentialRequest(sessionId))
        while (true) {
            // The outcome is read from the success body or the error body, together with the
            // Retry-After header.
            val body = if (response.isSuccessful) response.body()?.toString() else response.errorBody()?.string()
            when (val outcome = CredentialErrors.interpret(response.code(), body, retryAfterHeader = response.headers()["Retry-After"])) {
                is CredentialOutcome.Ready -> return outcome.secrets
                CredentialOutcome.FallbackWireGuard -> return null
                is CredentialOutcome.RetryAfter -> {
                    attempts++
                    if (attempts >= 3) throw IllegalStateException("传输凭据请求过于频繁")
                    delayMs(outcome.delayMs)
                    response = api.transportCredentials(TransportCredentialRequest(sessionId))
                }
                CredentialOutcome.Refresh -> {
                    // The server asked for a new sign-in: the session is cleared and a 401
                    // ApiException is raised.
                    clearSessionAfterAuthFailure()
                    throw ApiException(401, "unauthorized", "登录已失效，请重新登录", null)
                }
                is CredentialOutcome.Rejected -> throw IllegalStateException(outcome.message)
            }
        }
    }

    /**
     * 在 [budgetMs] 内轮询握手；返回是否观察到握手完成。
     * budgetMs <= 0 仅即时探测一次。
     */
    internal suspend fun awaitHandshake(budgetMs: Long): Boolean {
        if (budgetMs <= 0L) return awaitHandshakeProbe(repository = this)
        // A quick probe before the loop, so an already-complete handshake returns without waiting.
        if (awaitHandshakeProbe(repository = this)) {
            lastHandshakeAtMs = clock()
            return true
        }

        // The deadline uses the injected clock, not wall time.
        val deadline = clock() + budgetMs
        while (true) {
            checkConnectAbort() // 取消期：握手轮询中途响应取消
            if (awaitHandshakeProbe(repository = this)) {
                lastHandshakeAtMs = clock()
                return true
            }
            val now = clock()
            if (now >= deadline) return false
            val beforeDelay = clock()
            // Waits for the probe interval or for the time left, whichever is shorter.
            delayMs(minOf(HandshakeProbe.DEFAULT_INTERVAL_MS, deadline - now))
            // If the injected clock did not move across the delay, the loop stops and one engine
            // poll with its default timeout decides the result.
            if (clock() == beforeDelay) break
        }
        // 延时后时钟未推进：改为一次默认超时的握手探测。
        return tunnel.pollHandshake()
    }

    private suspend fun awaitHandshakeProbe(repository: SessionRepository): Boolean {
        // Each probe lets the engine sample for up to 1000 ms.
        return repository.tunnel.pollHandshake(sampleWaitMs = 1000L)
    }
    // Runs block on IO and waits for it at most budgetMs (by the injected clock),
    // polling for a connect abort in between. Throws TransportStageTimeout on expiry.
    internal suspend fun <T> withinBudget(budgetMs: Long, block: suspend () -> T): T {
        // A budget that is already used up fails at once, without starting the block.
        if (budgetMs <= 0L) {
            throw TransportStageTimeout()
        }
        // The block's result or exception is captured as a Result and rethrown in the caller's
        // coroutine.
        val deferred = CompletableDeferred<Result<T>>()
        val job = scope.launch(Dispatchers.IO, block = WithinBudgetJob(deferred, block))
        // Brief spin so a block that finishes almost at once skips the polling loop.
        val spinUntil = System.nanoTime() + 20_000_000L
        while (!deferred.isCompleted && System.nanoTime() < spinUntil) {
            Thread.yield()
        }
        if (deferred.isCompleted) {
            job.cancel()
            return deferred.await().getOrThrow()
        }
        // The deadline starts after the spin and uses the injected clock.
        val deadline = clock() + budgetMs
        while (!deferred.isCompleted) {
            checkConnectAbort()
            val now = clock()
            if (now >= deadline) {
                job.cancel()
                throw TransportStageTimeout()
            }
            val before = clock()
            // Polls every 250 ms at most. For example, a 600 ms budget gives waits of 250, 250 and
            // 100.
            delayMs(min(250L, (deadline - now).coerceAtLeast(1L)))
            // If the clock does not move across a delay, polling stops with a timeout instead of
            // running forever.
            if (clock() == before) {
                // The clock did not move across the delay: give up instead of polling forever.
                job.cancel()
                throw TransportStageTimeout()
            }
        }
        job.cancel()
        return deferred.await().getOrThrow()
    }

    // Best-effort stop: bounded to two seconds, any failure is swallowed.
    internal suspend fun stopBounded(block: suspend () -> Unit) {
        runCatching { withinBudget(STOP_BUDGET_MS, block) }
    }

    internal suspend fun startTunnel(params: TunnelParams) {
        // Tunnel starts through this method never overlap with switches or stops made through
        // tunnelTurn.
        tunnelTurn.run { runStartTunnel(params) }
    }

    private suspend fun switchTunnel(params: TunnelParams) {
        tunnelTurn.run(TunnelSwitch(this, params))
    }

    /** 切换数据面：按传输计划依次尝试，保留首个握手成功的传输 */
    internal suspend fun switchDataPlane(
        node: Node,
        response: ConnectResponse,
        publicKey: String,
        params: TunnelParams,
    ): TunnelParams {
        // Unlike startWithTransports, each kind gets one try with a fixed handshake timeout, the
        // forwarder start has no budget, the transport memory is not updated and the full-order
        // flag is not consulted.
        transportRestarted = false; transportBlips = 0
        val verifiedCapabilities = _snapshot.value.nodes
            ?.takeIf { it.verified }?.transportsByNode?.get(node.stableId).orEmpty()
        val mode = TransportMode.fromStorage(store.get("transport_mode"))
        // With no verified capabilities for the node, the switch uses plain WireGuard with
        // admission.
        if (verifiedCapabilities.isEmpty()) {
            return switchPlain(node, response, publicKey, params, true)
        }
        if (mode == TransportMode.WIREGUARD) {
            return switchPlain(node, response, publicKey, params, false)
        }

        // Null means the server wants plain WireGuard, so the switch uses it without admission.
        val secrets = fetchTransportSecrets(params.sessionId)
            ?: return switchPlain(node, response, publicKey, params, false)
        val serverName = node.host?.trim()?.takeIf(String::isNotEmpty)
            ?: node.hostname?.trim()?.takeIf(String::isNotEmpty)
            ?: error("节点缺少主机名，无法建立混淆传输")
        val network = networkLabel().trim().ifBlank { "unknown" }
        val memory = transportMemory.recall(network)
        // Ordered with the stored mode and this network's memory.
        val plan = TransportPlan.order(
            verifiedCapabilities,
            mode,
            memory?.first,
            memory?.second,
            clock(),
            clockKnownWrong(),
        )
        stageLog("切换传输 " + plan.joinToString(",") { it.name })
        var lastError: Throwable? = null
        for (kind in plan) {
            // Each kind begins with a cancellation check, so a disconnect that cancels the switch
            // stops between kinds.
            currentCoroutineContext().ensureActive()
            try {
                val switched = if (kind == TransportKind.WIREGUARD) {
                    stopBounded { runCatching { transportRuntime.stop() } }
                    activeForwarder = null
                    switchTunnel(params)
                    params
                } else {
                    val transport = verifiedCapabilities.first { it.kind == kind }
                    val config = ForwarderConfig.forwarder(serverName, transport, secrets)
                    check(!ForwarderConfig.containsInsecure(config)) { "传输配置被拒绝" }
                    val localEndpoint = transportRuntime.start(config).trim()
                    val port = localEndpoint.substringAfterLast(':', "").toIntOrNull()
                    // Same loopback and port check as in startWithTransports, but check() raises
                    // it.
                    check(localEndpoint.startsWith("127.0.0.1:") && port in 1..65535) { "传输监听地址无效" }
                    activeForwarder = config
                    params.copy(endpoint = localEndpoint, mtu = secrets.inner.mtu).also {
                        switchTunnel(it)
                    }
                }
                // A handshake timeout throws into the catch below, and the next kind is tried.
                return awaitHandshake(HandshakeProbe.DEFAULT_TIMEOUT_MS).let { if (!it) throw IllegalStateException("传输握手超时") }
                    .let {
                        activeTransportKind = kind
                        lastHandshakeAtMs = clock()
                        transportRestarted = false
                        transportBlips = 0
                        switched
                    }
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                lastError = error
                // Only the forwarder is stopped between kinds. The next switchTunnel replaces the
                // tunnel.
                stopBounded { runCatching { transportRuntime.stop() } }
                activeForwarder = null
            }
        }
        throw lastError ?: IllegalStateException("未能通过任何传输完成 WireGuard 握手")
    }

    /** 切换底层隧道。WireGuard 需等到握手。 */
    internal suspend fun switchPlain(node: Node, response: ConnectResponse, publicKey: String, params: TunnelParams, admit: Boolean): TunnelParams {
        // Admission runs only when the node has no verified transports.
        if (admit) edgeAdmission.admit(node, response, publicKey)
        // Both the tunnel and the forwarder are stopped before the switch. Each stop is bounded,
        // and a stop failure is ignored.
        stopBounded { tunnel.stop() }
        stopBounded(TransportRuntimeStop(this))
        activeForwarder = null
        watchSessionWhileConnecting(params.sessionId)
        checkConnectAbort()
        switchTunnel(params)
        // Only the WireGuard data plane has to prove a handshake. Other modes return without
        // waiting.
        if (tunnel.dataPlaneMode == DataPlaneMode.WIREGUARD) {
            if (!awaitHandshake(HandshakeProbe.DEFAULT_TIMEOUT_MS)) {
                throw IllegalStateException("未观察到 WireGuard 握手，尚未建立保护")
            }
        }
        activeTransportKind = TransportKind.WIREGUARD
        if (tunnel.handshakeConfirmed) lastHandshakeAtMs = clock()
        return params
    }

    /** 在隧道互斥回合内停止隧道。 */
    internal suspend fun stopTunnel() { tunnelTurn.run { tunnel.stop() } }

    private fun phaseWhileConnecting(fromRecovery: Boolean, next: ConnectionPhase): ConnectionPhase {
        // In recovery the Reconnecting phase, with its attempt number, stays on screen. For
        // example, Reconnecting(2, ...) is kept instead of CheckingQuota.
        if (!fromRecovery) return next
        val current = _snapshot.value.connection
        return if (current is ConnectionPhase.Reconnecting) current else next
    }

    private fun transportStageName(kind: TransportKind): String = when (kind) {
        TransportKind.REALITY -> "传输 REALITY"
        TransportKind.HYSTERIA2 -> "传输 Hysteria2"
        TransportKind.WIREGUARD -> "传输 WireGuard"
    }

    private fun scrubTransportFailure(error: Throwable): IllegalStateException {
        // Wraps the message filtered by safeTransportMessage, so raw forwarder text does not reach
        // the snapshot.
        return IllegalStateException(safeTransportMessage(error))
    }

    // 阶段超时或已知的传输失败原因才算传输失败。
    private fun isTransportFailure(error: Throwable): Boolean {
        // Stage timeouts always count. Other errors count only when their message exactly matches
        // one of the two known sets.
        if (error is TransportStageTimeout) return true
        val message = error.message ?: return false
        return message in TRANSPORT_FAILURE_MESSAGES || message in FORWARDER_REASONS
    }

    private fun safeTransportMessage(error: Throwable): String {
        // A missing or unknown message is replaced by a generic stage-timeout text.
        val message = error.message ?: return "传输阶段超时"
        val safe = message in TRANSPORT_FAILURE_MESSAGES || message in FORWARDER_REASONS
        return if (safe) message else "传输阶段超时"
    }

    // 连接中仍探测会话状态，会话结束或心跳致命失败时中止连接。
    internal suspend fun watchSessionWhileConnecting(sessionId: String) {
        // Off unless the constructor enables it. A blank session id also skips the watch.
        if (!watchSessionDuringConnect || sessionId.isBlank()) return
        stopConnectWatch()
        connectAbort.set(null)
        // 先同步探测一次，未中止时才启动后台观察。
        if (probeConnectingSession(sessionId)) return
        connectWatchJob = scope.launch(block = SessionWatchWhileConnecting(this, sessionId))
    }

    // 探测一次会话心跳，返回 true 表示连接已中止。
    internal suspend fun probeConnectingSession(sessionId: String): Boolean {
        return try {
            val hb = wrap(HeartbeatCall(this, sessionId))
            // A heartbeat that asks to stop means the server has ended the session.
            if (hb.stopHeartbeat) {
                markConnectAborted("服务端会话已结束")
                true
            } else {
                false
            }
        } catch (e: CancellationException) {
            throw e
        } catch (apiError: ApiException) {
            // A missing device credential also blocks recovery and clears the intent before
            // aborting.
            if (apiError.isDeviceCredentialRequired()) {
                blockMissingDeviceCredential()
                markConnectAborted(apiError.message ?: "设备绑定凭证无效或缺失，无法连接")
                true
            } else if (apiError.isUnauthorized()) {
                // Unauthorized errors propagate; wrap has already cleared the session.
                throw apiError
            } else if (HeartbeatPolicy.isSessionEnded(apiError.httpCode)) {
                markConnectAborted("服务端会话已结束")
                true
            } else if (!HeartbeatPolicy.isTransient(apiError.httpCode)) {
                markConnectAborted("心跳失败，连接已中止")
                true
            } else {
                false
            }
        } catch (error: Throwable) {
            // 心跳本身的其他失败不中止连接。
            false
        }
    }

    private fun markConnectAborted(message: String) {
        connectAbort.set(message)
        // Only a server-side session end clears the intent; a heartbeat failure keeps it for a
        // later retry.
        if (message == "服务端会话已结束") intentStore.clear()
        emit {
            it.copy(
                connection = ConnectionPhase.Failed(message),
                lastError = message,
            )
        }
    }

    // 已标记中止时抛出，切换不再继续启动隧道。
    private fun checkConnectAbort() {
        // Throws the stored message as is, so TRANSPORT_FAILURE_MESSAGES can recognise it.
        connectAbort.get()?.let { throw IllegalStateException(it) }
    }

    /** 停止连接中的会话观察。 */
    internal fun stopConnectWatch() {
        connectWatchJob?.cancel()
        connectWatchJob = null
    }

    /**
     * 传输层掉线时，按 [TransportStall] 判断是否容忍；返回 true 表示容忍并计入掉线次数。
     * WireGuard 路线或没有转发参数时不容忍。
     */
    internal fun tolerateTransportBlip(): Boolean {
        // Only a forwarder transport can be tolerated. Plain WireGuard drops are never tolerated
        // here.
        if (activeTransportKind == TransportKind.WIREGUARD || activeForwarder == null) return false
        // Age is floored at zero in case the clock moved backwards.
        val handshakeAgeMs = (clock() - lastHandshakeAtMs).coerceAtLeast(0L)
        // Passes the count this drop would make, so the counter grows only when the drop is
        // tolerated.
        if (TransportStall.onDrop(handshakeAgeMs, transportBlips + 1) != StallAction.TOLERATE) return false
        transportBlips++
        return true
    }

    /** 就地重启一次本机转发，每次连接只重启一次；重启成功返回 true。 */
    internal suspend fun recoverStalledTransport(): Boolean {
        // Needs an active forwarder that has not been restarted during this connect. The flag is
        // set before the attempt, so a failed restart still uses up the single try.
        val fwd = activeForwarder ?: return false
        if (activeTransportKind == TransportKind.WIREGUARD || transportRestarted) return false
        transportRestarted = true
        val restarted = runCatching { transportRuntime.restart(fwd) }
        if (restarted.isFailure) return false
        emit { it.copy(lastError = "传输已重启，正在等待握手") }
        return true
    }

    internal suspend fun stopTransport() {
        // Resets every forwarder field to the plain state before the stop, so a stop failure
        // leaves nothing stale behind.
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
        // The connect watch stops for every outcome. For a general error during recovery, the
        // snapshot is left to runRecovery.
        stopConnectWatch()
        when {
            error is ApiException && error.isUnauthorized() -> return
            // Recovery still sets the block, but does not change the snapshot.
            error is ApiException && error.isDeviceCredentialRequired() -> {
                blockMissingDeviceCredential()
                if (!fromRecovery) {
                    emit {
                        it.copy(
                            connection = ConnectionPhase.Disconnected,
                            lastError = error.message,
                            sessionWanted = false
                        )
                    }
                }
            }
            // Ends quietly, with no error text, and whether or not recovery was running.
            error is ApiException && error.isUpgradeRequired() -> {
                intentStore.clear()
                emit {
                    it.copy(
                        connection = ConnectionPhase.Disconnected,
                        lastError = null,
                        sessionWanted = false
                    )
                }
            }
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
                        connection = ConnectionPhase.Disconnected,
                        lastError = error.message,
                        sessionWanted = false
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
    internal suspend fun disconnectInternal(
        reason: String?,
        clearIntent: Boolean = false,
        preserveTunnel: Boolean = false,
    ): Boolean = withContext(NonCancellable) {
        // The id is captured before jobs are cancelled. The whole body ignores cancellation of the
        // caller.
        val sid = trackedSessionId()
        cancelRecovery()
        heartbeatJob?.cancel()
        heartbeatJob = null
        tunOnlyWatchJob?.cancel()
        tunOnlyWatchJob = null
        if (sid != null) {
            // A release failure propagates as SessionReleaseException, and the remaining steps are
            // skipped.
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
                connection = ConnectionPhase.Disconnected,
                lastError = reason
            )
        }
        // Reaching this line means every step completed.
        true
    }

    /**
     * Stops the watchers and either releases the tracked server session or, when
     * none is tracked, stops the tunnel. The tunnel watch is suppressed meanwhile.
     */
    private suspend fun teardownForReconnect() {
        // Raised for the whole teardown and lowered unconditionally, unlike releaseServerSession,
        // which puts back the previous value.
        suppressTunnelWatch = true
        try {
            tunOnlyWatchJob?.cancel()
            tunOnlyWatchJob = null
            heartbeatJob?.cancel()
            heartbeatJob = null
            val sessionId = trackedSessionId()
            // With no tracked session, the tunnel is stopped directly and a failure is ignored.
            if (sessionId != null) {
                releaseServerSession(sessionId)
            } else {
                runCatching { stopTunnel() }
            }
            byteReporter.reset()
        } finally {
            suppressTunnelWatch = false
        }
    }

    /** A fresh session resets the reporter for the new session. */
    private fun startHeartbeat(sessionId: String) {
        // Any earlier heartbeat is cancelled first, so one session never has two heartbeats.
        heartbeatJob?.cancel()
        byteReporter.reset()
        heartbeatJob = scope.launch { heartbeatLoop(this@SessionRepository, sessionId) }
    }

    /** Restarts the tun-only watchdog when the policy enables it. */
    private fun startTunOnlyWatchdog() {
        tunOnlyWatchJob?.cancel()
        // The previous watchdog is cancelled even when the policy is now disabled.
        if (!tunOnlyPolicy.enabled) return
        val startedAt = clock()
        tunOnlyWatchJob = scope.launch {
            tunOnlyWatchdog(this@SessionRepository, startedAt)
        }
    }

    /** Disconnects and ends in [ConnectionPhase.Failed] carrying [message]. */
    private suspend fun failAndStop(message: String, clearWanted: Boolean) {
        cancelRecovery()
        // userStopping is raised only around the disconnect, and finally lowers it even if the
        // release throws.
        userStopping = true
        try {
            disconnectInternal(message, clearWanted)
        } finally {
            userStopping = false
        }
        // sessionWanted stays true when the intent was kept, so the Failed phase can still be
        // retried.
        emit {
            it.copy(
                connection = ConnectionPhase.Failed(message),
                lastError = message,
                sessionWanted = !clearWanted
            )
        }
    }

    // Called inside wrap, so errors come back as ApiException.
    private suspend fun connectFresh(nodeId: String, clientPubkey: String): ConnectResponse =
        api.connect(sessionConnectRequest(nodeId, clientPubkey))

    // Includes the stored device credential, or null if none has been remembered yet.
    internal fun sessionConnectRequest(nodeId: String, clientPubkey: String): ConnectRequest =
        ConnectRequest(nodeId, deviceIdProvider(), clientPubkey, DeviceCredentials.load(store))

    private fun rememberDeviceCredential(response: ConnectResponse) {
        DeviceCredentials.remember(store, response.deviceCredential)
    }

    internal fun blockMissingDeviceCredential() {
        // Blocks automatic recovery and drops the intent until the user connects again.
        credentialBlocked.set(true)
        intentStore.clear()
    }

    private fun cancelRecovery() {
        // The flag is reset here too, because the cancelled job's finally block may run later.
        reconnectJob?.cancel()
        reconnectJob = null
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
        // Example: NetworkChange on attempt 3 gives the network-change label followed by the
        // attempt number 3.
        return "$label，正在重连（第 $attempt 次）"
    }

    private fun isLiveSession(phase: ConnectionPhase): Boolean =
        phase is ConnectionPhase.Connected || phase is ConnectionPhase.Limited

    private fun liveSessionId(phase: ConnectionPhase): String? = when (phase) {
        is ConnectionPhase.Connected -> phase.sessionId
        is ConnectionPhase.Limited -> phase.sessionId
        else -> null
    }

    /**
     * Tears down and rebuilds the tunnel for the current live session, e.g. after a mode change.
     * Any failure while rebuilding ends the session through [disconnectInternal].
     */
    internal suspend fun restartTunnelLocked(reason: String) {
        // Needs known parameters and a live session. Otherwise it returns without changing
        // anything.
        val params = lastConnectParams ?: return
        val connection = _snapshot.value.connection
        if (!isLiveSession(connection)) return
        suppressTunnelWatch = true
        try {
            try {
                // The step phase replaces Connected while the tunnel is rebuilt.
                emit { it.copy(connection = ConnectionPhase.StartingTunnel) }
                runCatching { stopTunnel() }
                // The plan is rebuilt with the current product mode and policy, so a mode change
                // takes effect.
                val plan = buildTunnelPlan(params)
                startTunnel(plan.tunnelParams)
                if (tunnel.dataPlaneMode == DataPlaneMode.WIREGUARD) {
                    // A missing handshake throws into the catch below, which disconnects.
                    check(awaitHandshake(HandshakeProbe.DEFAULT_TIMEOUT_MS)) {
                        "\u672a\u89c2\u5bdf\u5230 WireGuard \u63e1\u624b\uff0c\u5c1a\u672a\u5efa\u7acb\u4fdd\u62a4"
                    }
                }
                // The session id is kept from the live phase, and the parameters' id is used only
                // when none is found.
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
                        lastError = reason,
                        dataPlaneMode = tunnel.dataPlaneMode,
                        tunnelNotes = listOfNotNull(
                            tunnel.lastStartNotes,
                            plan.notes.joinToString("\u3002").takeUnless { notes -> notes.isBlank() },
                        ).joinToString("\u3002"),
                        dnsCaption = plan.caption,
                        lastTunnelPlanNotes = plan.notes.joinToString("\u3002"),
                        handshakeConfirmed = tunnel.handshakeConfirmed,
                    )
                }
            } catch (e: Throwable) {
                // A failed rebuild ends the session. A failure of that disconnect is itself
                // ignored.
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
        // The cached policy is used only if its raw JSON still parses, is fresh and verifies.
        // Otherwise the bundled policy is used. When fresh signatures are not required, the cached
        // policy is used as is.
        val policy = when {
            routingPolicy == null -> BundledRoutingPolicy.policy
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
            ?.let { params.copy(excludedApplications = listOf(it)) }
            ?: params
        // The control-plane package is excluded from the tunnel only when the parameters list no
        // exclusions.
        return TunnelConfigFactory.build(
            params = selfExclusionCorrected,
            mode = current.productMode,
            policy = policy,
            apiLevel = apiLevelProvider(),
        )
    }

    // Unknown hosts resolve through the VPN in every mode but SMART. In SMART they do so only when
    // the policy's target is PROXY or unset.
    internal fun captionFor(mode: ProductMode, policy: RoutingPolicy?, connectDns: List<String>): String =
        dnsModeCaption(
            mode = mode,
            dns = resolveTunnelDns(mode, policy, connectDns),
            routingUnknownDnsViaVpn = mode != ProductMode.SMART ||
                    (policy?.unknownHostDns ?: DnsTarget.PROXY) == DnsTarget.PROXY,
        )

    private fun persistToken(resp: TokenResponse) {
        // keepRefreshIfAbsent is false, so a response without a refresh token replaces any stored
        // one.
        TokenPersistence.save(store, resp, clock(), keepRefreshIfAbsent = false)
    }

    private fun loadCachedNodes(): CachedNodes? {
        // Cached data is verified again on every load, so a list that has gone stale or no longer
        // verifies reads as null.
        val raw = store.get("nodes_json") ?: return null
        return verifyAndHydrateNodes(raw, fromCache = true, persist = false)
    }

    /** Verifies a signed node list, optionally persists it, and drops placeholder nodes. */
    private fun verifyAndHydrateNodes(
        nodesJson: JsonElement,
        fromCache: Boolean,
        persistOnSuccess: Boolean,
    ): CachedNodes? {
        // Freshness is checked before the signature. A stale list is rejected even when its
        // signature is valid.
        if (requireFreshSignedResponses && !fresh(nodesJson)) return null
        val verification = nodeListVerifier.verify(nodesJson)
        if (!verification.ok) return null
        // A list that verifies but does not decode also yields null.
        val response = runCatching {
            ApiJson.json.decodeFromJsonElement(NodesResponse.serializer(), nodesJson)
        }.getOrNull() ?: return null

        // Cached lists keep their stored fetch time, or 0 if it is missing. A network fetch is
        // stamped with the clock.
        val fetchedAt = if (fromCache) {
            store.get("nodes_fetched_at_epoch")?.toLongOrNull() ?: 0L
        } else {
            clock()
        }

        // Placeholders are dropped after verification, so the signature still covers the full
        // list.
        val filteredResponse = response.copy(
            nodes = response.nodes.filterNot { it.isPlaceholder },
        )

        if (persistOnSuccess) {
            // The raw element is stored unfiltered, so the stored copy still matches its signature
            // on later checks.
            store.put("nodes_json", nodesJson.toString())
            store.put("nodes_signature", verification.signature)
            store.put("nodes_canonical_payload", verification.canonicalPayload)
            store.put("nodes_issued_at", filteredResponse.issuedAt)
            store.put("nodes_fetched_at_epoch", fetchedAt.toString())
        }

        // The per-node transport index is taken from the verification result, not from the decoded
        // response.
        val index = TransportCatalog.trustedIndex(verification)
        return CachedNodes(filteredResponse, fetchedAt, fromCache, verified = true, canonicalPayload = verification.canonicalPayload, transportsByNode = index)
    }

    private fun verifyAndHydrateNodes(
        raw: String,
        fromCache: Boolean,
        persist: Boolean,
    ): CachedNodes? {
        // Unparseable text yields null, the same as a failed verification.
        val element = runCatching { ApiJson.json.parseToJsonElement(raw) }.getOrNull()
            ?: return null
        return verifyAndHydrateNodes(element, fromCache, persist)
    }

    private fun reconcileSelectedNode(nodes: NodesResponse?): String? {
        // The stored id wins over the snapshot's. The result is written back, so a missing node
        // clears the stored selection. For example, stored n2 with nodes n1 and n3 stores null.
        val preserved = store.get(SELECTED_NODE_ID_KEY)?.trim()?.takeIf { it.isNotEmpty() }
            ?: _snapshot.value.selectedNodeId?.trim()?.takeIf { it.isNotEmpty() }
        val reconciled = reconcileSelectedNodeId(preserved, nodes?.nodes.orEmpty())
        store.put(SELECTED_NODE_ID_KEY, reconciled)
        return reconciled
    }

    private fun clearNodeCache() {
        // Clears every key written by a successful persist of the node list.
        store.put(NODES_JSON_KEY, null)
        store.put(NODES_SIGNATURE_KEY, null)
        store.put(NODES_CANONICAL_KEY, null)
        store.put(NODES_ISSUED_AT_KEY, null)
        store.put(NODES_FETCHED_AT_KEY, null)
    }

    private fun loadCachedPolicy(): CachedRoutingPolicy? {
        // Like nodes, a cached policy is verified again on every load.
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
        // Freshness is checked before the signature, and parse failures return null.
        if (requireFreshSignedResponses && !fresh(element)) return null
        val result = policyVerifier.verify(element)
        if (!result.ok) return null
        val policy = runCatching { RoutingPolicyParser.parse(element) }.getOrNull() ?: return null
        if (persist) {
            // Refuse to overwrite a stored policy with an older version.
            val old = store.get(ROUTING_POLICY_JSON_KEY)?.let {
                runCatching { RoutingPolicyParser.parse(it).version }.getOrNull()
            }
            if (old != null && policy.version < old) return null
        }
        // Cache loads keep their stored fetch time, or 0 if it is missing.
        val fetchedAt = if (fromCache) {
            store.get(ROUTING_POLICY_FETCHED_AT_KEY)?.toLongOrNull() ?: 0L
        } else clock()
        if (persist) {
            // rawJson in the result lets buildTunnelPlan re-verify the policy later.
            store.put(ROUTING_POLICY_JSON_KEY, element.toString())
            store.put(ROUTING_POLICY_SIGNATURE_KEY, result.signature)
            store.put(ROUTING_POLICY_CANONICAL_KEY, result.canonicalPayload)
            store.put(ROUTING_POLICY_ISSUED_AT_KEY, policy.issuedAt)
            store.put(ROUTING_POLICY_FETCHED_AT_KEY, fetchedAt.toString())
        }
        return CachedRoutingPolicy(
            policy = policy,
            fetchedAtEpochMs = fetchedAt,
            fromCache = fromCache,
            verified = true,
            source = if (fromCache) PolicySource.CACHE else PolicySource.NETWORK,
            canonicalPayload = result.canonicalPayload,
            rawJson = element.toString(),
        )
    }

    private fun loadCachedMe(): MeResponse? {
        val raw = store.get(ME_JSON_KEY) ?: return null
        // A corrupt cache reads as null instead of failing the start.
        return runCatching { ApiJson.json.decodeFromString(MeResponse.serializer(), raw) }.getOrNull()
    }

    private fun fresh(element: JsonElement): Boolean =
        SignedFreshness.valid(element, Instant.ofEpochMilli(clock()))

    internal fun nodeCatalogAcceptsConnect(): Boolean {
        // Reads the stored raw list, not the snapshot, so clearing the cache makes this false.
        if (!requireFreshSignedResponses) return true
        val raw = store.get(NODES_JSON_KEY) ?: return false
        val element = runCatching { ApiJson.json.parseToJsonElement(raw) }.getOrNull() ?: return false
        return fresh(element) && nodeListVerifier.verifyRaw(raw).ok
    }

    private fun ensureProvisioned() {
        // Throws IllegalStateException with the same message init shows as its startup lastError.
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
    internal suspend fun releaseServerSession(sessionId: String) {
        withContext(NonCancellable) {
            // Puts back only what this method changed. See the finally block below.
            val previousSuppression = suppressTunnelWatch
            suppressTunnelWatch = true
            try {
                // The forwarder stops before the tunnel, and tunnel stop failures do not block the
                // server release.
                stopTransport()
                // A failed tunnel shutdown does not keep the server session from being released.
                runCatching { stopTunnel() }
                try {
                    disconnectServerSession(sessionId)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Throwable) {
                    // During establish phases the failure turns into Failed. A live or idle phase
                    // keeps its value and only gets the message.
                    val message = error.message?.takeIf { it.isNotBlank() } ?: "释放会话失败"
                    emit { snapshot ->
                        val connection = snapshot.connection
                        snapshot.copy(
                            connection = if (connection is ConnectionPhase.CheckingQuota ||
                                connection is ConnectionPhase.CreatingSession ||
                                connection is ConnectionPhase.StartingTunnel
                            ) ConnectionPhase.Failed(message) else connection,
                            lastError = message,
                        )
                    }
                    throw SessionReleaseException(message, error)
                }
                // Local tracking is cleared only after the server confirmed the release.
                forgetReleasedSession(sessionId)
            } finally {
                if (!previousSuppression) suppressTunnelWatch = false
            }
        }
    }

    internal suspend fun abandonUnstartedSession(
        sessionId: String,
        fromRecovery: Boolean,
        cause: Throwable,
    ) {
        // Releases first. If the release fails, a cancellation wins. Otherwise the release error
        // carries the original cause as suppressed.
        try {
            releaseServerSession(sessionId)
        } catch (releaseError: Throwable) {
            if (cause is CancellationException) throw cause
            if (releaseError is CancellationException) throw releaseError
            releaseError.addSuppressed(cause)
            throw releaseError
        }
        when {
            // A cancellation is recorded as a cancelled connect instead of as the raw exception.
            cause is CancellationException ->
                failEstablish(fromRecovery, IllegalStateException("连接已取消"))
            cause is ApiException && cause.isUnauthorized() -> Unit
            else -> failEstablish(fromRecovery, cause)
        }
    }

    // Not routed through wrap, so a 401 here does not clear the sign-in.
    internal suspend fun disconnectServerSession(sessionId: String) {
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

    // Order: the in-memory id, then the live phase's id, then the id stored with the intent.
    internal fun trackedSessionId(): String? =
        activeSessionId?.takeIf { it.isNotBlank() }
            ?: liveSessionId(_snapshot.value.connection)
            ?: store.get(INTENT_LAST_SESSION_ID_KEY)?.takeIf { it.isNotBlank() }

    internal fun forgetReleasedSession(sessionId: String) {
        // The tunnel parameters are forgotten only when this was the active session.
        if (activeSessionId == sessionId) {
            activeSessionId = null
            lastConnectParams = null
        }
        if (store.get(INTENT_LAST_SESSION_ID_KEY) == sessionId) {
            store.put(INTENT_LAST_SESSION_ID_KEY, null)
        }
    }

    internal fun keepSessionDisarmed() {
        // Reads the raw intent keys and rewrites the intent with wanted false, keeping the last
        // session id. It returns when no node id is stored.
        val nodeId = store.get(INTENT_NODE_ID_KEY)
            ?.takeIf { it.isNotBlank() }
            ?: return
        intentStore.save(
            SessionIntent(
                nodeId = nodeId,
                wanted = false,
                lastSessionId = store.get(INTENT_LAST_SESSION_ID_KEY),
            ),
        )
    }

    // Store keys. Several are also written with literal strings elsewhere in this class, so both
    // must stay the same.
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

    /** 鉴权失效：停止传输与隧道，清空会话并提示重新登录。 */
    private suspend fun clearSessionAfterAuthFailure() {
        // A second call while cleanup is running returns at once.
        if (!authFailureGuard.compareAndSet(false, true)) return
        try {
            val current = coroutineContext[Job]
            // Spares the caller's own job, so a recovery that hit the 401 is not cancelled from
            // inside itself.
            reconnectJob?.takeIf { it != current }?.cancel()
            recoveryInFlight.set(false)
            userStopping = true
            intentStore.clear()
            TokenPersistence.clear(store)
            heartbeatJob?.cancel()
            heartbeatJob = null
            tunOnlyWatchJob?.cancel()
            tunOnlyWatchJob = null
            // Stops are deliberate here, so the tunnel watch stays quiet.
            suppressTunnelWatch = true
            try {
                stopTransport()
                runCatching { stopTunnel() }
            } finally {
                suppressTunnelWatch = false
            }
            activeSessionId = null
            lastConnectParams = null
            byteReporter.reset()
            // 按构造参数位置重置快照，其余字段沿用当前值
            emit {
                // Positional copy that must follow the SessionSnapshot constructor order.
                // Reordering its properties would silently reset the wrong fields.
                it.copy(
                    it.component1(),
                    it.component2(),
                    false,
                    null,
                    it.component5(),
                    it.component6(),
                    ConnectionPhase.Disconnected,
                    tunnel.state.value,
                    "登录已失效，请重新登录",
                    it.component10(),
                    it.component11(),
                    it.component12(),
                    it.component13(),
                    it.component14(),
                    null,
                    0,
                    null,
                    false,
                    it.component19(),
                    it.component20(),
                    it.component21(),
                    it.component22(),
                    false,
                    it.component24(),
                    it.component25(),
                    it.component26(),
                    null,
                    null,
                    null,
                    null,
                )
            }
        } finally {
            userStopping = false
            // Both flags are released in finally, so a later auth failure can run cleanup again.
            authFailureGuard.set(false)
        }
    }

    internal fun emit(transform: (SessionSnapshot) -> SessionSnapshot) {
        // update retries the transform under contention, so transforms should be pure.
        _snapshot.update(transform)
    }

    /** 401 / 升级强更 / 网络错误 集中出口。 */
    internal suspend fun <T> wrap(block: suspend () -> T): T = runCatching { block() }.getOrElse { error ->
        when (error) {
            is SessionInvalidIOException -> {
                // Matched before the IOException branch. It clears the session and reports a 401.
                clearSessionAfterAuthFailure()
                throw ApiException(
                    HttpURLConnection.HTTP_UNAUTHORIZED,
                    error.errorCode,
                    error.message ?: "登录已失效，请重新登录",
                    null,
                )
            }
            is HttpException -> {
                // Only a 429 reads the rate-limit headers, which give the cooldown stored in the
                // exception.
                val retryAfter = if (error.code() == 429) {
                    val headers = error.response()?.headers()
                    RateLimit.cooldownMs(
                        headers?.get("Retry-After"),
                        headers?.get("RateLimit-Reset"),
                    )
                } else null
                val apiError = parseApiException(
                    error.code(),
                    error.response()?.errorBody()?.string(),
                    ApiJson.json,
                    retryAfter,
                )
                // Upgrade and unauthorized side effects run before the error is rethrown.
                if (apiError.isUpgradeRequired()) onUpgradeRequired()
                if (apiError.isUnauthorized()) clearSessionAfterAuthFailure()
                throw apiError
            }
            is ApiException -> {
                if (error.isUpgradeRequired()) onUpgradeRequired()
                if (error.isUnauthorized()) clearSessionAfterAuthFailure()
                throw error
            }
            is IOException -> throw ApiException(
                -1,
                "network",
                "无法连接服务器，请检查 BASE_URL 与网络",
                error.message,
            )
            else -> throw error
        }
    }

    // Carries the id of a session created before the failure, or null, so the rejection handler
    // knows whether to release it.
    private class HandoverException(val sessionId: String?, cause: Throwable) : Exception(cause.message, cause)

    /**
     * 切换的握手阶段结果：拿到 sessionId，或被拒（保留原因供回滚提示）。
     */
    private sealed class HandoverResult

    private class HandoverSuccess(val sessionId: String) : HandoverResult()

    // error is the underlying failure, unwrapped from HandoverException when it has a cause.
    private class HandoverRejected(val sessionId: String?, val error: Throwable) : HandoverResult()

    // Snapshot of the session being left. restoreHeld and the fallback handover copy these fields
    // back.
    private data class HeldSession(
        val nodeId: String,
        val nodeName: String,
        val node: Node?,
        val sessionId: String,
        val params: TunnelParams?,
        val transportKind: TransportKind,
        val forwarder: JsonObject?,
    )
}

internal const val CONNECT_WATCH_INTERVAL_MS: Long = 10_000
/**
 * Same text as the literals shown by refreshEntitlements.
 */
const val ENTITLEMENTS_UNAVAILABLE = "权益明细暂时无法加载，下拉可重试"
private const val UPDATE_REQUIRED = "当前版本已停止支持，请先更新"
/**
 * Forwarder error texts allowed into the snapshot. Matching is by exact equality.
 */
internal val FORWARDER_REASONS: Set<String> =
    setOf(
        "transport rejected",
        "hysteria config rejected",
        "hysteria bind failed",
        "hysteria handshake failed",
        "hysteria auth failed",
        "hysteria pin rejected",
        "hysteria udp unavailable",
        "hysteria cancelled",
        "reality forwarder rejected",
    )

/**
 * Must stay identical to the literals thrown in this file, because isTransportFailure and
 * safeTransportMessage compare exact strings.
 */
internal val TRANSPORT_FAILURE_MESSAGES: Set<String> =
    setOf(
        "传输握手超时",
        "传输阶段超时",
        "传输配置被拒绝",
        "传输监听地址无效",
        "服务端会话已结束",
        "心跳失败，连接已中止",
        "未能通过任何传输完成 WireGuard 握手",
        "节点缺少主机名，无法建立混淆传输",
        "未观察到 WireGuard 握手，尚未建立保护",
        "传输失败",
    )

const val SWITCHING_LABEL = "切换中…"
const val SWITCHING_FALLBACK_DETAIL = "切换失败，正在回到原节点…"

/**
 * Bound used by stopBounded for each stop call.
 */
private const val STOP_BUDGET_MS: Long = 2_000

fun ConnectResponse.toTunnelParams(
    nodeId: String,
    sessionId: String,
    node: Node? = null,
    clientPrivateKey: String? = null,
    clientPublicKey: String? = null,
): TunnelParams {
    val nested = wireguard
    // The peer block can sit at the top level or inside the nested wireguard object. The top level
    // wins.
    val peer = peer ?: nested?.peer
    // A node id in the response overrides the requested one.
    val resolvedNodeId = this.nodeIdField() ?: nodeId

    // Each tunnel field is resolved from the first non-blank candidate, top-level fields first.
    val params =
        TunnelParams(
            sessionId = sessionId,
            nodeId = resolvedNodeId,
            clientPrivateKey = clientPrivateKey,
            clientPublicKey = clientPublicKey,
            interfaceAddress =
                firstNonBlank(
                    interfaceAddress,
                    assignedAddress,
                    clientAddress,
                    clientIp,
                    allocatedIp,
                    allocatedAddress,
                    vpnIp,
                    nested?.interfaceAddress,
                    nested?.address,
                    nested?.clientAddress,
                    nested?.allocatedIp,
                    peer?.address,
                ),
            // Server public key; the signed node's advertised key is the last fallback.
            serverPublicKey =
                firstNonBlank(
                    serverPubkey,
                    serverPublicKey,
                    peerPublicKey,
                    wgPublicKey,
                    nodePublicKey,
                    nested?.serverPubkey,
                    nested?.serverPublicKey,
                    nested?.peerPublicKey,
                    nested?.wgPublicKey,
                    peer?.serverPubkey,
                    peer?.serverPublicKey,
                    peer?.peerPublicKey,
                    peer?.publicKey,
                    node?.advertisedPublicKey,
                ),
            endpoint = resolveEndpoint(this, node),
            allowedIps = allowedIps ?: nested?.allowedIps ?: peer?.allowedIps
                ?: parseFlexibleStringList(node?.allowedIpsRaw) ?: emptyList(),
            dns = dns ?: nested?.dns ?: emptyList(),
            mtu = mtu ?: nested?.mtu,
            persistentKeepalive = persistentKeepalive ?: nested?.persistentKeepalive ?: peer?.persistentKeepalive,
            assignedAddress =
                firstNonBlank(
                    assignedAddress,
                    clientAddress,
                    clientIp,
                    allocatedIp,
                    allocatedAddress,
                    vpnIp,
                ),
        )

    // When a signed Node entry exists, the resolved key/endpoint must match its signed
    // fields; otherwise refuse to build TunnelParams on the mismatch.
    if (node != null) {
        // Example: if the signed node advertises key K and the response resolves key K2, require
        // throws. A blank signed field skips its check.
        val signedKey = node.advertisedPublicKey
        // An empty response isolates the endpoint derived from the signed node's own fields.
        val signedEndpoint = resolveEndpoint(ConnectResponse(), node)
        require(signedKey.isNullOrBlank() || params.serverPublicKey == signedKey) {
            "connect 公钥与已签名节点不一致"
        }
        require(signedEndpoint.isNullOrBlank() || params.endpoint == signedEndpoint) {
            "connect endpoint 与已签名节点不一致"
        }
    }

    return params
}

/**
 * Explicit endpoints are tried first: top level, then nested, then peer, then node. Without one, a
 * host is paired with the first port found, or with TunnelParams.DEFAULT_PORT.
 */
fun resolveEndpoint(
    response: ConnectResponse,
    node: Node?,
): String? {
    val nested = response.wireguard
    val peer = response.peer ?: nested?.peer
    val endpoint =
        firstNonBlank(
            response.endpoint,
            response.wgEndpoint,
            response.agentEndpoint,
            response.peerEndpoint,
            nested?.endpoint,
            nested?.wgEndpoint,
            nested?.agentEndpoint,
            nested?.peerEndpoint,
            peer?.endpoint,
            node?.endpoint,
            node?.wgEndpoint,
        )
    // An explicit endpoint returns at once, and any port fields are ignored.
    if (!endpoint.isNullOrBlank()) return normalizeEndpoint(endpoint)

    val host =
        firstNonBlank(
            response.endpointHost,
            response.host,
            response.hostname,
            nested?.host,
            nested?.hostname,
            peer?.host,
            peer?.hostname,
            node?.host,
            node?.hostname,
        )
    if (!host.isNullOrBlank()) {
        val port =
            jsonElementToInt(response.endpointPort)
                ?: jsonElementToInt(response.port)
                ?: jsonElementToInt(response.listenPort)
                ?: jsonElementToInt(nested?.port)
                ?: jsonElementToInt(nested?.listenPort)
                ?: jsonElementToInt(peer?.port)
                ?: jsonElementToInt(peer?.listenPort)
                ?: jsonElementToInt(node?.port)
                ?: jsonElementToInt(node?.listenPort)
                ?: TunnelParams.DEFAULT_PORT
        // For example, a node with host h and no port fields anywhere gives h with the default
        // port, before normalisation.
        return normalizeEndpoint("$host:$port")
    }
    return null
}

/**
 * Returns the first value that is neither null nor blank, or null if every value is.
 */
fun firstNonBlank(vararg values: String?): String? =
    values.firstOrNull { !it.isNullOrBlank() }

private fun ConnectResponse.nodeIdField(): String? = nodeId

/** Resolve a persisted selection against the currently loaded nodes. An id that
 *  matches no loaded node reconciles to null. */
fun reconcileSelectedNodeId(persistedId: String?, nodes: List<Node>): String? {
    val id = persistedId?.trim()?.ifEmpty { null } ?: return null
    return if (nodes.any { it.stableId == id }) id else null
}
