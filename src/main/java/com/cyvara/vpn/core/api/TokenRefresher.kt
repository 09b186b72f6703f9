/*
 * Decides, under one lock, whether an outgoing request can use the stored access token, must wait
 * for a token exchange, or must drop the session. It reads and writes the shared store only
 * through TokenPersistence. prepare is the only entry point. It calls exchangeWithRetry, which
 * talks to the injected transport and may itself clear the store on a terminal failure. The clock,
 * retry budget, attempt cap and sleep are constructor parameters, so callers can replace them.
 * authRefreshUrl derives the exchange endpoint from a request URL.
 */
package com.cyvara.vpn.core.api

import com.cyvara.vpn.core.model.TokenResponse
import com.cyvara.vpn.core.store.KeyValueStore

import java.io.IOException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import okhttp3.HttpUrl

/**
 * 刷新协调者：在锁内串行化所有请求前的凭据准备。
 *
 * 流程（[prepare]）：
 *   1) refresh 已过期 → 清 refresh；若调用方带回失败 access 或 access 也已过期 → 清全局并抛
 *      [SessionInvalidIOException]，否则 [TokenPrepare.NotNeeded]
 *   2) 调用方的 `failedAccess` ≠ 当前全局 access → 他人已换新，直接拿全局
 *   3) refresh 缺席 → [TokenPrepare.NotNeeded]
 *   4) 有 `failedAccess` 或 access 进入提前刷新窗口 → exchange（限流重试）→ persist → [TokenPrepare.Ready]
 */
internal class TokenRefresher(
    private val store: KeyValueStore,
    private val transport: RefreshTransport,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val retryWindowMs: Long = TokenPersistence.RETRY_WINDOW_MS,
    private val maxAttempts: Int = 3,
    private val delay: (Long) -> Unit = { Thread.sleep(it) },
) {
    // Held for the whole of prepare, including the sleeps between rate-limited retries. Concurrent
    // callers therefore queue behind one exchange and then pick up its new token through the
    // failedAccess-versus-global comparison.
    private val lock = ReentrantLock()

    /**
     * @param refreshUrl 刷新端点绝对 URL
     * @param failedAccess 调用方刚发出去收到 401 的那个 access，`null` = 主动请求
     * @return 已取得可用 access 时为 [TokenPrepare.Ready]，否则为 [TokenPrepare.NotNeeded]
     */
    @Throws(RefreshRateLimitedIOException::class, SessionInvalidIOException::class)
    fun prepare(refreshUrl: String, failedAccess: String?): TokenPrepare = lock.withLock {
        // refreshExpired returns false when no refresh token is stored, so a session without
        // refresh skips this branch and ends at the missing-refresh check below.
        if (TokenPersistence.refreshExpired(store, clock())) {
            TokenPersistence.clearRefresh(store)
            val accessGone = TokenPersistence.accessExpired(store, clock())
            if (failedAccess != null || accessGone) {
                TokenPersistence.clear(store)
                throw SessionInvalidIOException("invalid_refresh_token")
            }
            return TokenPrepare.NotNeeded
        }

        val global = store.get("access_token")
        // 调用方刚用的 failedAccess 已被他人刷新成新的全局 token ⇒ 免刷新直接复用。
        if (!failedAccess.isNullOrBlank() && !global.isNullOrBlank() && global != failedAccess) {
            return TokenPrepare.Ready(TokenPersistence.authorization(store))
        }

        val refresh = store.get("refresh_token")?.takeIf(String::isNotBlank)
        if (refresh == null) return TokenPrepare.NotNeeded

        val due = if (failedAccess != null) {
            // 刚被 401 拒绝：立即换发，不等本地时钟判定。
            true
        } else {
            TokenPersistence.accessDue(store, clock())
        }
        if (!due) return TokenPrepare.NotNeeded

        val response = try {
            exchangeWithRetry(refreshUrl, refresh)
        } catch (e: RefreshRateLimitedIOException) {
            // 限流不代表会话失效：有 failedAccess 时交给调用方处理，否则本次不刷新。
            if (failedAccess != null) throw e
            return TokenPrepare.NotNeeded
        }
        // Passing true keeps the previous refresh token and its original saved-at time when the
        // response omits one, so that token's expiry still counts from its first save.
        TokenPersistence.save(store, response, clock(), keepRefreshIfAbsent = true)
        return TokenPrepare.Ready(TokenPersistence.authorization(store))
    }

    /**
     * 刷新 HTTP，带重试：
     * - 限流：按 [RateLimit.waitMs] 等待后重试，次数耗尽抛 [RefreshRateLimitedIOException]
     * - 网络错：在 retryWindowMs 内立即重试，耗尽后抛最后一次网络错误
     * - 其他非 2xx：终态失败清会话抛 [SessionInvalidIOException]，否则普通 IOException
     */
    private fun exchangeWithRetry(
        refreshUrl: String,
        refreshToken: String,
    ): TokenResponse {
        val start = clock()
        var lastNet: Throwable? = null
        var attempt = 0
        // 上一次为限流重试时不受时间预算限制
        var rateLimited = false
        // A worked case with the defaults of 3 attempts and 30000 ms: the first attempt always
        // runs. If a network error is reported after 31000 ms, the loop stops after one attempt
        // and rethrows that error. After a rate-limit reply the time budget is ignored, and only
        // the attempt count limits retries.
        while (attempt < maxAttempts && (rateLimited || attempt <= 0 || clock() - start <= retryWindowMs)) {
            attempt++
            when (val res = transport.exchange(refreshUrl, refreshToken)) {
                is RefreshExchange.Ok -> {
                    val token = runCatching {
                        ApiJson.json.decodeFromString(TokenResponse.serializer(), res.body)
                    }.getOrElse { e -> throw IOException("刷新响应无法解析", e) }
                    if (token.accessToken.isBlank()) throw IOException("刷新响应缺少 access_token")
                    return token
                }
                is RefreshExchange.Status -> {
                    if (RateLimit.shouldRetry(res.code, res.body)) {
                        // When the rate-limited attempt is the last one allowed, this throws
                        // before sleeping, so no wait is spent on a retry that cannot happen.
                        if (attempt >= maxAttempts) throw RefreshRateLimitedIOException()
                        delay(RateLimit.waitMs(res.retryAfter))
                        rateLimited = true
                        continue
                    }
                    val ex = parseApiException(res.code, res.body, ApiJson.json)
                    if (isTerminalRefreshFailure(ex)) {
                        TokenPersistence.clear(store)
                        throw SessionInvalidIOException(ex.errorCode ?: "invalid_refresh_token")
                    }
                    throw IOException("刷新失败 HTTP ${res.code}")
                }
                is RefreshExchange.Network -> {
                    lastNet = res.error
                    rateLimited = false
                }
            }
        }
        throw lastNet ?: IOException("刷新失败")
    }
}

/**
 * 支持 base 路径前缀（如反代 `/vpn`）：刷新端点 = path 中截至 `/api/v1/`（含）的前缀 + `auth/refresh`。
 * 例：`https://h/api/v1/` → `https://h/api/v1/auth/refresh`；`https://h/vpn/api/v1/` → `https://h/vpn/api/v1/auth/refresh`。
 */
internal fun HttpUrl.authRefreshUrl(): String {
    val path = encodedPath
    val marker = "/api/v1/"
    val idx = path.indexOf(marker)
    val newPath = if (idx >= 0) {
        // For example, path /vpn/api/v1/me gives index 4 and prefix /vpn/api/v1/, so the result is
        // /vpn/api/v1/auth/refresh.
        path.substring(0, idx + marker.length) + "auth/refresh"
    } else {
        // Without the marker, the last segment is replaced: /x/y/ becomes /x/auth/refresh, and /
        // becomes /auth/refresh.
        path.trimEnd('/').substringBeforeLast('/') + "/auth/refresh"
    }
    // The query and fragment of the source URL are dropped, while scheme, host and port are kept.
    return newBuilder().encodedPath(newPath).query(null).fragment(null).build().toString()
}
