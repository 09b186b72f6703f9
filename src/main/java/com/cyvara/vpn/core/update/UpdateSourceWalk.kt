package com.cyvara.vpn.core.update

import com.cyvara.vpn.core.api.RateLimit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

// ordered source walk: (1) the api sources in order, with the stored ETag.
// a 404 means this instance has no release for the track — keep walking the other
// sources instead of aborting; (2) static sha256-verified file fallbacks
// (<platform>-<channel>.json + its .sha256). unified failure otherwise.
object UpdateSourceWalk {

    fun fetch(
        apiBases: List<String>,
        fileBases: List<String>,
        platform: String,
        channel: String,
        current: String,
        floor: Long,
        etag: String?,
        pointer: UpdatePointer?,
        transport: UpdateTransport,
        allowCleartext: Boolean,
        hidden: String = "",
        build: Long = 0,
        delay: (Long) -> Unit = { Thread.sleep(it) }
    ): UpdateFetchOutcome {
        // api URLs containing the non-empty hidden marker are skipped
        var reported404 = false
        for (api in apiBases.distinct()) {
            val url = UpdateUrls.api(api, platform, channel, current, build)
            if (!allowed(url, allowCleartext)) continue
            if (hidden.isNotEmpty() && url.contains(hidden)) continue
            // a 429 is waited out (honoring Retry-After / ratelimit-reset) and retried, capped
            val r = fetchApi(url, etag, transport, delay)
            when (r) {
                is UpdateFetchOutcome.Ready, UpdateFetchOutcome.Unchanged -> return r
                UpdateFetchOutcome.NoRelease -> reported404 = true  // try the next api / files
                is UpdateFetchOutcome.Throttled -> return r           // reported, no silent walk-away
                UpdateFetchOutcome.Failed -> Unit                     // next api source
            }
        }
        val fromHint = pointer != null && pointer.platform == platform &&
            pointer.channel == channel && pointer.version > floor
        for (fileBase in fileBases.distinct()) {
            val fileUrl = UpdateUrls.file(fileBase, platform, channel)
            if (!allowed(fileUrl, allowCleartext)) continue
            val file = transport.get(fileUrl, null)
            val body = file.body
            if (file.code != 200 || body == null) continue
            val actual = ArtifactVerifier.sha256(body.toByteArray())
            val digest = if (fromHint) pointer!!.sha256 else
                transport.get(UpdateUrls.fileDigest(fileBase, platform, channel), null).body
                    ?.trim()?.split(Regex("\\s+"))?.firstOrNull()?.lowercase()
            if (digest != null && actual == digest) {
                return UpdateFetchOutcome.Ready(body, file.etag)
            }
        }
        // a 404 means this instance simply has no release on this track yet and no
        // file source beat it; anything else is a failure.
        val allNoRelease = reported404 && apiBases.isNotEmpty()
        return if (allNoRelease) UpdateFetchOutcome.NoRelease else UpdateFetchOutcome.Failed
    }

    // drive the api fetch through our throttle handling: a Throttled result (HTTP 429
    // with the server-advised retry-after / ratelimit-reset) is auto-waited out
    // (capped at 3 tries) and re-fetched with the same etag.
    private fun fetchApi(
        url: String,
        etag: String?,
        transport: UpdateTransport,
        delay: (Long) -> Unit
    ): UpdateFetchOutcome {
        var last: UpdateFetchOutcome = UpdateFetchOutcome.Failed  // unreachable; computed below
        repeat(3) { attempt ->
            val r = interpret(transport.get(url, etag))
            last = r
            if (r !is UpdateFetchOutcome.Throttled) return r
            if (attempt == 2) return r        // out of retries — report it
            if (!RateLimit.shouldAutoRetry(r.retryAfterHeader, r.rateLimitReset)) return r
            delay(RateLimit.cooldownMs(r.retryAfterHeader, r.rateLimitReset))
        }
        return last
    }

    // one api response -> envelope | unchanged | throttled | no-release | failed.
    // a throttle (429) carries its retry hints up so the source walk can honor the
    // server's own timing instead of firing blind.
    private fun interpret(t: UpdateFetch): UpdateFetchOutcome = when (t.code) {
        200 -> {
            val body = t.body ?: return UpdateFetchOutcome.Failed
            val envelope = envelopeOf(body)
            if (envelope == null) UpdateFetchOutcome.Failed
            else UpdateFetchOutcome.Ready(envelope, t.etag)
        }
        304 -> UpdateFetchOutcome.Unchanged
        404 -> UpdateFetchOutcome.NoRelease  // this instance has no release for the track
        429 -> UpdateFetchOutcome.Throttled(
            retryAfterHeader = t.retryAfterHeader ?: t.retryAfterSeconds?.toString(),
            rateLimitReset = t.rateLimitReset
        )
        else -> UpdateFetchOutcome.Failed
    }

    // the api returns {"signed_document":{...},...}; the static file returns a bare
    // envelope. normalize to the envelope json, or null if it is neither.
    fun envelopeOf(body: String): String? {
        val obj = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return null
        obj["signed_document"]?.let { return it.toString() }
        return if (obj.containsKey("payload") && obj.containsKey("signature")) body else null
    }

    private fun allowed(url: String, allowCleartext: Boolean): Boolean =
        url.startsWith("https://") || (allowCleartext && url.startsWith("http://"))
}
