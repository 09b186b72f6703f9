/*
 * Resolves the list of API origins from a signed bootstrap document and keeps the last accepted
 * copy in the key-value store under a per-deployment key. origins() first checks the stored copy
 * and returns its origins straight away if the copy is still valid for more than a minute and no
 * refresh was asked for. Otherwise it tries each configured URL and each stored mirror, then DNS
 * TXT pointers, and passes every download through accept(). accept() verifies the download, stores
 * it and resets the backoff state. A failed round sets a jittered backoff, and during that backoff
 * only an unexpired stored copy is returned.
 */
package com.cyvara.vpn.core.crypto

import com.cyvara.vpn.core.store.KeyValueStore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit

/** Resolves API origins from a signed bootstrap directory and persists the last accepted copy. */
class DiscoveryResolver(
    private val config: DiscoveryConfig,
    private val store: KeyValueStore,
    private val now: () -> Long = { System.currentTimeMillis() / 1000 },
    private val txt: ((String) -> List<String>)? = null,
    private val fetch: ((String) -> String)? = null,
) {
    // Redirects and retries are off, so each location gets one request that must finish within
    // four seconds.
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(4, TimeUnit.SECONDS)
        .build()

    // Each deployment gets its own stored state, so separate configurations do not overwrite each
    // other's documents.
    private val stateKey = "cyvara.discovery.${config.deployment}"
    private var failures = 0
    private var retryAfter = 0L

    // This field is volatile because invalidate() is not synchronized and can set it while
    // origins() is running.
    @Volatile private var forceRefresh = false

    fun invalidate() { forceRefresh = true }

    @Synchronized
    @Throws(IOException::class)
    fun origins(): List<String> {
        val saved = store.get(stateKey)
            ?.let { Json.parseToJsonElement(it).jsonObject }
        // The stored version becomes the floor passed to every verify call, and it is 0 when
        // nothing is stored yet.
        val floor = saved?.get("version")?.jsonPrimitive?.long ?: 0
        val lastHash = saved?.get("hash")?.jsonPrimitive?.content
        var trusted: List<String>? = null
        var trustedExpiry = 0L
        val locations = config.urls.toMutableList()
        saved?.get("raw")?.jsonPrimitive?.content?.let { raw ->
            runCatching {
                val verified = SignedDocument.verify(raw, config, "bootstrap", floor, now())
                SignedDocument.validate(verified.payload)
                trusted = SignedDocument.list(verified.payload, "api_origins")
                trustedExpiry = verified.expiry
                // runCatching is inline, so this return leaves origins() itself; a fresh copy
                // skips the network entirely.
                if (!forceRefresh && verified.expiry > now() + 60) return trusted!!
                locations += SignedDocument.list(verified.payload, "mirrors")
            }
        }
        // While backing off, the network is not tried; the stored origins are returned only if
        // they have not expired yet.
        if (now() < retryAfter) {
            if (trusted != null && trustedExpiry <= now()) trusted = null
            return trusted ?: throw IOException("目录重试退避中")
        }
        // The delay doubles per consecutive failure and is capped at 60 seconds, plus 0–3 seconds
        // of jitter: failures 0,1,2,3 give 5,10,20,40 seconds, and 4 or more give min(60, 80) =
        // 60. The value is set before any attempt, and a success resets it through accept().
        retryAfter = now() + minOf(60, 5L shl minOf(failures++, 4)) + ThreadLocalRandom.current().nextLong(4)
        for (location in locations.distinct().take(8)) {
            try {
                return accept(load(location), floor, lastHash)
            } catch (e: Exception) {
                // Any other failure moves on to the next location, but an interrupted thread stops
                // the whole loop.
                if (Thread.currentThread().isInterrupted) throw IOException("Cancelled", e)
            }
        }
        // DNS pointers are tried only after every HTTP location has failed.
        recoverFromDns(floor, lastHash)?.let { return it }
        if (trusted != null && trustedExpiry <= now()) trusted = null
        return trusted ?: throw IOException("无法获得有效的已签名服务目录")
    }

    @Synchronized
    fun importArmor(text: String): List<String> {
        val raw = BootstrapArmor.decode(text)
        // A stored state that cannot be parsed is treated as absent here, whereas in origins() a
        // parse error propagates.
        val saved = store.get(stateKey)?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() }
        return accept(
            raw = raw,
            floor = saved?.get("version")?.jsonPrimitive?.long ?: 0,
            oldHash = saved?.get("hash")?.jsonPrimitive?.content,
        )
    }

    @Throws(IOException::class)
    private fun load(url: String): String {
        // Only the call's check on the URL matters here; its return value is not used.
        SignedDocument.url(url, origin = false)
        fetch?.invoke(url)?.let { return it }
        client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            require(response.isSuccessful)
            // A non-2xx status fails require(), and the caller's catch treats that like any other
            // download error.
            return SignedDocument.read(response.body ?: error("Missing body"))
        }
    }

    private fun accept(raw: String, floor: Long, oldHash: String?): List<String> {
        val verified = SignedDocument.verify(raw, config, "bootstrap", floor, now())
        SignedDocument.validate(verified.payload)
        val hash = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verified.payloadBytes),
        )
        // A document with the same version as the stored one is accepted only if its payload hash
        // is identical, unless nothing was stored before.
        require(verified.version != floor || oldHash == null || hash == oldHash) { "Same-version change" }
        val state = buildJsonObject {
            put("raw", raw); put("version", verified.version); put("hash", hash)
        }.toString()
        store.put(stateKey, state)
        // Success clears the refresh flag and the backoff, so the next origins() call can use the
        // stored copy again.
        forceRefresh = false
        failures = 0
        retryAfter = 0
        return SignedDocument.list(verified.payload, "api_origins")
    }

    @Throws(IOException::class)
    private fun recoverFromDns(floor: Long, oldHash: String?): List<String>? {
        val lookup = txt ?: return null
        if (config.dnsNames.isEmpty()) return null
        // Lookup failures count as no records, and pointers that trigger a bootstrap are dropped;
        // at most eight distinct URLs remain.
        val pointers = config.dnsNames.flatMap { name ->
            runCatching { lookup(name) }.getOrElse { emptyList() }
                .mapNotNull(BootstrapPointer::parse)
                .filterNot(BootstrapPointer::triggersBootstrap)
                .map(BootstrapPointer::url)
        }.distinct().take(8)
        for (url in pointers) {
            try { return accept(load(url), floor, oldHash) } catch (e: Exception) {
                if (Thread.currentThread().isInterrupted) throw IOException("Cancelled", e)
            }
        }
        return null
    }

    // Returns the configured URLs plus the mirrors from the stored document, verified with its
    // lifetime enforced; any failure leaves only the configured URLs.
    fun bootstrapLocations(): List<String> {
        val urls = config.urls.toMutableList()
        val saved = store.get(stateKey)?.let {
            runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull()
        }
        saved?.get("raw")?.jsonPrimitive?.content?.let { raw ->
            runCatching {
                val verified = SignedDocument.verify(
                    raw, config, "bootstrap", saved?.get("version")?.jsonPrimitive?.long ?: 0, now(), enforceLifetime = true,
                )
                urls += SignedDocument.list(verified.payload, "mirrors")
            }
        }
        return urls.distinct()
    }
}
