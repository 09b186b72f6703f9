// Stand-in backend (stubs/server): request and reply helpers over the JDK's HttpExchange, the
// error body the client parses ({"code","message"}), and a fixed-window rate limiter that
// answers 429 with Retry-After.
package com.cyvara.vpn.stub

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class HttpError(
    val status: Int,
    val code: String,
    message: String,
    val headers: Map<String, String> = emptyMap(),
) : Exception(message)

class Reply(
    val status: Int,
    val body: ByteArray?,
    val type: String = "application/json; charset=utf-8",
    val headers: Map<String, String> = emptyMap(),
) {
    companion object {
        fun json(element: JsonElement, status: Int = 200, headers: Map<String, String> = emptyMap()) =
            Reply(status, element.toString().toByteArray(), headers = headers)

        fun text(text: String, type: String = "text/plain; charset=utf-8") = Reply(200, text.toByteArray(), type)

        fun error(e: HttpError) = Reply(
            e.status,
            buildJsonObject { put("code", e.code); put("message", e.message) }.toString().toByteArray(),
            headers = e.headers,
        )
    }
}

class Call(private val exchange: HttpExchange) {
    val method: String = exchange.requestMethod.uppercase()
    val path: String = exchange.requestURI.path
    val remote: String = exchange.remoteAddress.address.hostAddress
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&')
        .filter { it.isNotEmpty() }
        .associate { part ->
            val (k, v) = (part.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }
    private val bodyText: String by lazy { exchange.requestBody.readBytes().decodeToString() }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun json(): JsonObject = runCatching { Json.parseToJsonElement(bodyText).jsonObject }
        .getOrElse { throw HttpError(400, "invalid_request", "请求体必须是 JSON 对象") }

    fun bearer(): String? = header("Authorization")?.trim()
        ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
        ?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }
}

/** A non-blank string field, or null. */
fun JsonObject.text(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()?.takeIf { it.isNotEmpty() }

fun JsonObject.required(key: String): String =
    text(key) ?: throw HttpError(400, "invalid_request", "缺少字段 $key")

fun JsonObject.nonNegative(key: String): Long =
    (this[key] as? JsonPrimitive)?.longOrNull?.takeIf { it >= 0 }
        ?: throw HttpError(400, "invalid_request", "字段 $key 必须是非负整数")

fun HttpExchange.send(reply: Reply) {
    reply.headers.forEach { (k, v) -> responseHeaders.add(k, v) }
    val body = reply.body
    if (body == null || reply.status == 204 || reply.status == 304) {
        sendResponseHeaders(reply.status, -1)
    } else {
        responseHeaders.add("Content-Type", reply.type)
        sendResponseHeaders(reply.status, body.size.toLong())
        responseBody.write(body)
    }
    close()
}

/** Fixed windows per route and caller; a route without a limit is never throttled. */
class RateLimiter(private val now: () -> Long) {
    private class Window(var startMs: Long, var count: Int)

    private val limits = mutableMapOf<String, Pair<Int, Long>>()
    private val windows = mutableMapOf<String, Window>()

    fun set(route: String, max: Int?, windowSeconds: Long) {
        if (max == null) limits.remove(route) else limits[route] = max to windowSeconds * 1000
        windows.keys.removeAll { it.startsWith("$route|") }
    }

    fun check(route: String, caller: String) {
        val (max, windowMs) = limits[route] ?: return
        val window = windows.getOrPut("$route|$caller") { Window(now(), 0) }
        if (now() - window.startMs >= windowMs) {
            window.startMs = now()
            window.count = 0
        }
        if (++window.count > max) {
            val seconds = ((window.startMs + windowMs - now() + 999) / 1000).coerceAtLeast(1).toString()
            throw HttpError(429, "rate_limited", "请求过于频繁，请稍后再试", mapOf("Retry-After" to seconds, "RateLimit-Reset" to seconds))
        }
    }
}
