/*
 * Builds the Retrofit API for a base URL and provides a log redaction helper. Each call of the
 * returned lambda creates its own OkHttp client and TokenRefresher. The client is declared
 * lateinit because the refresher needs the client and the client's interceptor needs the
 * refresher. The transport reads the client through a lambda, so it is looked up only when a
 * refresh runs, after assignment. OkHttp runs application interceptors in the order they are
 * added, which gives the sequence described below. The discovery interceptor is only added when a
 * resolver is given.
 */
package com.cyvara.vpn.core.api

import com.cyvara.vpn.core.crypto.DiscoveryInterceptor
import com.cyvara.vpn.core.crypto.DiscoveryResolver
import com.cyvara.vpn.core.store.KeyValueStore
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * 脱敏：防止敏感字段落入日志。password / token / UUID / client_pubkey /
 * WireGuard PrivateKey 一律打码。
 */

internal fun redactForLog(message: String): String {
    // Applies the replacements one after another on the same string. Each JSON pattern matches its
    // key case-insensitively and with any spacing, and rewrites it to a lowercase, compact form.
    // For example, "Password" : "x" becomes "password":"***".
    var s = message
    s = s.replace(
        Regex("\"password\"\\s*:\\s*\".*?\"", RegexOption.IGNORE_CASE),
        "\"password\":\"***\"",
    )
    s = s.replace(
        Regex("\"access_token\"\\s*:\\s*\".*?\"", RegexOption.IGNORE_CASE),
        "\"access_token\":\"***\"",
    )
    s = s.replace(
        Regex("\"refresh_token\"\\s*:\\s*\".*?\"", RegexOption.IGNORE_CASE),
        "\"refresh_token\":\"***\"",
    )
    s = s.replace(
        Regex("\"uuid\"\\s*:\\s*\".*?\"", RegexOption.IGNORE_CASE),
        "\"uuid\":\"***\"",
    )
    s = s.replace(
        Regex("\"auth\"\\s*:\\s*\".*?\"", RegexOption.IGNORE_CASE),
        "\"auth\":\"***\"",
    )
    s = s.replace(
        Regex("\"publicKey\"\\s*:\\s*\".*?\"", RegexOption.IGNORE_CASE),
        "\"publicKey\":\"***\"",
    )
    s = s.replace(
        Regex("\"shortId\"\\s*:\\s*\".*?\"", RegexOption.IGNORE_CASE),
        "\"shortId\":\"***\"",
    )
    s = s.replace(
        Regex("\"spkiSha256\"\\s*:\\s*\".*?\"", RegexOption.IGNORE_CASE),
        "\"spkiSha256\":\"***\"",
    )
    // Consumes the header name plus the next two whitespace-separated tokens. "Authorization:
    // Bearer abc" becomes "Authorization: ***".
    s = s.replace(
        Regex("Authorization:\\s*\\S+\\s+\\S+", RegexOption.IGNORE_CASE),
        "Authorization: ***",
    )
    s = s.replace(
        Regex("\"client_pubkey\"\\s*:\\s*\".*?\"", RegexOption.IGNORE_CASE),
        "\"client_pubkey\":\"***\"",
    )
    s = s.replace(
        Regex("\"device_credential\"\\s*:\\s*\".*?\"", RegexOption.IGNORE_CASE),
        "\"device_credential\":\"***\"",
    )
    // Covers WireGuard-style key = value config text rather than JSON.
    s = s.replace(
        Regex("PrivateKey\\s*=\\s*\\S+", RegexOption.IGNORE_CASE),
        "PrivateKey = ***",
    )
    return s
}

/**
 * 为会话构建 `(baseUrl) -> VpnApi`：Retrofit + OkHttp，使用 [ApiJson]。
 *
 * 拦截器顺序：客户端标识头 → 主动刷新 → 注入 Authorization → 限流重放 → 服务目录（仅已预置时）。
 * 刷新请求走同一个 client（带 [RefreshCallMarker]，刷新与鉴权拦截器都放行它）。
 * [protector] 非空时，所有 socket 经它绕过本应用自己的 VPN。
 */
internal fun vpnApiFactory(
    store: KeyValueStore,
    identity: ClientIdentity,
    protector: SocketProtector? = null,
    discovery: DiscoveryResolver? = null,
): (String) -> VpnApi = { baseUrl ->
    lateinit var client: OkHttpClient
    val refresher = TokenRefresher(store, OkHttpRefreshTransport { client })
    client = OkHttpClient.Builder()
        .apply { if (protector != null) socketFactory(ProtectingSocketFactory(protector)) }
        .addInterceptor { chain ->
            val request = chain.request().newBuilder()
                .header(ClientIdentity.HEADER_PLATFORM, identity.platform)
                .header(ClientIdentity.HEADER_VERSION, identity.version)
                .header(ClientIdentity.HEADER_CHANNEL, identity.normalizedChannel())
                .header(ClientIdentity.HEADER_BUILD, identity.build.toString())
                .build()
            // header() replaces any value of the same name, and this runs first. Refresh requests
            // sent through this client therefore carry the identity headers too.
            chain.proceed(request)
        }
        .addInterceptor(ProactiveRefreshInterceptor(refresher))
        .addInterceptor(AuthInterceptor(store))
        .addInterceptor(RateLimitInterceptor())
        .apply { if (discovery != null) addInterceptor(DiscoveryInterceptor(discovery)) }
        .build()
    Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(ApiJson.json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(VpnApi::class.java)
}
