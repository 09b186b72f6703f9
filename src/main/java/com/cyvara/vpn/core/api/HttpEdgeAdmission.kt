/*
 * Sends a node's edge grant plus the session public key to that node's edge as a single POST. It
 * throws IOException for a missing grant, a missing or placeholder host, or a non-2xx reply. The
 * host comes from resolving the node alone. The scheme depends on allowCleartext and the port is
 * taken from the constructor. Any port inside the resolved endpoint is therefore discarded.
 */
package com.cyvara.vpn.core.api

import com.cyvara.vpn.core.model.ConnectResponse
import com.cyvara.vpn.core.model.Node
import com.cyvara.vpn.core.session.resolveEndpoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * 生产实现：POST <scheme>://<host>:<port>/v1/admit {grant, public_key}。
 * 默认 HTTPS；allowCleartext 时改用 HTTP。
 */
internal class HttpEdgeAdmission(
    private val allowCleartext: Boolean = false,
    private val port: Int = 443,
) : EdgeAdmission {

    // 单次尝试：不跟随重定向，不做 OkHttp 自动重试。
    private val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    override suspend fun admit(node: Node, response: ConnectResponse, publicKey: String) {
        // A blank grant is rejected the same way as an absent one.
        val grant = response.edgeGrant?.takeIf { it.isNotBlank() }
            ?: throw IOException("连接响应缺少 edge_grant")
        // 边缘地址只按节点本身解析。
        val endpoint = resolveEndpoint(ConnectResponse(), node)
            ?: throw IOException("签名节点缺少边缘地址")
        // Prefixing a scheme lets a bare host or host:port parse as a URL. Only the host is kept,
        // so a.b:8443 yields a.b.
        val host = "https://$endpoint".toHttpUrl().host
        // 占位节点（.invalid）不可连接。
        if (host.endsWith(".invalid") || host == "invalid") {
            throw IOException("占位节点不可连接")
        }
        // allowCleartext 时走 HTTP，否则 HTTPS。
        val tls = !allowCleartext
        val url = HttpUrl.Builder()
            .scheme(if (tls) "https" else "http")
            .host(host)
            .port(port)
            .addPathSegments("v1/admit")
            .build()
        val body = buildJsonObject {
            put("grant", grant)
            put("public_key", publicKey)
        }.toString().toRequestBody("application/json".toMediaType())

        // The blocking execute runs on the IO dispatcher. use closes the response both on success
        // and when the failure is thrown.
        withContext(Dispatchers.IO) {
            client.newCall(Request.Builder().url(url).post(body).build()).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // 只报告状态码，不回显 body。
                    throw IOException("边缘授权失败（HTTP ${resp.code}）")
                }
            }
        }
    }
}
