package com.cyvara.vpn.core.api

import com.cyvara.vpn.core.crypto.DiscoveryInterceptor
import com.cyvara.vpn.core.crypto.DiscoveryResolver
import com.cyvara.vpn.core.store.KeyValueStore
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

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
