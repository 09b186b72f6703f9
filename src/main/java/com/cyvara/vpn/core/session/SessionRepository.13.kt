package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.api.ApiException
import com.cyvara.vpn.core.api.EdgeAdmission
import com.cyvara.vpn.core.api.VpnApi
import com.cyvara.vpn.core.model.ConnectResponse
import com.cyvara.vpn.core.model.Node
import com.cyvara.vpn.core.transport.CredentialErrors
import com.cyvara.vpn.core.transport.CredentialOutcome
import com.cyvara.vpn.core.transport.TransportCredentialRequest
import com.cyvara.vpn.core.transport.TransportKind
import com.cyvara.vpn.core.transport.TransportRuntime
import com.cyvara.vpn.core.transport.TransportSecrets
import com.cyvara.vpn.core.tunnel.DataPlaneMode
import com.cyvara.vpn.core.tunnel.TunnelEngine
import com.cyvara.vpn.core.tunnel.TunnelParams
import kotlinx.serialization.json.JsonObject

internal class SessionRepository(
    internal var api: VpnApi,
    internal val tunnel: TunnelEngine,
    private val edgeAdmission: EdgeAdmission,
    internal val transportRuntime: TransportRuntime,
    internal val clock: () -> Long,
    internal val delayMs: suspend (Long) -> Unit,
) {
    internal var lastHandshakeAtMs: Long = 0L
    private var activeForwarder: JsonObject? = null
    private var activeTransportKind: TransportKind? = null

    /**
     * This is the budget left after the elapsed time, floored at 0. For example, 12000 remaining
     * with 5000 elapsed gives 7000.
     */
    private fun startWithTransportsRemaining(
        remainingMs: Long,
        repository: SessionRepository,
        startedAt: Long
    ): Long = (remainingMs - (repository.clock() - startedAt)).coerceAtLeast(0L)

    /** 成功建链返回活跃的 [TunnelParams]。 */
    internal suspend fun startPlainWireGuard(node: Node, response: ConnectResponse, publicKey: String, params: TunnelParams, admit: Boolean = true): TunnelParams {
        // A failure to stop the transport is ignored so it cannot block the WireGuard start.
        runCatching { transportRuntime.stop() }
        activeForwarder = null
        if (admit) {
            edgeAdmission.admit(node, response, publicKey)
        }
        watchSessionWhileConnecting(params.sessionId)
        checkConnectAbort() // 取消期：失败前不再启动隧道
        startTunnel(params)
        // WireGuard 数据面需在 12 秒预算内观察到握手，否则本次 connect 失败。
        if (tunnel.dataPlaneMode == DataPlaneMode.WIREGUARD &&
            !awaitHandshake(12000L)
        ) {
            throw IllegalStateException("未观察到 WireGuard 握手，尚未建立保护")
        }
        activeTransportKind = TransportKind.WIREGUARD
        // Modes other than WIREGUARD skip the wait, so the handshake time is recorded only when it
        // is confirmed.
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
        var attempts = 0
        var response = api.transportCredentials(TransportCredentialRequest(sessionId))
        while (true) {
            val body = if (response.isSuccessful) response.body()?.toString() else response.errorBody()?.string()
            when (val outcome = CredentialErrors.interpret(response.code(), body, retryAfter = response.headers()["Retry-After"])) {
                is CredentialOutcome.Ready -> return outcome.secrets
                CredentialOutcome.FallbackWireGuard -> return null
                is CredentialOutcome.RetryAfter -> {
                    // The first request plus two retries makes three requests at most. A third
                    // RetryAfter throws instead of waiting.
                    attempts++
                    if (attempts >= 3) throw IllegalStateException("传输凭据请求过于频繁")
                    delayMs(outcome.delayMs)
                    response = api.transportCredentials(TransportCredentialRequest(sessionId))
                }
                CredentialOutcome.Refresh -> {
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
        // A zero or negative budget returns the probe result without updating lastHandshakeAtMs.
        if (budgetMs <= 0L) return awaitHandshakeProbe(repository = this)
        if (awaitHandshakeProbe(repository = this)) {
            lastHandshakeAtMs = clock()
            return true
        }

        // The deadline starts only after the first probe, and each probe can wait up to 1000 ms,
        // so the total wait can run past budgetMs.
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
            // Each wait is capped at 250 ms and never passes the deadline. For example, with 90 ms
            // left it waits 90 ms.
            delayMs(minOf(250L, deadline - now))
            // If the clock did not move across the delay, the loop could never reach the deadline,
            // so it stops and falls through to one final probe.
            if (clock() == beforeDelay) break
        }
        // 延时后时钟未推进：改为一次默认超时的握手探测。
        return tunnel.pollHandshake()
    }

    private suspend fun awaitHandshakeProbe(repository: SessionRepository): Boolean {
        return repository.tunnel.pollHandshake(timeoutMs = 1000L)
    }
}
