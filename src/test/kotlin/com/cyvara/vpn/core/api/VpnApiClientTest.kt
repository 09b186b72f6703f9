/*
 * Runs the client that vpnApiFactory builds over a MemoryKeyValueStore, against a loopback
 * HttpServer. The server logs each request's path, Authorization header and platform header. It
 * answers a refresh carrying r1 with tokens a2 and r2, any other refresh with
 * refresh_token_reused, and every other path with a fixed profile. Each test presets tokens whose
 * access token is due, so me has to refresh first.
 */
package com.cyvara.vpn.core.api

import com.cyvara.vpn.core.store.MemoryKeyValueStore
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The factory's client against a loopback server: token refresh before a call, and its terminal failure. */
class VpnApiClientTest {
    private val seen = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/v1/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            seen += "${ex.requestURI.path} ${ex.requestHeaders.getFirst("Authorization")} " +
                ex.requestHeaders.getFirst(ClientIdentity.HEADER_PLATFORM)
            when {
                // This matches the quoted token in the raw body, so only "r1" succeeds. "stale"
                // falls through to the reuse error.
                ex.requestURI.path.endsWith("/auth/refresh") && "\"r1\"" in body -> ex.reply(
                    200,
                    """{"access_token":"a2","token_type":"Bearer","expires_in":3600,"refresh_token":"r2","refresh_expires_in":3600}""",
                )
                ex.requestURI.path.endsWith("/auth/refresh") -> ex.reply(401, """{"code":"refresh_token_reused"}""")
                else -> ex.reply(200, """{"id":7,"email":"a@b.c","traffic_bytes_remaining":5}""")
            }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}/api/v1/"
    private val store = MemoryKeyValueStore()
    private val api = vpnApiFactory(store, ClientIdentity(version = "1.0"))(base)

    @After
    fun stop() = server.stop(0)

    private fun HttpExchange.reply(code: Int, text: String) {
        val bytes = text.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    /** An access token past its refresh lead, with a live refresh token. */
    private fun storeDueTokens(refresh: String) {
        store.put("access_token", "a1")
        // Saved at epoch 0 with a 60 s life, the access token expired long ago and counts as due.
        // The refresh token, saved now for 3600 s, is still live.
        store.put("expires_in", "60")
        store.put("token_saved_at_epoch", "0")
        store.put("refresh_token", refresh)
        store.put("refresh_expires_in", "3600")
        store.put("refresh_saved_at_epoch", System.currentTimeMillis().toString())
    }

    @Test
    fun dueAccessTokenIsRefreshedBeforeTheCall() = runBlocking {
        storeDueTokens("r1")
        assertEquals("7", api.me().id)
        // The refresh carries no Authorization header, which is logged as null. me then uses the
        // new token a2, and both requests send the android-apk platform header.
        assertEquals(
            listOf("/api/v1/auth/refresh null android-apk", "/api/v1/me Bearer a2 android-apk"),
            seen.toList(),
        )
        // The rotated refresh token r2 replaces r1 in the store.
        assertEquals("r2", store.get("refresh_token"))
    }

    @Test
    fun terminalRefreshFailureEndsTheSession() {
        storeDueTokens("stale")
        assertThrows(SessionInvalidIOException::class.java) { runBlocking { api.me() } }
        // me is never sent after the terminal failure, and both stored tokens are removed.
        assertEquals(listOf("/api/v1/auth/refresh null android-apk"), seen.toList())
        assertNull(store.get("access_token"))
        assertNull(store.get("refresh_token"))
    }
}
