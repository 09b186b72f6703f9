/*
 * Adds an Authorization header from the stored token on each outgoing call, except auth endpoints
 * and tagged refresh calls. The store is read on every request, so a token saved by a refresh is
 * used by the next call.
 */
package com.cyvara.vpn.core.api

import com.cyvara.vpn.core.store.KeyValueStore
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 自动注入 `Authorization: <token_type> <access_token>`。
 *
 * - 仅当本地有 access_token 时注入；无 token 直接放行。
 * - 认证端点（register / login / refresh）本身不注入。
 * - 带 [RefreshCallMarker] tag 的请求同样不注入。
 */
internal class AuthInterceptor(
    private val store: KeyValueStore,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val path = request.url.encodedPath
        // Matching is by suffix, so a base path before /auth/login still matches.
        val isAuthEndpoint = path.endsWith("/auth/login") || path.endsWith("/auth/register") || path.endsWith("/auth/refresh")
        if (isAuthEndpoint || request.tag(RefreshCallMarker::class.java) != null) {
            return chain.proceed(request)
        }
        val token = store.get("access_token") ?: return chain.proceed(request)
        // A missing or blank token_type falls back to Bearer: token abc gives "Bearer abc".
        val type = store.get("token_type")?.takeIf { it.isNotBlank() } ?: "Bearer"
        val authed = request.newBuilder()
            .header("Authorization", "$type $token")
            .build()
        return chain.proceed(authed)
    }
}
