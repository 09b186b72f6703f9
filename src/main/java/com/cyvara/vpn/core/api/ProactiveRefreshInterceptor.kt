package com.cyvara.vpn.core.api

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Lets the [TokenRefresher] prepare the token before every API call, except
 * the auth endpoints and the refresh request itself.
 */
internal class ProactiveRefreshInterceptor(
    private val refresher: TokenRefresher,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val path = request.url.encodedPath
        // The tag exempts the refresh request whatever its path is.
        val exempt = request.tag(RefreshCallMarker::class.java) != null ||
            path.endsWith("/auth/login") ||
            path.endsWith("/auth/register") ||
            path.endsWith("/auth/refresh")
        if (exempt) return chain.proceed(request)

        // This runs synchronously before the request goes out, so anything prepare throws aborts
        // the call.
        refresher.prepare(request.url.authRefreshUrl(), null)
        return chain.proceed(request)
    }

}
