package com.cyvara.vpn.core.session

import com.cyvara.vpn.core.api.ApiException
import com.cyvara.vpn.core.api.ApiJson
import com.cyvara.vpn.core.api.RateLimit
import com.cyvara.vpn.core.api.SessionInvalidIOException
import com.cyvara.vpn.core.api.TokenPersistence
import com.cyvara.vpn.core.api.parseApiException
import com.cyvara.vpn.core.model.Node
import com.cyvara.vpn.core.store.KeyValueStore
import com.cyvara.vpn.core.transport.TransportKind
import com.cyvara.vpn.core.tunnel.IncrementalByteReporter
import com.cyvara.vpn.core.tunnel.TunnelEngine
import com.cyvara.vpn.core.tunnel.TunnelParams

import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject

import retrofit2.HttpException

/** 会话编排。 */
class SessionRepository(
    private val store: KeyValueStore,
    private val tunnel: TunnelEngine,
    private val byteReporter: IncrementalByteReporter,
    private val intentStore: SessionIntentStore,
    private val onUpgradeRequired: () -> Unit,
) {
    private val _snapshot = MutableStateFlow(SessionSnapshot())

    private var lastConnectParams: TunnelParams? = null
    private var activeSessionId: String? = null
    private var reconnectJob: Job? = null
    private var heartbeatJob: Job? = null
    private var tunOnlyWatchJob: Job? = null
    private val recoveryInFlight = AtomicBoolean(false)
    private val authFailureGuard = AtomicBoolean(false)

    @Volatile private var userStopping = false

    @Volatile private var suppressTunnelWatch = false

    // ---- helpers ----

    /** 鉴权失效：停止传输与隧道，清空会话并提示重新登录。 */
    private suspend fun clearSessionAfterAuthFailure() {
        // Only one teardown runs at a time. A second auth failure that arrives meanwhile returns
        // at once and does not wait for the first to finish.
        if (!authFailureGuard.compareAndSet(false, true)) return
        try {
            val current = coroutineContext[Job]
            // When this runs inside the reconnect job itself, that job is not cancelled.
            // Cancelling it would abort the rest of this cleanup at its next suspension point.
            reconnectJob?.takeIf { it != current }?.cancel()
            recoveryInFlight.set(false)
            userStopping = true
            intentStore.clear()
            TokenPersistence.clear(store)
            heartbeatJob?.cancel()
            heartbeatJob = null
            tunOnlyWatchJob?.cancel()
            tunOnlyWatchJob = null
            // While this flag is set, the tunnel watch should not treat this deliberate stop as a
            // drop. It is reset in finally even if stopTransport throws, though the later resets
            // are then skipped.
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
                // The 30 arguments match SessionSnapshot's constructor by position. Adding or
                // reordering a field silently shifts which value each one resets.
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
            // Both flags are released even when teardown fails, so a later auth failure can run it
            // again.
            userStopping = false
            authFailureGuard.set(false)
        }
    }

    /**
     * update may call transform more than once under contention, so transforms must stay free of
     * side effects.
     */
    private fun emit(transform: (SessionSnapshot) -> SessionSnapshot) {
        _snapshot.update(transform)
    }

    /** 401 / 升级强更 / 网络错误 集中出口。 */
    private suspend fun <T> wrap(block: suspend () -> T): T = runCatching { block() }.getOrElse { error ->
        when (error) {
            is SessionInvalidIOException -> {
                clearSessionAfterAuthFailure()
                throw ApiException(
                    HttpURLConnection.HTTP_UNAUTHORIZED,
                    error.errorCode,
                    error.message ?: "登录已失效，请重新登录",
                    null,
                )
            }
            is HttpException -> {
                // The cooldown is only derived for 429, from Retry-After or RateLimit-Reset. Other
                // codes pass null.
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
                if (apiError.isUpgradeRequired()) onUpgradeRequired()
                // The session is already cleared before the error reaches the caller.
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

    private class HandoverException(val sessionId: String?, cause: Throwable) : Exception(cause.message, cause)

    private sealed class HandoverResult

    private class HandoverSuccess(val sessionId: String) : HandoverResult()

    private class HandoverRejected(val sessionId: String?, val error: Throwable) : HandoverResult()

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
