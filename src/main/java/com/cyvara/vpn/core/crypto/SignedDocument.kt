/*
 * Accepts a signed JSON document only after its size, nesting, envelope fields, time window and
 * P-256 ECDSA signature pass, then parses the base64 payload it carries. metadata runs this check
 * on an embedded signed_document and requires the surrounding unsigned fields to match the signed
 * payload. read and checkJson bound input size and nesting before anything is parsed, and validate
 * checks the origin and mirror lists inside a payload.
 */
package com.cyvara.vpn.core.crypto

import java.io.ByteArrayOutputStream
import java.net.URI
import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.ResponseBody

object SignedDocument {
    const val MEDIA = "application/vnd.cyvara.signed+json"
    /**
     * Byte limit shared by read and checkJson, 256 KiB.
     */
    const val MAX = 262_144

    data class Verified(
        val payload: JsonObject,
        val version: Long,
        val expiry: Long,
        val payloadBytes: ByteArray,
    )

    /**
     * floor rejects versions older than one already accepted, and now is in epoch seconds.
     * enforceLifetime=false skips only the time-window test; the one-day lifetime cap still
     * applies. Example: issued=now-100 and expires=now+3600 give a lifetime of 3700, which passes.
     */
    fun verify(
        raw: String,
        config: DiscoveryConfig,
        kind: String,
        floor: Long = 0,
        now: Long = System.currentTimeMillis() / 1000,
        enforceLifetime: Boolean = true,
    ): Verified {
        checkJson(raw)
        val signed = Json.parseToJsonElement(raw).jsonObject
        fun text(key: String) = signed.getValue(key).jsonPrimitive.content
        val version = text("version").toLong()
        val issued = text("issued_at").toLong()
        val expires = text("expires_at").toLong()
        /**
         * Allows issued_at up to 120 s in the future for clock skew and at most one day in the
         * past, and the document must not yet be expired.
         */
        val timeBound = issued >= now - 86_400 && issued <= now + 120 && expires > now
        val lifetime = expires - issued
        if (text("algorithm") != "P256-SHA256-DER-v1" ||
            text("kind") != kind ||
            text("deployment_id") != config.deployment ||
            version < 1 || version < floor || expires <= issued ||
            lifetime > 86_400 || (enforceLifetime && !timeBound)
        ) throw IllegalArgumentException("Untrusted or expired document")
        val decoder = Base64.getDecoder()
        /**
         * An unknown key_id throws IllegalStateException rather than IllegalArgumentException.
         */
        val keyData = config.keys[text("key_id")] ?: throw IllegalStateException("Unknown key")
        val key = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(decoder.decode(keyData))) as ECPublicKey
        /**
         * Only the field size is checked, so any 256-bit curve passes.
         */
        require(key.params.curve.field.fieldSize == 256) { "P256 required" }
        /**
         * The signed message includes the expected kind and deployment and the payload as base64
         * text, so a document signed for another kind or deployment fails verification.
         */
        val message = listOf(
            "CyvaRa-document-v1", text("algorithm"), kind, config.deployment,
            text("key_id"), version.toString(), issued.toString(), expires.toString(), text("payload"),
        ).joinToString("\n")
        val valid = Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(message.toByteArray())
            verify(decoder.decode(text("signature")))
        }
        if (!valid) throw IllegalArgumentException("Invalid signature")
        val payloadBytes = decoder.decode(text("payload"))
        val payloadRaw = String(payloadBytes)
        checkJson(payloadRaw)
        return Verified(Json.parseToJsonElement(payloadRaw).jsonObject, version, expires, payloadBytes)
    }

    fun metadata(
        root: JsonElement,
        config: DiscoveryConfig,
        kind: String,
        now: Long = System.currentTimeMillis() / 1000,
    ): String {
        val response = root.jsonObject
        // The metadata keys replace the regular key set, and no version floor is applied.
        val verified = verify(response["signed_document"].toString(), config.copy(keys = config.metadataKeys), kind, now = now)
        val outside = JsonObject(response.filterKeys { it != "signed_document" })
        // Every top-level field except signed_document must equal the signed payload. JsonObject
        // equality compares contents, so key order does not matter.
        if (verified.payload != outside) throw IllegalArgumentException("Metadata mismatch")
        return verified.payload.toString()
    }

    fun url(raw: String, origin: Boolean) {
        val uri = URI(raw)
        val valid = uri.scheme == "https" && !uri.host.isNullOrEmpty() &&
            uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null &&
            raw.none { it.isWhitespace() || it == '\\' } &&
            (!origin || uri.rawPath.isNullOrEmpty() || uri.rawPath == "/")
        if (!valid) throw IllegalArgumentException("Invalid HTTPS URL")
    }

    fun list(payload: JsonObject, key: String) =
        payload.getValue(key).jsonArray.map { it.jsonPrimitive.content }

    fun validate(payload: JsonObject) {
        val origins = list(payload, "api_origins")
        val mirrors = list(payload, "mirrors")
        // Requires one to eight origins and zero to eight mirrors.
        require(origins.size in 1..8 && mirrors.size <= 8)
        origins.forEach { url(it, true) }
        mirrors.forEach { url(it, false) }
    }

    /**
     * Counts bracket depth outside string literals and skips escaped characters; full syntax is
     * left to the JSON parser.
     */
    fun checkJson(raw: String) {
        if (raw.toByteArray().size > MAX) throw IllegalArgumentException("Response too large")
        var depth = 0
        var inString = false
        var escape = false
        raw.forEach {
            if (inString) {
                if (escape) escape = false else if (it == '\\') escape = true else if (it == '"') inString = false
            } else if (it == '"') inString = true
            else if (it == '[' || it == '{') require(++depth <= 64) { "JSON nesting exceeds limit" }
            else if (it == ']' || it == '}') depth--
        }
    }

    fun read(body: ResponseBody): String {
        val bytes = ByteArrayOutputStream()
        body.byteStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Stops before the buffer would grow past MAX, so an oversized body is never fully
                // held in memory.
                if (bytes.size() + read > MAX) throw IllegalArgumentException("Response too large")
                bytes.write(buffer, 0, read)
            }
        }
        return bytes.toString("UTF-8").also(::checkJson)
    }
}
