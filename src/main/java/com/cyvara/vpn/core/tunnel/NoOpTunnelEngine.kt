/*
 * Stub engine that builds no TUN. start clears the error, sets Starting, waits handshakeDelayMs,
 * then marks the handshake confirmed and sets Up. stop waits half that delay and returns to Idle.
 * State and last error are exposed as read-only flows, and traffic is always zero.
 */
package com.cyvara.vpn.core.tunnel

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 不创建 TUN 的存根引擎，仅在延时后模拟进入 Up。
 */
class NoOpTunnelEngine(
    private val handshakeDelayMs: Long = 300L,
) : TunnelEngine {

    private val _state = MutableStateFlow<TunnelState>(TunnelState.Idle)
    override val state: StateFlow<TunnelState> = _state.asStateFlow()
    private val _lastError = MutableStateFlow<String?>(null)
    override val lastError: StateFlow<String?> = _lastError.asStateFlow()
    /**
     * Volatile so handshakeConfirmed reads the latest value from other threads while start or stop
     * runs.
     */
    @Volatile
    private var confirmed = false
    override val handshakeConfirmed: Boolean
        get() = confirmed
    override val dataPlaneMode: DataPlaneMode = DataPlaneMode.NO_OP
    override val lastStartNotes: String =
        "NoOp：未创建 TUN。到达 Up 只是 JVM 测试替身，不是 WireGuard 握手"

    override fun createClientKeyPair(): ClientKeyPair = generatePlaceholderKeyPair()

    override suspend fun start(params: TunnelParams) {
        _lastError.value = null
        confirmed = false
        _state.value = TunnelState.Starting
        if (handshakeDelayMs > 0) delay(handshakeDelayMs)
        // 测试替身不触碰 VpnService，直接视为握手成功并进入 Up。
        confirmed = true
        _state.value = TunnelState.Up
    }

    override suspend fun stop() {
        // Stopping an Idle engine returns at once, with no Stopping state emitted.
        if (_state.value == TunnelState.Idle) return
        _state.value = TunnelState.Stopping
        if (handshakeDelayMs > 0) delay(handshakeDelayMs / 2)
        confirmed = false
        _state.value = TunnelState.Idle
    }

    override fun trafficSnapshot(): TrafficSnapshot = TrafficSnapshot.ZERO
}
