package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.api.EdgeAdmission
import com.cyvara.vpn.core.api.HttpEdgeAdmission
import com.cyvara.vpn.core.api.VpnApi
import com.cyvara.vpn.core.crypto.DiscoveryConfig
import com.cyvara.vpn.core.crypto.HmacSha256NodeListVerifier
import com.cyvara.vpn.core.crypto.NodeListVerifier
import com.cyvara.vpn.core.crypto.ProductionTrust
import com.cyvara.vpn.core.mode.ProductMode
import com.cyvara.vpn.core.policy.BundledRoutingPolicy
import com.cyvara.vpn.core.policy.HmacSha256PolicyVerifier
import com.cyvara.vpn.core.policy.RoutingPolicyVerifier
import com.cyvara.vpn.core.store.KeyValueStore
import com.cyvara.vpn.core.transport.ExclusiveNativeCalls
import com.cyvara.vpn.core.transport.TransportKind
import com.cyvara.vpn.core.transport.TransportMemory
import com.cyvara.vpn.core.transport.TransportMode
import com.cyvara.vpn.core.transport.TransportRuntime
import com.cyvara.vpn.core.tunnel.IncrementalByteReporter
import com.cyvara.vpn.core.tunnel.TunnelEngine
import com.cyvara.vpn.core.tunnel.TunnelParams
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonObject

/**
 * Holds session state. Construction builds the API client and the first snapshot from stored
 * values, then starts recovery on scope.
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
    private val controlPlanePackage: () -> String? = ::resolveControlPlanePackage,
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
    private var activeForwarder: JsonObject? = null
    internal var activeSessionId: String? = null
    private var connectWatchJob: Job? = null
    internal var heartbeatJob: Job? = null
    internal var lastConnectParams: TunnelParams? = null
    internal var lastHandshakeAtMs: Long = 0L
    private var nodesBlockedUntilMs: Long = 0L
    private var reconnectJob: Job? = null
    private var recoverFullTransportOrder: Boolean = false
    @Volatile internal var suppressTunnelWatch: Boolean = false
    internal var transportBlips: Int = 0
    internal var transportRestarted: Boolean = false
    internal var tunOnlyWatchJob: Job? = null
    @Volatile internal var userStopping: Boolean = false

    internal val mutex = Mutex()
    private val nodesRefresh = Mutex()
    private val tunnelTurn = ExclusiveNativeCalls()
    internal val byteReporter = IncrementalByteReporter()
    private val transportMemory = TransportMemory(store)
    private var activeTransportKind: TransportKind = TransportKind.WIREGUARD
    internal val intentStore = SessionIntentStore(store)

    // Without an explicit verifier: discovery signatures when configured, else shared HMAC if allowed, else reject everything.
    private val nodeListVerifier: NodeListVerifier = nodeListVerifier ?: when {
        discovery?.enabled == true -> NodeListVerifier(::verifyNodesViaDiscovery)
        allowLegacyHmac -> HmacSha256NodeListVerifier(hmacSecretProvider)
        else -> NodeListVerifier { _, _ -> false }
    }
    // Chosen by the same rule as the node-list verifier. The policy secret provider falls back to
    // the node-list secret when none is stored.
    private val policyVerifier: RoutingPolicyVerifier = policyVerifier ?: when {
        discovery?.enabled == true -> RoutingPolicyVerifier(::verifyPolicyViaDiscovery)
        allowLegacyHmac -> HmacSha256PolicyVerifier(policyHmacSecretProvider)
        else -> RoutingPolicyVerifier { _, _ -> false }
    }

    internal val recoveryInFlight = AtomicBoolean(false)
    internal val credentialBlocked = AtomicBoolean(false)
    private val recoveryLock = Any()
    private val authFailureGuard = AtomicBoolean(false)
    internal val connectAbort = AtomicReference<String?>(null)
    @Volatile private var bringUpInProgress: Boolean = false
    private val switchJob = AtomicReference<Job?>(null)

    internal var api: VpnApi
    internal val _snapshot: MutableStateFlow<SessionSnapshot>

    init {
        val normalizedBase = ProductionTrust.startupBaseUrl(
            configured = store.get("base_url"),
            defaultBaseUrl = defaultBaseUrl,
            allowCleartext = allowCleartext,
        )
        // The normalized URL is written back so later reads of base_url match the one the API
        // client was built with.
        store.put("base_url", normalizedBase)
        // The default is written only when nothing usable is stored, so a stored billing URL
        // survives restarts.
        if (store.get("billing_web_url").isNullOrBlank()) store.put("billing_web_url", defaultBillingUrl)

        // The client uses the normalized URL, not the raw stored value.
        api = apiFactory(normalizedBase)

        val cachedMode = ProductMode.fromStorage(store.get("product_mode"))
        // With no cached policy, the bundled one is used, so the snapshot always has a policy.
        val cachedPolicy = loadCachedPolicy() ?: BundledRoutingPolicy.cached()
        val discoveryMissing = ProductionTrust.blocksConnection(
            discoveryEnabled = discovery?.enabled == true,
            legacyHmacEnabled = allowLegacyHmac,
        )
        // When blocksConnection holds, this message is the snapshot's starting error, so it is
        // shown before any connect attempt. The phase still starts Disconnected.
        val policyBlocked = if (discoveryMissing) {
            "未配置签名服务目录，已拒绝连接。正式版必须在应用内预置公钥引导，不能回退到共享 HMAC，也不能使用模拟器地址。"
        } else {
            null
        }
        val keychainBilling = store.get("billing_web_url") ?: defaultBillingUrl
        // Signed in means a non-blank access token is stored. The token is not checked here.
        val tokenPresent = !store.get("access_token").isNullOrBlank()
        val keychainMe = loadCachedMe()
        val keychainNodes = loadCachedNodes()
        val keychainSelected = store.get("selected_node_id")
        // These are read from the engine rather than the store, so the snapshot reflects a tunnel
        // that may already be running.
        val nativeTunnelState = tunnel.state.value
        val nativeDataPlane = tunnel.dataPlaneMode
        val nativeNotes = tunnel.lastStartNotes
        val snapshotSecret = hmacSecretProvider()
        // A missing intent record counts as not wanted.
        val keychainIntent = intentStore.load()?.wanted == true
        // The caption is built with an empty list at startup.
        val snapshotCaption = captionFor(cachedMode, cachedPolicy.policy, emptyList())
        val nativeHandshakeConfirmed = tunnel.handshakeConfirmed
        val initialTransportMode = TransportMode.fromStorage(store.get("transport_mode"))

        // The snapshot must be assigned before the launches below. Those coroutines may run on
        // another thread at once and read _snapshot.
        _snapshot = MutableStateFlow(
            SessionSnapshot(
                baseUrl = normalizedBase,
                billingWebUrl = keychainBilling,
                isSignedIn = tokenPresent,
                me = keychainMe,
                nodes = keychainNodes,
                selectedNodeId = keychainSelected,
                phase = ConnectionPhase.Disconnected,
                tunnelState = nativeTunnelState,
                error = policyBlocked,
                dataPlaneMode = nativeDataPlane,
                lastStartNotes = nativeNotes,
                hmacSecret = snapshotSecret,
                connectIntended = keychainIntent,
                productMode = cachedMode,
                routingPolicy = cachedPolicy,
                routingCaption = snapshotCaption,
                tunnelHandshakeConfirmed = nativeHandshakeConfirmed,
                discoveryEnabled = discovery?.enabled == true,
                transportMode = initialTransportMode,
                legacyHmacEnabled = allowLegacyHmac,
            )
        )
        // Recovery and intent resume are separate launches on the same scope. Nothing here orders
        // them against each other.
        scope.launch { runAppStartRecovery() }
        // Resume a persisted connect intent for a signed-in user.
        if (autoResumeOnStart && intentStore.load() != null && isSignedIn()) {
            scope.launch { resumeFromIntent() }
        }
    }
}
