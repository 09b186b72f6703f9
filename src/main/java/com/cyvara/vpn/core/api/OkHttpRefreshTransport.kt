/*
 * Posts the refresh token as JSON, with the client supplied anew on each call, and sorts the reply
 * into a RefreshExchange: Ok, Status (code, body, Retry-After) or Network for transport errors.
 */
package com.cyvara.vpn.core.api

import com.cyvara.vpn.core.model.RefreshRequest
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Production [RefreshTransport]: one POST through the supplied client. */
class OkHttpRefreshTransport(
    private val client: () -> OkHttpClient,
) : RefreshTransport {
    override fun exchange(url: String, refreshToken: String): RefreshExchange {
        val body = ApiJson.json.encodeToString(RefreshRequest.serializer(), RefreshRequest(refreshToken))
            .toRequestBody(JSON)
        // The marker tag lets ProactiveRefreshInterceptor recognise this request and let it
        // through.
        val request = Request.Builder()
            .url(url)
            .tag(RefreshCallMarker::class.java, RefreshCallMarker)
            .post(body)
            .build()
        return try {
            client().newCall(request).execute().use { resp ->
                val text = resp.body?.string()
                // A success status with a null or blank body still becomes Status, not Ok.
                if (resp.isSuccessful && !text.isNullOrBlank()) RefreshExchange.Ok(text)
                // execute() completes once headers are received, so reading the
                // header before the use-block closes the body early loses nothing.
                else RefreshExchange.Status(resp.code, text, resp.header("Retry-After"))
            }
        } catch (e: SessionInvalidIOException) {
            // SessionInvalidIOException is itself an IOException, so it is rethrown here to reach
            // the caller instead of becoming Network.
            throw e
        } catch (e: IOException) {
            RefreshExchange.Network(e)
        }
    }

    private companion object {
        val JSON = "application/json".toMediaType()
    }
}
