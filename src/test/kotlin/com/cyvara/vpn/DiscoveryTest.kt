/*
 * Checks how AppContainer verifies discovery data served by a StubServer. Node lists and routing
 * policy signed with the server's keys verify. Lists checked against another EC key, or against a
 * wrong HMAC secret, are refused. Importing a bootstrap armor moves API calls to its origin. Each
 * test builds its own containers on the shared application, whose preferences the init block wipes
 * first.
 */
package com.cyvara.vpn

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.cyvara.vpn.core.crypto.DiscoveryConfig
import com.cyvara.vpn.core.crypto.NodeListSignatureException
import com.cyvara.vpn.core.policy.PolicySource
import com.cyvara.vpn.core.session.SessionRepository
import com.cyvara.vpn.stub.StubServer
import java.net.ServerSocket
import java.security.KeyPairGenerator
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Signed discovery as the AppContainer joins it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    private val server = StubServer()
    private val app = ApplicationProvider.getApplicationContext<VpnApp>()
    private val config = DiscoveryConfig.parse(server.discoveryConfig())

    init {
        // A fresh install: nothing from the container VpnApp built at start.
        app.getSharedPreferences("cyvara", Context.MODE_PRIVATE).edit().clear().commit()
    }

    @After
    fun stop() = server.stop()

    @Test
    fun nodesAndPolicySignedByTheStandInVerifyAndAnotherKeyIsRefused() = runBlocking {
        // A fresh 256-bit EC public key, X.509-encoded and Base64, that signed nothing the server
        // serves.
        val otherKey = Base64.getEncoder().encodeToString(
            KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().public.encoded,
        )
        // The bootstrap still verifies; the nodes and policy documents' key is another one.
        val forged = config.copy(metadataKeys = config.metadataKeys.mapValues { otherKey })
        val refusing = AppContainer(app, forged, server.apiHttpsBase).session
        // Signing up fetches the node list, which is refused.
        assertThrows(NodeListSignatureException::class.java) {
            runBlocking { refusing.register("keys@example.com", "secret-123") }
        }
        // Registration succeeded before the refused node fetch, so the session is signed in yet
        // holds no node list.
        assertTrue(refusing.isSignedIn() && refusing.snapshot.value.nodes == null)
        refusing.refreshPolicy()
        // The refused remote policy is not taken, and the snapshot falls back to the bundled one.
        assertEquals(PolicySource.BUNDLED, refusing.snapshot.value.routingPolicy?.source)

        // The unchanged config against the same server shows that the key alone caused the
        // refusal.
        assertListsVerify(AppContainer(app, config, server.apiHttpsBase).session)
    }

    /** The node list and the routing policy are fetched and verify. */
    private suspend fun assertListsVerify(session: SessionRepository) {
        session.refreshNodes()
        session.refreshPolicy()
        assertTrue(session.snapshot.value.nodes!!.verified)
        val policy = session.snapshot.value.routingPolicy!!
        assertTrue(policy.verified && policy.source != PolicySource.BUNDLED)
    }

    @Test
    fun withoutProvisionedDiscoveryTheListsVerifyWithTheServersHmacSecretAndAWrongOneIsRefused() = runBlocking {
        // With no discovery provisioned, the session's HMAC secret is what the node list is
        // checked against.
        val session = AppContainer(app, DiscoveryConfig("", emptyMap(), emptyList()), server.apiHttpsBase).session
        // The secret as the sign-in and Settings screens save it.
        session.updateNodesHmacSecret("not-the-servers-secret")
        val refused = assertThrows(NodeListSignatureException::class.java) {
            runBlocking { session.register("hmac@example.com", "secret-123") }
        }
        assertEquals("节点列表 HMAC-SHA256 校验失败，已拒绝使用（可能被篡改或密钥不匹配）。", refused.message)
        // The refusal's message is also what the snapshot exposes as lastError, and no list is
        // kept.
        assertEquals(refused.message, session.snapshot.value.lastError)
        assertNull(session.snapshot.value.nodes)

        // Saving the server's secret on the same session is enough for both lists to verify.
        session.updateNodesHmacSecret(server.hmacSecret)
        assertListsVerify(session)
    }

    @Test
    fun importedBootstrapMailMovesApiCallsToItsOriginAndAGarbledOneChangesNothing() = runBlocking {
        // The shipped bootstrap location serves nothing, and nothing listens at the base URL.
        val unreachable = config.copy(urls = listOf("${server.httpsBase}/d/missing.json"))
        // Binding port 0 and closing the socket at once leaves a local port with no listener, so
        // calls to the base URL fail.
        val closedPort = ServerSocket(0).use { it.localPort }
        val container = AppContainer(app, unreachable, "https://${server.host}:$closedPort/api/v1/")
        suspend fun signUp() = runCatching { container.session.register("mail@example.com", "secret-123") }
        assertTrue(signUp().isFailure)

        val armor = server.bootstrapArmor()
        // The armor's second line is taken as its body. Reversing it garbles the content, and the
        // import throws without changing where calls go.
        val body = armor.lines()[1]
        assertThrows(IllegalArgumentException::class.java) {
            container.importBootstrapArmor(armor.replace(body, body.reversed()))
        }
        assertTrue(signUp().isFailure)
        assertFalse(container.session.isSignedIn())

        container.importBootstrapArmor(armor)
        // After the valid import, API calls reach the server at the armor's origin, so sign-up
        // succeeds.
        assertTrue(signUp().isSuccess)
        assertTrue(container.session.isSignedIn())
    }
}
