/*
 * Checks TransportCatalog.trustedIndex and CredentialErrors.interpret. For node n1, a verified
 * list with trusted transports yields exactly one hysteria2 entry: its port string reads as 8443,
 * and it carries its obfsPassword and certificate pin, while the unknown type is dropped. The same
 * result with transportsTrusted = false gives an empty index.
 */
package com.cyvara.vpn.core.transport

import com.cyvara.vpn.core.crypto.NodeListVerifyResult
import com.cyvara.vpn.core.crypto.NodeListVerifyStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TransportCatalogTest {
    @Test
    fun trustedNodeListYieldsHysteriaTransportAndCredentialsParse() {
        val payload = """{"nodes":[{"id":"n1","transports":[{"type":"hysteria2","port":"8443","server_name":"edge",""" +
            """"obfs":{"type":"salamander","password":"p"},"cert_public_key_sha256":"pin"},{"type":"unknown"}]}]}"""
        val verified = NodeListVerifyResult(NodeListVerifyStatus.VERIFIED, payload, "", transportsTrusted = true)
        val hy = TransportCatalog.trustedIndex(verified).getValue("n1").single()
        assertEquals(TransportKind.HYSTERIA2, hy.kind)
        assertEquals(8443, hy.port)
        assertEquals("p", hy.obfsPassword)
        assertEquals("pin", hy.certSha256)
        assertTrue(TransportCatalog.trustedIndex(verified.copy(transportsTrusted = false)).isEmpty())

        // A 200 body is expected to parse to Ready, turning the inner mtu string into the Int
        // 1300. A body that is not JSON gives Rejected even with status 200.
        val body = """{"vless-reality":{"uuid":"u"},"hysteria2":{"password":"h"},"inner":{"endpoint":"10.0.0.1:51820","mtu":"1300"}}"""
        val ready = CredentialErrors.interpret(200, body, null) as CredentialOutcome.Ready
        assertEquals("h", ready.secrets.hysteria2Password)
        assertEquals(TransportInner("10.0.0.1:51820", 1300), ready.secrets.inner)
        assertTrue(CredentialErrors.interpret(200, "not json", null) is CredentialOutcome.Rejected)
    }
}
