/*
 * An OkHttp interceptor that sends each request to an origin chosen by DiscoveryResolver. It keeps
 * the original path and query, swaps in the origin's scheme, host and port, and adds a signed-JSON
 * Accept header. GET requests may be tried against every origin in turn; any other method goes
 * only to the first origin in the order. The volatile preferred field is shared across calls and
 * moves the last good origin to the front. After a final failure the interceptor invalidates the
 * resolver and rotates preferred to the next origin.
 */
package com.cyvara.vpn.core.crypto

import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Routes API traffic through the discovery resolver.
 */
class DiscoveryInterceptor(private val resolver: DiscoveryResolver) : Interceptor {
    @Volatile
    private var preferred: String? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val origins = try {
            resolver.origins()
        } catch (e: IOException) {
            // A cancelled call rethrows instead of using the fallback request.
            if (chain.call().isCanceled()) throw e
            return chain.proceed(requestAfterFailedDiscovery(original))
        }
        val dataPlane = original.method == "GET"
        // The sort is stable, so only the preferred origin moves: [a,b,c] with preferred b gives
        // [b,a,c], and a POST then uses only b.
        val order = origins
            .sortedWith(compareByDescending<String> { it == preferred })
            .let { if (dataPlane) it else it.take(1) }
        for ((index, origin) in order.withIndex()) {
            val base = origin.toHttpUrl()
            val url = original.url.newBuilder()
                .scheme(base.scheme)
                .host(base.host)
                .port(base.port)
                .build()
            val request = original.newBuilder()
                .url(url)
                .header("Accept", "application/vnd.cyvara.signed+json")
                .build()
            try {
                val response = chain.proceed(request)
                // A response below 500 is returned from any attempt; a 5xx is returned only from
                // the last one, and earlier 5xx responses are closed before the next origin is
                // tried.
                if (response.code < 500 || index == order.lastIndex) {
                    if (response.code >= 500) resolver.invalidate()
                    preferred = if (response.code >= 500) nextOrigin(origins, origin) else origin
                    return response
                }
                response.close()
            } catch (exception: IOException) {
                if (chain.call().isCanceled()) throw exception
                if (index == order.lastIndex) {
                    resolver.invalidate()
                    preferred = nextOrigin(origins, origin)
                    throw exception
                }
            }
        }
        // Reached only when the order is empty, that is, when the resolver supplied no origins.
        throw IOException("No API endpoint")
    }

    private fun nextOrigin(origins: List<String>, failed: String): String? {
        // With one origin there is nothing to rotate to, so preferred is cleared; with [a,b,c] and
        // failed c the result wraps to a, and an unknown origin gives index -1, which maps to a.
        if (origins.size < 2) return null
        val index = origins.indexOf(failed)
        return origins[(index + 1) % origins.size]
    }

    private fun requestAfterFailedDiscovery(original: Request): Request {
        // If ProductionTrust returns the request's own host, the request goes out unchanged;
        // otherwise only the scheme, host and port of the fixed base are applied, and its path is
        // not.
        if (
            ProductionTrust.hostAfterFailedDiscovery(
                original.url.scheme,
                original.url.host,
            ) == original.url.host
        ) {
            return original
        }
        val base = "https://api.vpn-service.example/api/v1/".toHttpUrl()
        val url = original.url.newBuilder()
            .scheme(base.scheme)
            .host(base.host)
            .port(base.port)
            .build()
        return original.newBuilder().url(url).build()
    }
}
