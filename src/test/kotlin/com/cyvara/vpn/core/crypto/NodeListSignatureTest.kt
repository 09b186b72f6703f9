/*
 * Checks HmacSha256NodeListVerifier on a parsed node list. The signed helper adds a signature
 * field computed by signRoot over the unsigned root with a given secret. The test expects VERIFIED
 * under the shared secret, INVALID_SIGNATURE after a field changes or under another secret, and
 * MISSING_SIGNATURE without the field.
 */
package com.cyvara.vpn.core.crypto

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

class NodeListSignatureTest {
    private val list = Json.parseToJsonElement(
        """{"nodes":[{"id":"n1","host":"127.0.0.1","port":51820}],"issued_at":1}""",
    ) as JsonObject

    private fun signed(secret: String) =
        JsonObject(list + ("signature" to JsonPrimitive(HmacSha256NodeListVerifier.signRoot(secret, list))))

    @Test
    fun hmacSignedListVerifiesAndTamperedOrForeignOneFails() {
        val verifier = HmacSha256NodeListVerifier { "shared-secret" }
        assertEquals(NodeListVerifyStatus.VERIFIED, verifier.verify(signed("shared-secret")).status)

        // issued_at is replaced after signing, so the stored signature no longer matches the
        // content.
        val tampered = JsonObject(signed("shared-secret") + ("issued_at" to JsonPrimitive(2)))
        assertEquals(NodeListVerifyStatus.INVALID_SIGNATURE, verifier.verify(tampered).status)
        assertEquals(NodeListVerifyStatus.INVALID_SIGNATURE, verifier.verify(signed("other")).status)
        assertEquals(NodeListVerifyStatus.MISSING_SIGNATURE, verifier.verify(list).status)
    }
}
