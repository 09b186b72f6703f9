package com.cyvara.vpn.core.api

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Replays rate-limited whitelist requests at most [RateLimit.MAX_ATTEMPTS]
 * times in total, waiting [RateLimit.cooldownMs] between attempts.
 */
class RateLimitInterceptor(
    private val delay: (Long) -> Unit = { Thread.sleep(it) },
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Requests outside the whitelist go through exactly once and are never replayed.
        if (!RateLimit.mayAutoReplay(request.method, request.url.encodedPath)) {
            return chain.proceed(request)
        }
        var response = chain.proceed(request)
        var attempts = 1
        // With MAX_ATTEMPTS at 3 there are at most two waits. The final response is returned as it
        // is, even if it is still a 429.
        while (attempts < RateLimit.MAX_ATTEMPTS) {
            // peekBody leaves the body readable for the caller. A failed peek gives null, so that
            // 503 is not replayed.
            val body = runCatching {
                response.peekBody(MAX_PEEK).string()
            }.getOrNull()
            val retryAfter = response.header("Retry-After")
            val reset = response.header("RateLimit-Reset")
            if (!RateLimit.shouldRetry(response.code, body) ||
                !RateLimit.shouldAutoRetry(retryAfter, reset)
            ) break
            val waitMs = RateLimit.cooldownMs(retryAfter, reset)
            // The earlier response must be closed before proceed is called again. Closing it
            // before the wait also releases the connection during the sleep.
            response.close()
            delay(waitMs)
            attempts++
            response = chain.proceed(request)
        }
        return response
    }

    private companion object {
        // How much of the body is peeked to look for the rate-limiter error code.
        const val MAX_PEEK = 4096L
    }
}
