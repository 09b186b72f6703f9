// Stand-in backend (stubs/server): releases per platform and channel, published by test code.
// Serves the signed manifest (kind "update", metadata keys) with an ETag, the static
// immutable copy <platform>-<channel>.json with its .sha256, and the update file itself, a small
// file made at publish time whose SHA-256 the manifest carries. Also tells when a client is
// below the published minimum (upgrade_required).
package com.cyvara.vpn.stub

import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StubRelease(
    val version: String,
    val build: Long,
    val minSupported: String,
    val minSupportedBuild: Long?,
    val rolloutPercent: Int,
    val notesZh: String,
    val notesEn: String,
    val fileName: String,
    val file: ByteArray,
    val releaseDate: String = LocalDate.now(ZoneOffset.UTC).toString(),
)

class Updates(private val signer: DocumentSigner, private val base: () -> String) {
    private class Track(val latest: StubRelease, val fallback: StubRelease?, val documentVersion: Long)

    private val tracks = mutableMapOf<Pair<String, String>, Track>()
    private val files = mutableMapOf<String, ByteArray>()
    /** The static copy is signed once and kept, so the file and its .sha256 agree. */
    private val staticCopies = mutableMapOf<Pair<String, String>, Pair<Long, String>>()
    private var lastDocumentVersion = 0L

    fun publish(platform: String, channel: String, release: StubRelease) {
        val key = platform to channel
        lastDocumentVersion = maxOf(lastDocumentVersion + 1, System.currentTimeMillis())
        tracks[key] = Track(release, tracks[key]?.latest, lastDocumentVersion)
        files[release.fileName] = release.file
        staticCopies.remove(key)
    }

    /** True when the client's X-CyvaRa-* headers name a version or build below the published minimum. */
    fun requiresUpgrade(call: Call): Boolean {
        val platform = call.header("X-CyvaRa-Platform") ?: return false
        val channel = call.header("X-CyvaRa-Channel")?.trim()?.lowercase() ?: "stable"
        val latest = tracks[platform to channel]?.latest ?: return false
        val version = call.header("X-CyvaRa-Version")
        val build = call.header("X-CyvaRa-Build")?.toLongOrNull()?.takeIf { it > 0 }
        return (version != null && latest.minSupported.isNotEmpty() && compareVersions(version, latest.minSupported) < 0) ||
            (build != null && latest.minSupportedBuild != null && build < latest.minSupportedBuild)
    }

    fun api(call: Call): Reply {
        val platform = call.query["platform"].orEmpty()
        val channel = call.query["channel"].orEmpty()
        if (platform.isEmpty() || channel.isEmpty()) throw HttpError(400, "invalid_request", "缺少 platform 或 channel")
        val track = tracks[platform to channel] ?: throw HttpError(404, "no_release", "该通道暂无发布")
        val payload = payload(platform, channel, track)
        val etag = "\"" + hex(sha256(payload.toString().toByteArray())).take(32) + "\""
        if (call.header("If-None-Match")?.trim() == etag) return Reply(304, null, headers = mapOf("ETag" to etag))
        return Reply.json(signer.metadata(KIND, payload, track.documentVersion, LIFETIME), headers = mapOf("ETag" to etag))
    }

    /** `<platform>-<channel>.json` (a bare envelope) or its `.sha256`. */
    fun staticFile(name: String): Reply? {
        val match = STATIC.matchEntire(name) ?: return null
        val (platform, channel, digest) = match.destructured
        val key = platform to channel
        val track = tracks[key] ?: return null
        val nowSeconds = System.currentTimeMillis() / 1000
        val copy = staticCopies[key]?.takeIf { nowSeconds - it.first < 3600 }
            ?: (nowSeconds to signer.sign(KIND, payload(platform, channel, track), track.documentVersion, LIFETIME).toString())
                .also { staticCopies[key] = it }
        return if (digest.isEmpty()) Reply(200, copy.second.toByteArray())
        else Reply.text("${hex(sha256(copy.second.toByteArray()))}  $platform-$channel.json\n")
    }

    fun download(name: String): Reply? =
        files[name]?.let { Reply(200, it, "application/vnd.android.package-archive") }

    fun store(): Reply = Reply.text(
        tracks.entries.joinToString("\n", "CyvaRa releases\n") { (key, track) ->
            "${key.first} ${key.second}: ${track.latest.version} (${track.latest.build})"
        },
    )

    private fun payload(platform: String, channel: String, track: Track): JsonObject = buildJsonObject {
        put("platform", platform)
        put("channel", channel)
        put("min_supported", track.latest.minSupported)
        track.latest.minSupportedBuild?.let { put("min_supported_build", it) }
        put("store_url", "${base()}/store")
        put("check_interval_seconds", 21_600)
        put("latest", release(track.latest))
        track.fallback?.let { put("fallback", release(it)) }
    }

    private fun release(r: StubRelease): JsonObject = buildJsonObject {
        put("version", r.version)
        put("build", r.build)
        put("release_date", r.releaseDate)
        put("rollout_percent", r.rolloutPercent)
        put("notes_zh", r.notesZh)
        put("notes_en", r.notesEn)
        put("artifacts", JsonArray(listOf(buildJsonObject {
            put("abi", "universal")
            put("url", "${base()}/downloads/${r.fileName}")
            put("sha256", hex(sha256(r.file)))
        })))
    }

    companion object {
        const val KIND = "update"
        const val LIFETIME = 86_400L
        private val STATIC = Regex("([a-z0-9-]+)-([a-z]+)\\.json(\\.sha256)?")

        /** Dotted numeric compare: "1.10.0" > "1.9"; missing parts count as 0, suffixes are ignored. */
        fun compareVersions(a: String, b: String): Int {
            fun parts(v: String) = v.trim().removePrefix("v").split('.').map { p -> p.takeWhile(Char::isDigit).toLongOrNull() ?: 0L }
            val x = parts(a)
            val y = parts(b)
            for (i in 0 until maxOf(x.size, y.size)) {
                val c = x.getOrElse(i) { 0L }.compareTo(y.getOrElse(i) { 0L })
                if (c != 0) return c
            }
            return 0
        }
    }
}
