// Stand-in backend (stubs/server): a small working replacement for the VPN backend on 127.0.0.1,
// over HTTP and HTTPS (its own certificate in stubs/tls). Serves every call the client makes:
// accounts and tokens, me / entitlements / referrals, signed nodes and routing policy (HMAC with
// the shared secret, or P-256 documents when the request asks for the signed media type), the
// signed bootstrap and its mail form, sessions, the node host's edge admission, transport
// credentials and updates. All state is in memory. A new account is unpaid; only the test-only
// methods below change what an account may do.
package com.cyvara.vpn.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class StubServer(
    httpPort: Int = 0,
    httpsPort: Int = 0,
    /** The node-list / policy HMAC secret; the app gets the same one through its settings. */
    val hmacSecret: String = randomToken(24),
    /** The address served on and put into every URL and node endpoint handed out. */
    val host: String = "127.0.0.1",
    /** First WireGuard port of the nodes (one port per node). */
    wgPort: Int = 51820,
    stubsDir: File = File(System.getProperty("cyvara.stubs.dir") ?: "stubs"),
) : AutoCloseable {
    private val lock = Any()
    private val now: () -> Long = { System.currentTimeMillis() }
    private val startedAtSeconds = now() / 1000
    private val limiter = RateLimiter(now).apply { set("auth/login", 10, 60) }
    private val signer = DocumentSigner.load(File(stubsDir, "keys"))
    private val tlsPin: String
    private val http = HttpServer.create(InetSocketAddress(host, httpPort), 0)
    private val https = HttpsServer.create(InetSocketAddress(host, httpsPort), 0)
    private val pool = Executors.newFixedThreadPool(4) { Thread(it, "cyvara-stub").apply { isDaemon = true } }

    val httpBase: String get() = "http://$host:${http.address.port}"
    val httpsBase: String get() = "https://$host:${https.address.port}"
    /** The app's base URL setting for cleartext runs. */
    val apiBase: String get() = "$httpBase/api/v1/"
    val apiHttpsBase: String get() = "$httpsBase/api/v1/"
    val bootstrapUrl: String get() = "$httpsBase/d/bootstrap.json"

    private val accounts = Accounts(now, limiter)
    private val sessions = Sessions(
        host, now, limiter,
        listOf(
            StubNode("tokyo-1", "Tokyo 1", "JP", "Tokyo", wgPort, 0.35, offersTransports = true),
            StubNode("frankfurt-1", "Frankfurt 1", "DE", "Frankfurt", wgPort + 1, 0.52, offersTransports = true),
            StubNode("singapore-1", "Singapore 1", "SG", "Singapore", wgPort + 2, 0.18, offersTransports = false),
        ),
    )
    private val updates = Updates(signer) { httpsBase }
    private var policy: JsonObject = DEFAULT_POLICY

    init {
        val password = TLS_PASSWORD.toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(stubsDir, "tls/server.p12").inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        val certificate = keyStore.getCertificate(keyStore.aliases().nextElement())
        tlsPin = Base64.getEncoder().encodeToString(sha256(certificate.publicKey.encoded))
        https.httpsConfigurator = HttpsConfigurator(tls)
        for (server in listOf(http, https)) {
            server.createContext("/", ::handle)
            server.executor = pool
            server.start()
        }
    }

    fun stop() {
        http.stop(0)
        https.stop(0)
        pool.shutdownNow()
    }

    override fun close() = stop()

    /** The signed bootstrap document (kind "bootstrap"), naming this server's HTTPS origin. */
    fun bootstrapDocument(): String = signer.sign(
        "bootstrap",
        buildJsonObject { put("api_origins", strings(listOf(httpsBase))); put("mirrors", JsonArray(emptyList())) },
        startedAtSeconds,
        86_400,
    ).toString()

    /** The bootstrap as pasted from a mail. */
    fun bootstrapArmor(): String = armorBootstrap(bootstrapDocument())

    /** This server's discovery config in DiscoveryConfig.parse's format. */
    fun discoveryConfig(): String = signer.discoveryConfig(bootstrapUrl).toString()

    // ---- test-only state changes: no HTTP call, option or setting reaches these ----

    /** Test only: a paid subscription of [days] days carrying [bytes] of traffic. */
    fun grantTraffic(email: String, bytes: Long, days: Long = 30) = synchronized(lock) {
        val account = accounts.find(email)
        val now = now()
        if (!account.subscriptionActive(now)) account.subscriptionBytes = 0
        account.subscriptionExpiresAtMs = maxOf(now, account.subscriptionExpiresAtMs ?: 0L) + days * 86_400_000
        account.subscriptionBytes += bytes
        account.grants += Grant("admin_grant", days, bytes)
    }

    /** Test only: e.g. "suspended" or "banned"; "active" restores. */
    fun setAccountStatus(email: String, status: String) = synchronized(lock) { accounts.find(email).status = status }

    /** Test only: at most [max] calls per [windowSeconds] per caller on [route] (e.g. "updates"); null lifts it. */
    fun setRateLimit(route: String, max: Int?, windowSeconds: Long = 60) = synchronized(lock) {
        limiter.set(route, max, windowSeconds)
    }

    fun setPolicy(policy: JsonObject) = synchronized(lock) { this.policy = policy }

    /** Test only: publishes a release; the one it replaces becomes the manifest's fallback. */
    fun publishRelease(
        platform: String,
        channel: String,
        version: String,
        build: Long,
        minSupported: String = "",
        minSupportedBuild: Long? = null,
        rolloutPercent: Int = 100,
        notesZh: String = "版本 $version",
        notesEn: String = "Version $version",
        file: ByteArray = "CyvaRa stand-in update\nplatform=$platform\nchannel=$channel\nversion=$version\nbuild=$build\n".toByteArray(),
    ) = synchronized(lock) {
        updates.publish(
            platform, channel,
            StubRelease(
                version, build, minSupported, minSupportedBuild, rolloutPercent, notesZh, notesEn,
                "cyvara-$platform-$channel-$version-$build.apk", file,
            ),
        )
    }

    fun trafficRemaining(email: String): Long = synchronized(lock) { accounts.find(email).remaining(now()) }

    fun activeSessions(email: String): Int = synchronized(lock) { sessions.activeCount(accounts.find(email)) }

    // ---- HTTP ----

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val call = Call(exchange)
            synchronized(lock) { route(call) } ?: throw HttpError(404, "not_found", "没有这个资源")
        } catch (e: HttpError) {
            Reply.error(e)
        } catch (e: Exception) {
            Reply.error(HttpError(500, "internal_error", e.toString()))
        }
        runCatching { exchange.send(reply) }
    }

    private fun route(call: Call): Reply? {
        val path = call.path
        val api = path.indexOf("/api/v1/")
        if (api >= 0) return api(call, path.substring(api + "/api/v1/".length).trimEnd('/'))
        return when {
            call.method == "POST" && path == "/v1/admit" -> sessions.admit(call.json())
            call.method != "GET" -> null
            path == "/d/bootstrap.json" -> Reply(200, bootstrapDocument().toByteArray())
            path == "/d/bootstrap.txt" -> Reply.text(bootstrapArmor())
            path.startsWith("/d/") -> updates.staticFile(path.removePrefix("/d/"))
            path.startsWith("/downloads/") -> updates.download(path.removePrefix("/downloads/"))
            path == "/store" -> updates.store()
            else -> null
        }
    }

    private fun api(call: Call, route: String): Reply? {
        if (route != "updates" && updates.requiresUpgrade(call)) {
            throw HttpError(426, "upgrade_required", "当前版本已停止支持，请先更新")
        }
        val signed = call.header("Accept")?.contains(SIGNED_MEDIA) == true
        return when ("${call.method} $route") {
            "POST auth/register" -> accounts.register(call.json())
            "POST auth/login" -> accounts.login(call.json())
            "POST auth/refresh" -> accounts.refresh(call.json())
            "POST auth/logout" -> accounts.logout(call)
            "GET me" -> Reply.json(accounts.me(accounts.authenticate(call)))
            "GET me/entitlements" -> Reply.json(accounts.entitlements(accounts.authenticate(call)))
            "GET referrals/me" -> Reply.json(accounts.referral(accounts.authenticate(call), httpsBase))
            "GET nodes" -> accounts.authenticate(call).let { Reply.json(nodesDocument(signed)) }
            "GET routing/policy" -> accounts.authenticate(call).let { Reply.json(policyDocument(signed)) }
            "POST sessions/connect" -> sessions.connect(accounts.authenticate(call), call.json())
            "POST sessions/heartbeat" -> sessions.heartbeat(accounts.authenticate(call), call.json())
            "POST sessions/disconnect" -> sessions.disconnect(accounts.authenticate(call), call.json())
            "POST sessions/transport-credentials" -> sessions.transportCredentials(accounts.authenticate(call), call.json())
            "GET updates" -> limiter.check("updates", call.remote).let { updates.api(call) }
            else -> null
        }
    }

    /** Signed afresh at every request: HMAC form, or the P-256 metadata form for the signed media type. */
    private fun nodesDocument(signed: Boolean): JsonObject {
        val now = now()
        val payload = buildJsonObject {
            put("issued_at", iso(now))
            put("nodes", JsonArray(sessions.nodes.map { it.json(host, https.address.port, tlsPin, now + 3_600_000) }))
        }
        return if (signed) signer.metadata("nodes", payload, startedAtSeconds, 3600)
        else StubCanonical.withHmac(hmacSecret, payload)
    }

    private fun policyDocument(signed: Boolean): JsonObject {
        val now = now()
        val payload = JsonObject(policy + mapOf("issued_at" to JsonPrimitive(iso(now)), "expires_at" to JsonPrimitive(iso(now + 3_600_000))))
        val version = (policy["version"]?.jsonPrimitive?.longOrNull ?: 1L).coerceAtLeast(1L)
        return if (signed) signer.metadata("policy", payload, version, 3600)
        else StubCanonical.withHmac(hmacSecret, payload)
    }

    companion object {
        const val SIGNED_MEDIA = "application/vnd.cyvara.signed+json"
        const val TLS_PASSWORD = "cyvara-stub"

        val DEFAULT_POLICY: JsonObject = buildJsonObject {
            put("version", 2)
            put("dns", buildJsonObject {
                put("global", strings(listOf(Sessions.TUNNEL_DNS)))
                put("proxy", strings(listOf(Sessions.TUNNEL_DNS)))
                put("connect", strings(listOf(Sessions.TUNNEL_DNS)))
            })
            put("proxy_domains", strings(listOf("example.org", "*.example.net")))
            put("direct_domains", strings(listOf("lan", "local", "*.lan")))
            put("direct_cidrs", strings(listOf("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "127.0.0.0/8", "169.254.0.0/16")))
            put("proxy_cidrs", JsonArray(emptyList()))
            put("unknown_host_dns", "proxy")
        }
    }
}
