/*
 * Fetches an update URL synchronously with OkHttp and turns either the response or an I/O failure
 * into an UpdateFetch.
 */
package com.cyvara.vpn.core.update

import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/** [UpdateTransport] on OkHttp. A request that fails without a response reads as status 0. */
class OkHttpUpdateTransport(private val client: OkHttpClient = OkHttpClient()) : UpdateTransport {
    override fun get(url: String, etag: String?): UpdateFetch {
        val request = Request.Builder().url(url).get()
        // A known ETag makes the request conditional, so an unchanged file can come back as 304.
        etag?.let { request.header("If-None-Match", it) }
        return try {
            // use closes the response, so the body and headers are read inside the block.
            client.newCall(request.build()).execute().use { response ->
                val retryAfter = response.header("Retry-After")
                // Retry-After is kept raw and is also parsed when it is whole seconds; a date form
                // leaves retryAfterSeconds null.
                UpdateFetch(
                    code = response.code,
                    body = response.body?.string(),
                    etag = response.header("ETag"),
                    retryAfterSeconds = retryAfter?.trim()?.toLongOrNull(),
                    retryAfterHeader = retryAfter,
                    rateLimitReset = response.header("RateLimit-Reset"),
                )
            }
        } catch (e: IOException) {
            // Only IOException is caught here; other exceptions reach the caller.
            UpdateFetch(0, null, null, null)
        }
    }
}
