/*
 * Drives a VPN tunnel through the wireguard-android GoBackend. Depending on the plan from
 * WgQuickConfig.plan, it brings up either a full WireGuard tunnel or a TUN-only interface through
 * WgVpnService and TunOnlyRuntime. start, switchTo and stop run one at a time under a coroutine
 * mutex, and every backend call is serialized by nativeLock. Statistics readers only tryLock, so
 * they give up instead of waiting on a lifecycle call. Handshake status is kept in
 * handshakeConfirmed and cachedHandshakeMillis. A generation counter, bumped on every start,
 * switch and stop, drops stale asynchronous reads.
 */
package com.cyvara.vpn.vpn

import android.app.Application
import android.util.Log
import com.cyvara.vpn.core.tunnel.ClientKeyPair
import com.cyvara.vpn.core.tunnel.DataPlaneMode
import com.cyvara.vpn.core.tunnel.HandshakeProbe
import com.cyvara.vpn.core.tunnel.TrafficSnapshot
import com.cyvara.vpn.core.tunnel.TunnelEngine
import com.cyvara.vpn.core.tunnel.TunnelParams
import com.cyvara.vpn.core.tunnel.TunnelState
import com.cyvara.vpn.core.tunnel.WgQuickConfig
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.io.BufferedReader
import java.io.StringReader
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 用户态 WireGuard（wireguard-android GoBackend）+ TUN。
 */
class WireGuardTunnelEngine(private val app: Application) : TunnelEngine {

    /**
     * Held for the whole of start, switchTo and stop so lifecycle changes never interleave;
     * handshake sampling and traffic snapshots do not take it.
     */
    private val mutex = Mutex()
    /** 串行化 go-wireguard 原生调用。 */
    private val nativeLock = ReentrantLock()

    /**
     * Lazy, so the GoBackend is created on first backend use rather than at construction.
     */
    private val backend: GoBackend by lazy { GoBackend(app) }
    /**
     * Only a DOWN report while the state is Up turns into Idle; DOWN during Starting, Stopping or
     * Failed is ignored, so those flows keep control of the state.
     */
    private val wgTunnel = CyvaRaTunnel { st ->
        if (st == Tunnel.State.DOWN && _state.value == TunnelState.Up) {
            _state.value = TunnelState.Idle
        }
    }

    private val _state = MutableStateFlow(TunnelState.Idle)
    override val state: StateFlow<TunnelState> = _state.asStateFlow()

    /**
     * Holds the message of the last failed start or switch; cleared at the beginning of start and
     * after a successful switch.
     */
    private val _lastError = MutableStateFlow<String?>(null)
    override val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /**
     * Read from other threads by trafficSnapshot and pollHandshake; put back to WIREGUARD on stop
     * and on a failed start.
     */
    @Volatile
    override var dataPlaneMode: DataPlaneMode = DataPlaneMode.WIREGUARD
        private set

    @Volatile
    override var lastStartNotes: String = "尚未启动隧道"
        private set

    /**
     * Once set by pollHandshake it stays true until the next start, switch or stop resets it.
     */
    @Volatile
    override var handshakeConfirmed: Boolean = false
        private set

    /**
     * Last positive handshake time in epoch millis; 0 means none has been seen since the last
     * reset.
     */
    @Volatile
    private var cachedHandshakeMillis: Long = 0L

    /**
     * Peer key used to choose which peer's handshake to read; when null, readHandshakeMillis takes
     * the latest handshake across all peers.
     */
    @Volatile
    private var serverPublicKey: String? = null

    /** stop/start/switchTo 时递增，用于丢弃在途统计任务的旧结果。 */
    private val handshakeGeneration = AtomicInteger(0)

    override fun handshakeFresh(): Boolean {
        if (!handshakeConfirmed || _state.value != TunnelState.Up) return false
        // A null sample means no read and no cached value; at this point handshakeConfirmed is
        // true, so the method then returns true.
        val h = sampleHandshakeMillis(waitMs = 200L) ?: return handshakeConfirmed
        return HandshakeProbe.fresh(h, System.currentTimeMillis())
    }

    override suspend fun pollHandshake(sampleWaitMs: Long): Boolean {
        if (handshakeConfirmed) return true
        // Only a WireGuard data plane that is Up can confirm a handshake, so TUN_ONLY never
        // confirms.
        if (_state.value != TunnelState.Up || dataPlaneMode != DataPlaneMode.WIREGUARD) return false
        val h = sampleHandshakeMillis(sampleWaitMs) ?: return false
        // A handshake counts only if HandshakeProbe sees it as observed and also as fresh relative
        // to now; this latches handshakeConfirmed.
        if (HandshakeProbe.observed(h) && HandshakeProbe.fresh(h, System.currentTimeMillis())) {
            handshakeConfirmed = true
            return true
        }
        return false
    }

    override fun createClientKeyPair(): ClientKeyPair {
        // Generates a fresh key pair, and both halves come back base64-encoded.
        val pair = KeyPair()
        return ClientKeyPair(
            publicKey = pair.publicKey.toBase64(),
            privateKey = pair.privateKey.toBase64(),
        )
    }

    override suspend fun start(params: TunnelParams) = mutex.withLock {
        withContext(Dispatchers.IO) {
            _lastError.value = null
            handshakeConfirmed = false
            cachedHandshakeMillis = 0L
            // Bumping the generation stops sampling tasks still running from the previous session
            // from writing into the cache.
            handshakeGeneration.incrementAndGet()
            _state.value = TunnelState.Starting
            // With no exclusions given, this app's own package is excluded from the tunnel.
            val withExclusions = if (params.excludedApplications.isEmpty()) {
                params.copy(excludedApplications = listOf(app.packageName))
            } else {
                params
            }
            val plan = WgQuickConfig.plan(withExclusions)
            // The plan summary and the routing notes are joined with "。", and empty notes drop
            // out. For example, summary "A" with notes ["x","y"] gives "A。x。y".
            lastStartNotes = listOfNotNull(plan.summary, params.routingNotes.takeIf { it.isNotEmpty() }?.joinToString("。"))
                .joinToString("。")
            dataPlaneMode = plan.mode
            Log.i(TAG, lastStartNotes)
            try {
                when (plan.mode) {
                    DataPlaneMode.WIREGUARD -> {
                        startWireGuard(plan.wgQuick!!)
                        // The peer key is recorded only after the backend has accepted the UP
                        // request.
                        serverPublicKey = withExclusions.serverPublicKey
                        handshakeConfirmed = false
                        _state.value = TunnelState.Up
                    }
                    DataPlaneMode.TUN_ONLY -> {
                        // The plan lacks peer fields: only the TUN comes up (WgVpnService) and the
                        // session shows the connection as Limited under its TunOnlyPolicy.
                        startTunOnly(withExclusions)
                        _state.value = TunnelState.Up
                    }
                    // A NO_OP plan throws here and lands in the catch block, so the state ends as
                    // Failed.
                    DataPlaneMode.NO_OP -> error("WireGuardTunnelEngine 不会走 NoOp")
                }
            } catch (e: Throwable) {
                // On any failure the backend tunnel is brought down (its errors are ignored), the
                // VPN service is stopped, the default mode is restored, and the exception is
                // rethrown to the caller.
                handshakeConfirmed = false
                _lastError.value = e.message
                _state.value = TunnelState.Failed
                runCatching {
                    withNativeLock { backend.setState(wgTunnel, Tunnel.State.DOWN, null) }
                }
                WgVpnService.stop(app)
                dataPlaneMode = DataPlaneMode.WIREGUARD
                throw e
            }
        }
    }

    /**
     * 在 **UP 状态** 原地切换到另一条 wg-quick 配置。
     * 失败时回滚本地状态并抛异常。
     */
    override suspend fun switchTo(params: TunnelParams) {
        mutex.withLock {
            withContext(Dispatchers.IO) {
                // Snapshot of the fields the catch block restores.
                val prevState = _state.value
                val prevHandshakeConfirmed = handshakeConfirmed
                val prevDataPlaneMode = dataPlaneMode
                val prevLastStartNotes = lastStartNotes
                val prevServerPublicKey = serverPublicKey

                val withExclusions = if (params.excludedApplications.isEmpty()) {
                    params.copy(excludedApplications = listOf(app.packageName))
                } else {
                    params
                }
                try {
                    val plan = WgQuickConfig.plan(withExclusions)
                    val wg = plan.wgQuick
                    // Only a WIREGUARD plan with a non-blank config can be switched to; otherwise
                    // this throws before the backend is touched.
                    if (plan.mode != DataPlaneMode.WIREGUARD || wg.isNullOrBlank()) {
                        throw IllegalStateException("服务端未提供完整 WireGuard 配置，无法切换节点")
                    }
                    // The config is parsed before the native call, so a malformed config fails
                    // without reaching switchConfig.
                    val cfg = com.wireguard.config.Config.parse(BufferedReader(StringReader(wg), 8 * 1024))
                    withNativeLock { backend.switchConfig(wgTunnel, cfg) }
                    serverPublicKey = withExclusions.serverPublicKey
                    dataPlaneMode = DataPlaneMode.WIREGUARD
                    lastStartNotes = listOfNotNull(
                        plan.summary,
                        params.routingNotes.takeIf { it.isNotEmpty() }?.joinToString("。"),
                    ).joinToString("。")
                    handshakeConfirmed = false
                    cachedHandshakeMillis = 0L
                    // The cache reset and generation bump happen only after switchConfig succeeds,
                    // which is why the rollback does not restore them.
                    handshakeGeneration.incrementAndGet()
                    _lastError.value = null
                    // 保持 UP；重置握手。
                    _state.value = TunnelState.Up
                    Log.i(TAG, "切换隧道 ${withExclusions.nodeId}")
                } catch (e: Throwable) {
                    // 回滚切换前的状态。
                    serverPublicKey = prevServerPublicKey
                    dataPlaneMode = prevDataPlaneMode
                    lastStartNotes = prevLastStartNotes
                    handshakeConfirmed = prevHandshakeConfirmed
                    _state.value = prevState
                    _lastError.value = e.message
                    throw e
                }
            }
        }
    }

    override suspend fun stop() = mutex.withLock {
        withContext(Dispatchers.IO) {
            // Nothing to do when already Idle; from Up, Failed or any other state the full
            // teardown below runs.
            if (_state.value == TunnelState.Idle) return@withContext

            _state.value = TunnelState.Stopping
            runCatching {
                withNativeLock { backend.setState(wgTunnel, Tunnel.State.DOWN, null) }
            }
            WgVpnService.stop(app)
            // Clears the TUN-only counters and status, so a later snapshot or start does not see
            // the old session.
            TunOnlyRuntime.reset()
            dataPlaneMode = DataPlaneMode.WIREGUARD
            handshakeConfirmed = false
            cachedHandshakeMillis = 0L
            handshakeGeneration.incrementAndGet()
            _state.value = TunnelState.Idle
        }
    }

    override fun trafficSnapshot(): TrafficSnapshot {
        return when (dataPlaneMode) {
            DataPlaneMode.WIREGUARD -> {
                // withNativeTry returns null while a lifecycle call holds the lock, so the
                // snapshot becomes ZERO rather than blocking.
                val stats = runCatching {
                    withNativeTry { backend.getStatistics(wgTunnel) }
                }.getOrNull() ?: return TrafficSnapshot.ZERO
                // The backend's tx and rx totals fill the same up and down slots that the TUN-only
                // counters fill below.
                TrafficSnapshot(stats.totalTx(), stats.totalRx())
            }
            DataPlaneMode.TUN_ONLY ->
                TrafficSnapshot(TunOnlyRuntime.bytesUp.get(), TunOnlyRuntime.bytesDown.get())
            DataPlaneMode.NO_OP -> TrafficSnapshot.ZERO
        }
    }

    private fun startWireGuard(wgQuick: String) {
        // Reads the wg-quick text through an 8 KiB buffered reader before the backend call takes
        // the lock.
        val config = com.wireguard.config.Config.parse(BufferedReader(StringReader(wgQuick), 8 * 1024))
        withNativeLock {
            backend.setState(wgTunnel, Tunnel.State.UP, config)
        }
    }

    private fun <T> withNativeLock(block: () -> T): T =
        nativeLock.withLock(block)

    /**
     * Non-blocking variant: it returns null when another thread holds the lock, but the same
     * thread can re-enter because the lock is reentrant.
     */
    private fun <T> withNativeTry(block: () -> T): T? {
        if (!nativeLock.tryLock()) return null
        return try {
            block()
        } finally {
            nativeLock.unlock()
        }
    }

    /**
     * 在后台线程读 go 统计，最多等待 [waitMs]，与 mutex 无关。
     */
    private fun sampleHandshakeMillis(waitMs: Long): Long? {
        // The generation is captured before the read starts; both write-backs below check it, so a
        // read begun before a stop, start or switch cannot fill the new session's cache.
        val generation = handshakeGeneration.get()
        val future = CompletableFuture.supplyAsync(
            { readHandshakeMillis(serverPublicKey) },
        )
        // The read may outlive the wait, so the completion handler still stores a late positive
        // result.
        future.whenComplete { h, _ ->
            if (generation != handshakeGeneration.get()) return@whenComplete
            if (h != null && h > 0L) {
                cachedHandshakeMillis = h
            }
        }
        // The wait is at least 1 ms; a timeout or a failed read gives null.
        val readH = runCatching {
            future.get(waitMs.coerceAtLeast(1L), TimeUnit.MILLISECONDS)
        }.getOrNull()
        val h = HandshakeProbe.coalesce(cachedHandshakeMillis, readH, System.currentTimeMillis())
        if (h > 0L && generation == handshakeGeneration.get()) {
            cachedHandshakeMillis = h
        }
        // The result is null only when the read gave nothing and the coalesced value is 0; a read
        // of 0 returns 0 instead.
        if (readH == null && h == 0L) return null
        return h
    }

    private fun readHandshakeMillis(serverPublicKey: String?): Long? {
        // Returns null if the lock is busy, and 0 if statistics cannot be read.
        if (!nativeLock.tryLock()) return null
        return try {
            val stats = runCatching { backend.getStatistics(wgTunnel) }.getOrNull()
                ?: return 0L
            val peerKey = serverPublicKey?.let { runCatching { Key.fromBase64(it) }.getOrNull() }
            val h = if (peerKey != null) {
                stats.peer(peerKey)?.latestHandshakeEpochMillis() ?: 0L
            } else {
                // When there is no usable peer key, the latest handshake over all peers is taken;
                // for example, peers reporting 0 and 5000 give 5000, and no peers gives 0.
                stats.peers().maxOfOrNull { stats.peer(it)?.latestHandshakeEpochMillis() ?: 0L } ?: 0L
            }
            if (h > 0L) {
                cachedHandshakeMillis = h
            }
            h
        } finally {
            nativeLock.unlock()
        }
    }

    private suspend fun startTunOnly(params: TunnelParams) {
        TunOnlyRuntime.reset()
        WgVpnService.start(
            app,
            params.resolvedAddress(),
            params.mtu ?: TunnelParams.DEFAULT_MTU,
            params.sessionId,
            params.dns,
            params.excludedCidrs,
        )
        // Polls up to 80 times every 100 ms within an 8 s timeout, and fails at once as soon as
        // TunOnlyRuntime reports an error.
        withTimeout(8_000) {
            repeat(80) {
                if (TunOnlyRuntime.running) return@withTimeout
                TunOnlyRuntime.lastError?.let { error(it) }
                delay(100)
            }
        }
        // Covers the case where the 80 polls finish before the timeout fires and the interface is
        // still not running.
        if (!TunOnlyRuntime.running) {
            error(TunOnlyRuntime.lastError ?: "TUN 接口未能在超时内启动")
        }
    }

    /**
     * A fixed-name Tunnel that passes backend state changes to the engine's callback.
     */
    private class CyvaRaTunnel(
        private val onChange: (Tunnel.State) -> Unit,
    ) : Tunnel {
        override fun getName(): String = "cyvara"

        override fun onStateChange(newState: Tunnel.State) {
            onChange(newState)
        }
    }

    companion object {
        private const val TAG = "WgTunnel"
    }
}
