package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.api.ApiException
import com.cyvara.vpn.core.api.EdgeAdmission
import com.cyvara.vpn.core.model.ConnectResponse
import com.cyvara.vpn.core.model.Node
import com.cyvara.vpn.core.transport.ExclusiveNativeCalls
import com.cyvara.vpn.core.transport.StallAction
import com.cyvara.vpn.core.transport.TransportKind
import com.cyvara.vpn.core.transport.TransportRuntime
import com.cyvara.vpn.core.transport.TransportStall
import com.cyvara.vpn.core.tunnel.DataPlaneMode
import com.cyvara.vpn.core.tunnel.TunnelEngine
import com.cyvara.vpn.core.tunnel.TunnelParams
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class SessionRepository(
    internal val tunnel: TunnelEngine,
    internal val scope: CoroutineScope,
    private val edgeAdmission: EdgeAdmission,
    internal val transportRuntime: TransportRuntime,
    private val watchSessionDuringConnect: Boolean,
    private val tunnelTurn: ExclusiveNativeCalls,
    internal val intentStore: SessionIntentStore,
    internal val clock: () -> Long = { System.currentTimeMillis() },
) {
    /** 服务端下发的转发参数。 */
    private var activeForwarder: JsonObject? = null
    private var connectWatchJob: Job? = null
    internal var lastHandshakeAtMs: Long = 0L
    internal var transportBlips: Int = 0
    internal var transportRestarted: Boolean = false
    private var activeTransportKind: TransportKind? = null
    internal val connectAbort = AtomicReference<String?>(null)
    internal val _snapshot = MutableStateFlow(SessionSnapshot())

    /** 切换底层隧道。WireGuard 需等到握手。 */
    internal suspend fun switchPlain(node: Node, response: ConnectResponse, publicKey: String, params: TunnelParams, admit: Boolean): TunnelParams {
        if (admit) edgeAdmission.admit(node, response, publicKey)
        // Any running tunnel is stopped first, and the forwarder is cleared because this path has
        // none, so blip tolerance and in-place restart both refuse afterwards.
        stopBounded { tunnel.stop() }
        activeForwarder = null
        val sessionId = params.sessionId
        watchSessionWhileConnecting(sessionId)
        // The watch starts before the tunnel, so an abort from its first synchronous probe stops
        // the switch here, before a new tunnel is started.
        checkConnectAbort()
        switchTunnel(params)
        if (tunnel.dataPlaneMode == DataPlaneMode.WIREGUARD) {
            // Only WireGuard waits, for up to 12 s. Without a handshake the switch fails rather
            // than reporting an unprotected tunnel as connected.
            val handshaken = awaitHandshake(12_000L)
            if (!handshaken) {
                throw IllegalStateException("未观察到 WireGuard 握手，尚未建立保护")
            }
        }
        activeTransportKind = TransportKind.WIREGUARD
        // The timestamp moves only on a confirmed handshake. Otherwise it stays at its previous
        // value, which tolerateTransportBlip measures from.
        if (tunnel.handshakeConfirmed) lastHandshakeAtMs = clock()
        return params
    }

    /** 在隧道互斥回合内停止隧道。 */
    internal suspend fun stopTunnel() { tunnelTurn.run { tunnel.stop() } }

    private fun phaseWhileConnecting(fromRecovery: Boolean, next: ConnectionPhase): ConnectionPhase {
        if (!fromRecovery) return next
        val current = _snapshot.value.connection
        // During recovery an existing Reconnecting phase is kept, so the phase does not fall back
        // to a plain connecting state.
        return if (current is ConnectionPhase.Reconnecting) current else next
    }

    private fun transportStageName(kind: TransportKind): String = when (kind) {
        TransportKind.REALITY -> "传输 REALITY"
        TransportKind.HYSTERIA2 -> "传输 Hysteria2"
        TransportKind.WIREGUARD -> "传输 WireGuard"
    }

    private fun scrubTransportFailure(error: Throwable): IllegalStateException {
        return IllegalStateException(safeTransportMessage(error))
    }

    // 阶段超时或已知的传输失败原因才算传输失败。
    private fun isTransportFailure(error: Throwable): Boolean {
        if (error is TransportStageTimeout) return true
        val message = error.message ?: return false
        // Only messages in the two known lists count, so other errors that reach here are not
        // treated as transport failures.
        return message in TRANSPORT_FAILURE_MESSAGES || message in FORWARDER_REASONS
    }

    private fun safeTransportMessage(error: Throwable): String {
        val message = error.message ?: return "传输阶段超时"
        val safe = message in TRANSPORT_FAILURE_MESSAGES || message in FORWARDER_REASONS
        // Messages outside the known lists are replaced with a fixed text, so arbitrary error text
        // never reaches the returned exception.
        return if (safe) message else "传输阶段超时"
    }

    // 连接中仍探测会话状态，会话结束或心跳致命失败时中止连接。
    internal suspend fun watchSessionWhileConnecting(sessionId: String) {
        if (!watchSessionDuringConnect || sessionId.isBlank()) return
        // The previous watcher and any earlier abort reason are cleared, so a stale abort cannot
        // stop this session.
        stopConnectWatch()
        connectAbort.set(null)
        // 先同步探测一次，未中止时才启动后台观察。
        if (probeConnectingSession(sessionId)) return
        connectWatchJob = scope.launch { watchConnectingSession(sessionId) }
    }

    // 探测一次会话心跳，返回 true 表示连接已中止。
    internal suspend fun probeConnectingSession(sessionId: String): Boolean {
        return try {
            val hb = wrap { api.heartbeat(sessionId) }
            if (hb.stopHeartbeat) {
                markConnectAborted("服务端会话已结束")
                true
            } else {
                false
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the catch-all below would swallow it.
            throw e
        } catch (apiError: ApiException) {
            if (apiError.isDeviceCredentialRequired()) {
                blockMissingDeviceCredential()
                markConnectAborted(apiError.message ?: "设备绑定凭证无效或缺失，无法连接")
                true
            } else if (apiError.isUnauthorized()) {
                // Unauthorized goes to the caller instead of becoming a connect abort.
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
        // Only a server-ended session clears the stored intent; other aborts keep it.
        if (message == "服务端会话已结束") intentStore.clear()
        emit {
            it.copy(
                connection = ConnectionPhase.Failed(message),
                noticeMessage = message,
                wireGuardQuick = false,
            )
        }
    }

    // 已标记中止时抛出，切换不再继续启动隧道。
    private fun checkConnectAbort() {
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
        if (activeTransportKind == TransportKind.WIREGUARD || activeForwarder == null) return false
        // A backwards clock gives 0 here instead of a negative elapsed time.
        val sinceLease = (clock() - lastHandshakeAtMs).coerceAtLeast(0L)
        // The count passed in includes this drop, but it is stored only when the drop is
        // tolerated.
        if (TransportStall.onDrop(sinceLease, transportBlips + 1) != StallAction.TOLERATE) return false
        transportBlips++
        return true
    }

    /** 就地重启一次本机转发，每次连接只重启一次；重启成功返回 true。 */
    internal suspend fun recoverStalledTransport(): Boolean {
        val fwd = activeForwarder ?: return false
        if (activeTransportKind == TransportKind.WIREGUARD || transportRestarted) return false
        // The flag is set before the restart, so a failed restart also uses up the single attempt.
        transportRestarted = true
        val restarted = runCatching { transportRuntime.restart(fwd) }
        if (restarted.isFailure) return false
        emit { it.copy(noticeMessage = "传输已重启，正在等待握手") }
        return true
    }

}
