package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.model.ConnectResponse
import com.cyvara.vpn.core.model.Node
import com.cyvara.vpn.core.store.KeyValueStore
import com.cyvara.vpn.core.transport.ForwarderConfig
import com.cyvara.vpn.core.transport.TransportAttemptFailure
import com.cyvara.vpn.core.transport.TransportKind
import com.cyvara.vpn.core.transport.TransportMemory
import com.cyvara.vpn.core.transport.TransportMemoryPolicy
import com.cyvara.vpn.core.transport.TransportMode
import com.cyvara.vpn.core.transport.TransportPlan
import com.cyvara.vpn.core.transport.safeForwarderMessage
import com.cyvara.vpn.core.tunnel.TunnelParams
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException

class SessionRepository(
    private val api: Api,
    private val deviceId: DeviceIdProvider,
    private val store: KeyValueStore,
    private val config: LocalConfig,
    private val keyEpoch: () -> String,
    private val networkLabel: () -> String = { NetworkProbe.classification() },
    private val networkId: () -> String? = { null },
    private val tunnel: TunnelController,
    private val nativeTunnel: NativeTunnelControl,
    private val autoRecovery: AutoRecoveryControl,
    private val nodeCache: NodeCache,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val _snapshot = MutableStateFlow(emptySnapshot())

    val snapshot: StateFlow<SessionSnapshot> = _snapshot

    private var activeForwarder: JsonObject? = null

    private var lastConnectedNode: Node? = null

    private var activeRelay: String? = null

    private var recoverFullTransportOrder = false

    private var activeTransportKind: TransportKind? = null

    private val transportMemory: TransportMemory = TransportMemory(store, config.serverUrl)

    @Volatile private var connectEpoch = 0L

    private var transportRestarted = false

    private var transportBlips = 0

    private var lastHandshakeAtMs = -1L

    private val stageLog: (String) -> Unit = {}

    private val clockKnownWrong: () -> Boolean = { false }

    // Starts the tunnel over the node's transports in planned order, retrying each one,
    // and remembers per network which transport completed the handshake.
    suspend fun startWithTransports(node: Node, response: ConnectResponse, publicKey: String, params: TunnelParams): TunnelParams {
        transportRestarted = false
        transportBlips = 0
        val nodeList = _snapshot.value.nodes?.takeIf { it.verified }
        val transports = nodeList?.transportsByNode?.get(node.stableId) ?: emptyList()
        val mode = TransportMode.fromStorage(store.get("transport_mode"))
        // Read once, so the whole run uses one order even though success clears the flag.
        val recover = recoverFullTransportOrder
        if (transports.isEmpty()) {
            return startPlainWireGuard(node, response, publicKey, params, true)
        }
        if (!recover && mode == TransportMode.WIREGUARD) {
            val got = startPlainWireGuard(node, response, publicKey, params, false)
            return got
        }
        // Without transport secrets, only plain WireGuard can be tried.
        val secrets = fetchTransportSecrets(params.sessionId)
            ?: return startPlainWireGuard(node, response, publicKey, params, false)
        val connectStartedAtMs = clock()
        val failures = mutableListOf<TransportAttemptFailure>()
        // Prefers host over hostname and treats blank values as missing.
        val host = node.host?.trim()?.takeIf { it.isNotEmpty() }
            ?: node.hostname?.trim()?.takeIf { it.isNotEmpty() }
            ?: error("节点缺少主机名，无法建立混淆传输")
        // A blank label is stored under "unknown" so recall and apply use the same key.
        val network = networkLabel().trim().ifBlank { "unknown" }
        val memory = transportMemory.recall(network)
        // A recovery run uses AUTO order and ignores what was remembered for this network.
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
        watchSessionWhileConnecting(params.sessionId)
        checkConnectAbort()
        var failure: Throwable? = null
        for (kind in order) {
            var attempts = TransportPlan.handshakeAttempts(kind)
            var attempt = 0
            while (attempt < attempts) {
                attempt++
                checkConnectAbort()
                val fresh = TransportPlan.freshSession(clock() - connectStartedAtMs, secrets.ready)
                val handshakeBudget = TransportPlan.handshakeBudgetMs(kind)
                // One budget covers starting the forwarder, starting the tunnel and waiting for
                // the handshake, so each later step gets only what the earlier ones left.
                val attemptStartedAt = clock()
                val stage = transportStageName(kind)

                // Time left of this attempt's handshake budget.
                fun remaining(): Long = handshakeBudget - (clock() - attemptStartedAt)

                try {
                    val started = if (kind == TransportKind.WIREGUARD) {
                        stageLog("$stage 第 $attempt 次：启动隧道")
                        // Stops any forwarder left from an earlier kind so plain WireGuard does
                        // not run alongside it.
                        stopBounded { nativeTunnel.stopForwarder() }
                        activeForwarder = null
                        withinBudget(remaining()) { tunnel.start(params) }
                        params
                    } else {
                        stageLog("$stage 第 $attempt 次：启动转发器")
                        val transport = transports.first { it.kind == kind }
                        val forwarder = ForwarderConfig.forwarder(host, transport, secrets)
                        if (ForwarderConfig.containsInsecure(forwarder)) error("传输配置被拒绝")
                        val listen = withinBudget(remaining()) { nativeTunnel.startForwarder(forwarder) }.trim()
                        val port = listen.substringAfterLast(':', "").toIntOrNull()
                        if (!listen.startsWith("127.0.0.1:") || port == null || port !in 1..65535) {
                            error("传输监听地址无效")
                        }
                        // Recorded only after the listen address passes validation.
                        activeForwarder = forwarder
                        // The tunnel dials the local forwarder instead of the node, using the MTU
                        // from the transport secrets.
                        val tunnelParams = params.copy(endpoint = listen, mtu = secrets.inner.mtu)
                        stageLog("$stage 第 $attempt 次：启动隧道")
                        withinBudget(remaining()) { tunnel.start(tunnelParams) }
                        tunnelParams
                    }
                    stageLog("$stage 第 $attempt 次：隧道已启动")
                    if (awaitHandshake(remaining())) {
                        // The decision weighs the failed attempts of this run and the network's
                        // recorded misses.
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
                    failure = IllegalStateException("传输握手超时")
                } catch (e: Throwable) {
                    // Cancellation is rethrown so it is not logged and counted as a transport
                    // failure.
                    if (e is CancellationException) throw e
                    // A requested abort takes precedence over recording this failure and trying
                    // again.
                    checkConnectAbort()
                    if (e is TransportStageTimeout) {
                        stageLog("$stage 第 $attempt 次：阶段超时")
                    } else {
                        stageLog("$stage 第 $attempt 次：转发器失败（${safeForwarderMessage(e)}）")
                    }
                    failure = scrubTransportFailure(e)
                }
                failures.add(TransportAttemptFailure(kind, fresh))
                // Only on the last planned attempt can the loop bound grow by one, and only when
                // the policy allows a retry for a just-created session. The policy is asked again
                // after each added attempt.
                if (attempt == attempts &&
                    TransportPlan.retryOnFreshSession(kind, attempt, clock() - connectStartedAtMs, secrets.ready)
                ) {
                    attempts++
                    stageLog("$stage：会话刚建立，节点可能尚未就绪，重试一次")
                } else {
                    stageLog("改用下一传输")
                }
                // Every failed attempt tears down both tunnel and forwarder before the next
                // attempt or transport.
                stopBounded { tunnel.stop() }
                stopBounded { nativeTunnel.stopForwarder() }
                activeForwarder = null
            }
        }
        // When every transport fails, the remembered choice for this network is dropped.
        transportMemory.clear(network)
        activeTransportKind = TransportKind.WIREGUARD
        stageLog("传输失败")
        throw failure ?: IllegalStateException("未能通过任何传输完成 WireGuard 握手")
    }

}
