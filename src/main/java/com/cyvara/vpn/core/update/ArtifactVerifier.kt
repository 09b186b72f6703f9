package com.cyvara.vpn.core.update

import com.cyvara.vpn.core.crypto.HmacSha256
import java.security.MessageDigest

object ArtifactVerifier {
    /** Lowercase hex SHA-256 of [bytes], the form update files and their .sha256 companions use. */
    fun sha256(bytes: ByteArray): String = HmacSha256.toHex(MessageDigest.getInstance("SHA-256").digest(bytes))
}
