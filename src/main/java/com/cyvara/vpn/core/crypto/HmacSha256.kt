/*
 * Computes HMAC-SHA256 with javax.crypto, renders digests as lowercase hex, parses received
 * signatures back into 32 raw bytes and compares two MACs. Verification digests the payload,
 * decodes the signature and passes both to equalMac.
 */
package com.cyvara.vpn.core.crypto

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** HMAC-SHA256 工具。 */
object HmacSha256 {
    const val ALGORITHM = "HmacSHA256"

    const val DIGEST_BYTES: Int = 32

    /**
     * A new Mac is built per call, so no state is shared between calls; SecretKeySpec throws on an
     * empty secret.
     */
    fun digest(secret: ByteArray, message: ByteArray): ByteArray {
        val mac = Mac.getInstance(ALGORITHM)
        mac.init(SecretKeySpec(secret, ALGORITHM))
        return mac.doFinal(message)
    }

    fun hex(secret: String, messageUtf8: String): String =
        hex(secret.encodeToByteArray(), messageUtf8.encodeToByteArray())

    fun hex(secret: ByteArray, message: ByteArray): String = toHex(digest(secret, message))

    /**
     * Masking with 0xFF keeps negative bytes unsigned, so byte -1 prints as "ff".
     */
    fun toHex(bytes: ByteArray): String = bytes.joinToString("") { b -> "%02x".format(b.toInt() and 0xFF) }

    /**
     * 解析 `signature` 字段（可带 `sha256=` 等前缀）：
     * - 64 位 hex（大小写均可）
     * - Base64 / Base64URL
     */
    fun decodeMac(signature: String): ByteArray? {
        val trimmed = signature.trim()
        if (trimmed.isEmpty()) return null
        val normalized = trimmed.removePrefix("sha256=")
            .removePrefix("SHA256=")
            .removePrefix("HMAC-SHA256=")
            .removePrefix("hmac-sha256=")
            .trim()
        // Exactly 64 hex characters are read as hex; e.g. "sha256=" plus 64 hex digits gives 32
        // bytes.
        if (normalized.length == DIGEST_BYTES * 2 && normalized.all { it.isHex() }) {
            return ByteArray(DIGEST_BYTES) { index ->
                normalized.substring(index * 2, index * 2 + 2).toInt(16).toByte()
            }
        }
        val standardized = normalized
            .replace('-', '+')
            .replace('_', '/')
        // URL-safe characters are mapped to standard Base64 first; the URL decoder on the unmapped
        // text runs only if that throws.
        val decoded = runCatching { Base64.getDecoder().decode(standardized) }
            .getOrElse {
                runCatching { Base64.getUrlDecoder().decode(normalized) }.getOrNull()
            } ?: return null
        // Anything not exactly 32 bytes is rejected; a padded 44-character Base64 string decodes
        // to 32.
        return if (decoded.size == DIGEST_BYTES) decoded else null
    }

    fun equalMac(expected: ByteArray, actual: ByteArray): Boolean {
        if (expected.size != actual.size) return false
        return MessageDigest.isEqual(expected, actual)
    }

    private fun Char.isHex(): Boolean = lowercaseChar().let { c ->
        c in '0'..'9' || c in 'a'..'f'
    }
}
