package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.model.ConnectResponse
import com.cyvara.vpn.core.model.Node
import com.cyvara.vpn.core.store.KeyValueStore
import com.cyvara.vpn.core.transport.ForwarderConfig
import com.cyvara.vpn.core.transport.TransportKind
import com.cyvara.vpn.core.transport.TransportMemory
import com.cyvara.vpn.core.transport.TransportMode
import com.cyvara.vpn.core.transport.TransportPlan
import com.cyvara.vpn.core.transport.TransportRuntime
import com.cyvara.vpn.core.tunnel.TunnelParams
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject

class SessionRepository(
    internal val store: KeyValueStore,
    internal val clock: () -> Long,
    private val networkLabel: () -> String,
    private val clockKnownWrong: () -> Boolean,
    internal val transportRuntime: TransportRuntime,
    private val stageLog: (String) -> Unit,
    private val transportMemory: TransportMemory,
) {
    internal val _snapshot = MutableStateFlow(SessionSnapshot())
    private var activeForwarder: JsonObject? = null

    internal var lastHandshakeAtMs: Long = 0

    private var activeTransportKind: TransportKind? = null

    internal var transportRestarted = false

    internal var transportBlips = 0

    /** 切换数据面：按传输计划依次尝试，保留首个握手成功的传输 */
    internal suspend fun switchDataPlane(
        node: Node,
        response1: ConnectResponse,
        publicKey: String,
        params: TunnelParams,
    ): TunnelParams {
        transportRestarted = false; transportBlips = 0
        val verifiedCapabilities = _snapshot.value.nodes
            ?.takeIf { it.verified }?.transportsByNode?.get(node.stableId).orEmpty()
        val policy = TransportMode.fromStorage(store.get("transport_mode"))
        if (verifiedCapabilities.isEmpty()) {
            return switchPlain(node, response1, publicKey, params, true)
        }
        if (policy == TransportMode.WIREGUARD) {
            return switchPlain(node, response1, publicKey, params, false)
        }

        val secrets = fetchTransportSecrets(params.sessionId)
            ?: return switchPlain(node, response1, publicKey, params, false)
        // A blank host falls back to the hostname. If both are missing, this throws before the
        // loop, so no transport is tried.
        val serverName = node.host?.trim()?.takeIf(String::isNotEmpty)
            ?: node.hostname?.trim()?.takeIf(String::isNotEmpty)
            ?: error("节点缺少主机名，无法建立混淆传输")
        // A blank label is stored as "unknown", so memory is recalled under one stable key.
        val network = networkLabel().trim().ifBlank { "unknown" }
        val memory = transportMemory.recall(network)
        val plan = TransportPlan.order(
            verifiedCapabilities,
            policy,
            memory?.first,
            memory?.second,
            clock(),
            clockKnownWrong(),
        )
        stageLog("切换传输 " + plan.joinToString(",") { it.name })
        var lastError: Throwable? = null
        for (kind in plan) {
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
                    check(localEndpoint.startsWith("127.0.0.1:") && port in 1..65535) { "传输监听地址无效" }
                    activeForwarder = config
                    params.copy(endpoint = localEndpoint, mtu = secrets.inner.mtu).also {
                        switchTunnel(it)
                    }
                }
                // A false handshake result is thrown and caught below, so the next kind in the
                // plan is tried. Only on success are the kind and handshake time recorded and the
                // restart and blip counters cleared.
                return awaitHandshake(12_000).let { if (!it) throw IllegalStateException("传输握手超时") }
                    .let {
                        activeTransportKind = kind
                        lastHandshakeAtMs = clock()
                        transportRestarted = false
                        transportBlips = 0
                        switched
                    }
            } catch (error: Throwable) {
                // Cancellation is rethrown so a cancelled switch stops here instead of being
                // recorded as a failure and moving on to the next transport.
                if (error is CancellationException) throw error
                lastError = error
                // Every failed attempt stops the runtime and clears the forwarder, so the next
                // kind never starts beside a leftover listener.
                stopBounded { runCatching { transportRuntime.stop() } }
                activeForwarder = null
            }
        }
        // An empty plan leaves lastError null, so the generic failure is thrown instead.
        throw lastError ?: IllegalStateException("未能通过任何传输完成 WireGuard 握手")
    }
}
