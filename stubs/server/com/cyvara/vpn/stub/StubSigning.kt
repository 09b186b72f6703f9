// Stand-in backend (stubs/server): signing for the stand-in server. HMAC-SHA256 over canonical
// JSON with the shared secret, P-256 signed documents in the envelope the client verifies, and
// the armored mail form of a signed bootstrap. Written from the client's verifiers as the spec.
package com.cyvara.vpn.stub

import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object StubCanonical {
    /** Sorted keys, no whitespace, numbers as written, U+2028/U+2029 escaped; top-level signature left out. */
    fun payload(root: JsonObject): String =
        write(JsonObject(root.filterKeys { it != "signature" }))
            .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")

    private fun write(element: JsonElement): String = when (element) {
        is JsonPrimitive -> element.toString()
        is JsonArray -> element.joinToString(",", "[", "]") { write(it) }
        is JsonObject -> element.keys.sorted()
            .joinToString(",", "{", "}") { JsonPrimitive(it).toString() + ":" + write(element.getValue(it)) }
    }

    fun hmacHex(secret: String, root: JsonObject): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret.trim().toByteArray(), "HmacSHA256"))
        return hex(mac.doFinal(payload(root).toByteArray()))
    }

    /** The object with its HMAC added under `signature`. */
    fun withHmac(secret: String, root: JsonObject): JsonObject =
        JsonObject(root + ("signature" to JsonPrimitive(hmacHex(secret, root))))
}

fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) }

fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

/** Signs documents with the P-256 key pair kept in stubs/keys. */
class DocumentSigner(
    private val key: PrivateKey,
    /** Base64 X.509 SubjectPublicKeyInfo, the form DiscoveryConfig holds. */
    val publicKeyBase64: String,
    val keyId: String = KEY_ID,
    val deployment: String = DEPLOYMENT,
) {
    fun sign(kind: String, payload: JsonObject, version: Long, lifetimeSeconds: Long): JsonObject {
        val issued = System.currentTimeMillis() / 1000
        val expires = issued + lifetimeSeconds
        val encoded = Base64.getEncoder().encodeToString(payload.toString().toByteArray())
        val message = listOf(
            "CyvaRa-document-v1", ALGORITHM, kind, deployment, keyId,
            version.toString(), issued.toString(), expires.toString(), encoded,
        ).joinToString("\n")
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(key)
            update(message.toByteArray())
            sign()
        }
        return buildJsonObject {
            put("algorithm", ALGORITHM)
            put("kind", kind)
            put("deployment_id", deployment)
            put("key_id", keyId)
            put("version", version)
            put("issued_at", issued)
            put("expires_at", expires)
            put("payload", encoded)
            put("signature", Base64.getEncoder().encodeToString(signature))
        }
    }

    /** The metadata form: the payload's fields in the clear beside the signed envelope. */
    fun metadata(kind: String, payload: JsonObject, version: Long, lifetimeSeconds: Long): JsonObject =
        JsonObject(payload + ("signed_document" to sign(kind, payload, version, lifetimeSeconds)))

    /** DiscoveryConfig.parse's format for a deployment served from [bootstrapUrl]. */
    fun discoveryConfig(bootstrapUrl: String): JsonObject = buildJsonObject {
        put("deployment_id", deployment)
        put("public_keys", buildJsonObject { put(keyId, publicKeyBase64) })
        put("metadata_public_keys", buildJsonObject { put(keyId, publicKeyBase64) })
        put("bootstrap_urls", JsonArray(listOf(JsonPrimitive(bootstrapUrl))))
    }

    companion object {
        const val ALGORITHM = "P256-SHA256-DER-v1"
        const val KEY_ID = "stub-p256-1"
        const val DEPLOYMENT = "cyvara-stub"

        fun load(keysDir: File): DocumentSigner {
            val private = pem(File(keysDir, "discovery-p256.pem"))
            val public = pem(File(keysDir, "discovery-p256.pub.pem"))
            val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(private))
            return DocumentSigner(key, Base64.getEncoder().encodeToString(public))
        }

        private fun pem(file: File): ByteArray =
            Base64.getMimeDecoder().decode(file.readLines().filterNot { it.startsWith("-----") }.joinToString(""))
    }
}

/** The mail form of a signed bootstrap, as BootstrapArmor reads it. */
fun armorBootstrap(document: String): String {
    val body = Base64.getMimeEncoder(64, byteArrayOf('\n'.code.toByte())).encodeToString(document.toByteArray())
    return "-----BEGIN CYVARA SIGNED BOOTSTRAP-----\n$body\n-----END CYVARA SIGNED BOOTSTRAP-----\n"
}
