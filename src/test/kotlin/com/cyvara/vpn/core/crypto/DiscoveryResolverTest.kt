/*
 * Checks that DiscoveryResolver accepts a bootstrap document signed with the configured P-256 key
 * and refuses one whose payload differs from the signed bytes. The bootstrap helper builds the
 * document JSON and signs a newline-joined message over its header fields. The resolver helper
 * hands that one document to DiscoveryResolver through its fetch lambda, with a fixed clock and an
 * in-memory store.
 */
package com.cyvara.vpn.core.crypto

import com.cyvara.vpn.core.store.MemoryKeyValueStore
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DiscoveryResolverTest {
    /**
     * A fresh P-256 key pair for each test instance; its public half, base64 of the X.509
     * encoding, is the config's only key, under id k1.
     */
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    private val b64 = Base64.getEncoder()
    private val config = DiscoveryConfig(
        deployment = "test",
        keys = mapOf("k1" to b64.encodeToString(keys.public.encoded)),
        urls = listOf("https://127.0.0.1/bootstrap"),
    )
    /**
     * Fixed clock: the document is issued at 1_000_000 and expires 3600 later, at 1_003_600, so
     * now falls inside its window.
     */
    private val now = 1_000_000L

    /**
     * signedPayloadJson defaults to the embedded payload; passing another one yields a valid
     * signature over bytes the document does not carry.
     */
    private fun bootstrap(payloadJson: String, signedPayloadJson: String = payloadJson): String {
        val payload = b64.encodeToString(payloadJson.toByteArray())
        val signed = b64.encodeToString(signedPayloadJson.toByteArray())
        // The signed message is these nine lines in this order; every header value matches the
        // JSON below, so only the payload can disagree.
        val message = listOf("CyvaRa-document-v1", "P256-SHA256-DER-v1", "bootstrap", "test", "k1", "1", "$now", "${now + 3600}", signed)
            .joinToString("\n")
        val sig = Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.private); update(message.toByteArray()); b64.encodeToString(sign())
        }
        return """{"algorithm":"P256-SHA256-DER-v1","kind":"bootstrap","deployment_id":"test","key_id":"k1",""" +
            """"version":1,"issued_at":$now,"expires_at":${now + 3600},"payload":"$payload","signature":"$sig"}"""
    }

    private fun resolver(document: String) =
        DiscoveryResolver(config, MemoryKeyValueStore(), now = { now }, fetch = { document })

    @Test
    fun signedBootstrapGivesOriginsAndATamperedOneIsRefused() {
        val payload = """{"api_origins":["https://127.0.0.1:8443"],"mirrors":[]}"""
        assertEquals(listOf("https://127.0.0.1:8443"), resolver(bootstrap(payload)).origins())

        val forged = """{"api_origins":["https://forged.invalid"],"mirrors":[]}"""
        // The forged payload travels under a signature over the real one, so origins() must throw
        // IOException instead of returning the forged origin.
        assertThrows(IOException::class.java) { resolver(bootstrap(forged, signedPayloadJson = payload)).origins() }
    }
}
