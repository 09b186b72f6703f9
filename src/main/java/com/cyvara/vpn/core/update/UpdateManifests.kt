package com.cyvara.vpn.core.update

import com.cyvara.vpn.core.crypto.DiscoveryConfig
import com.cyvara.vpn.core.crypto.SignedDocument
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The signed update document and the decision drawn from it.
 *
 * The document is a [SignedDocument] of kind [KIND], signed with one of the discovery config's
 * metadata keys. Its payload:
 * `{"platform":"android-apk","channel":"stable","min_supported":"1.0.0","min_supported_build":0,
 * "store_url":"https://…","check_interval_seconds":21600,"latest":{"version":"1.2.0","build":12,
 * "release_date":"2025-01-31","rollout_percent":100,"notes_zh":"…","notes_en":"…",
 * "artifacts":[{"abi":"universal","url":"https://…/app.apk","sha256":"<hex>"}]},"fallback":null}`.
 */
object UpdateManifests {
    const val KIND = "update"

    /** One concrete offer, a version and its build: what skip stores and later remembers. */
    fun offerKey(version: String, build: Long): String = "$version@$build"

    /**
     * Verifies [envelope] with the metadata keys at or above [floor] and checks that it is meant
     * for [platform] and [channel]. A cached copy ([trusted] = false) skips only the clock window,
     * so the document accepted earlier keeps deciding after it expires.
     */
    fun verify(
        envelope: String,
        discovery: DiscoveryConfig,
        platform: String,
        channel: String,
        floor: Long,
        now: Long,
        trusted: Boolean = true,
    ): UpdateManifest {
        val document = SignedDocument.verify(
            envelope, discovery.copy(keys = discovery.metadataKeys), KIND, floor, now, enforceLifetime = trusted,
        )
        val payload = document.payload
        val minBuild = payload.long("min_supported_build")
        val manifest = UpdateManifest(
            platform = payload.text("platform"),
            channel = payload.text("channel"),
            minSupported = payload.text("min_supported"),
            storeUrl = payload.text("store_url"),
            checkIntervalSeconds = payload.long("check_interval_seconds") ?: UpdateSchedule.DEFAULT_INTERVAL_SECONDS,
            latest = release(payload.getValue("latest").jsonObject),
            fallback = (payload["fallback"] as? JsonObject)?.let(::release),
            documentVersion = document.version,
            minSupportedBuild = minBuild ?: 0,
            minSupportedBuildSpecified = minBuild != null,
        )
        require(manifest.platform == platform && manifest.channel == channel) { "Update document for another track" }
        return manifest
    }

    /**
     * FORCED when [client] is below the minimum version or [currentBuild] below the minimum build
     * (the document's own when it names one, else [minSupportedBuild]); OPTIONAL when a newer
     * release with a package for this device is in its rollout and not the skipped offer; else
     * UP_TO_DATE. The latest release is offered first, the fallback when the latest does not fit.
     */
    fun decide(
        client: String,
        manifest: UpdateManifest?,
        serverMinSupported: String,
        deviceHash: String,
        skippedVersion: String?,
        track: UpdateTrack,
        deviceAbis: List<String>,
        channel: String,
        currentBuild: Long,
        minSupportedBuild: Long = 0,
    ): UpdateSnapshot {
        val minBuild = manifest?.takeIf { it.minSupportedBuildSpecified }?.minSupportedBuild ?: minSupportedBuild
        val forced = (serverMinSupported.isNotBlank() && compare(client, serverMinSupported) < 0) ||
            currentBuild < minBuild
        val offers = listOfNotNull(manifest?.latest, manifest?.fallback).filter {
            newer(it, client, currentBuild) && (!track.selfUpdate || artifact(it, deviceAbis) != null)
        }
        // A forced update takes any newer release; rollout and skip only hold back optional ones.
        val offer = if (forced) offers.firstOrNull() else offers.firstOrNull { inRollout(it, deviceHash) }
        val requirement = when {
            forced -> UpdateRequirement.FORCED
            offer == null || offerKey(offer.version, offer.build ?: 0) == skippedVersion -> UpdateRequirement.UP_TO_DATE
            else -> UpdateRequirement.OPTIONAL
        }
        val shown = offer?.takeIf { requirement != UpdateRequirement.UP_TO_DATE }
        return UpdateSnapshot(
            requirement = requirement,
            targetVersion = shown?.version,
            notesZh = shown?.notesZh.orEmpty(),
            notesEn = shown?.notesEn.orEmpty(),
            storeUrl = manifest?.storeUrl.orEmpty(),
            artifact = shown?.let { artifact(it, deviceAbis) },
            selfUpdate = track.selfUpdate,
            channel = channel,
            targetBuild = shown?.build ?: 0,
        )
    }

    private fun newer(release: UpdateRelease, client: String, build: Long): Boolean {
        val order = compare(release.version, client)
        return order > 0 || (order == 0 && release.build != null && release.build > build)
    }

    // The device's own ABIs in its order of preference, then a universal package.
    private fun artifact(release: UpdateRelease, abis: List<String>): UpdateArtifact? =
        abis.firstNotNullOfOrNull { abi -> release.artifacts.find { it.abi == abi } }
            ?: release.artifacts.find { it.abi == "universal" }

    // A stable bucket 0..99 per install and version, so a device stays in or out of one rollout.
    private fun inRollout(release: UpdateRelease, deviceHash: String): Boolean =
        ArtifactVerifier.sha256("$deviceHash:${release.version}".toByteArray()).take(8).toLong(16) % 100 <
            release.rolloutPercent

    // Dotted numeric versions, "1.10.0" above "1.9.2"; missing parts count as 0.
    private fun compare(a: String, b: String): Int {
        val x = parts(a)
        val y = parts(b)
        for (i in 0 until maxOf(x.size, y.size)) {
            val order = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (order != 0) return order
        }
        return 0
    }

    private fun parts(version: String): List<Long> =
        version.trim().removePrefix("v").split('.').map { it.takeWhile(Char::isDigit).toLongOrNull() ?: 0 }

    private fun release(json: JsonObject) = UpdateRelease(
        version = json.getValue("version").jsonPrimitive.content,
        build = json.long("build"),
        releaseDate = json.text("release_date"),
        rolloutPercent = (json.long("rollout_percent") ?: 100).toInt(),
        notesZh = json.text("notes_zh"),
        notesEn = json.text("notes_en"),
        artifacts = (json["artifacts"] as? JsonArray).orEmpty().map {
            val artifact = it.jsonObject
            UpdateArtifact(
                abi = artifact.text("abi").ifEmpty { "universal" },
                url = artifact.getValue("url").jsonPrimitive.content,
                sha256 = artifact.getValue("sha256").jsonPrimitive.content.lowercase(),
            )
        },
    )

    private fun JsonObject.text(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

    private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
}
