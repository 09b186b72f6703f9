/*
 * Exercises updating against a StubServer: signed release checks, dismissing and skipping an
 * offer, and forced updates that block connecting. It also covers the self-update download with
 * its hash check and sources given as bases ending in a slash. container builds a full
 * AppContainer on the server's discovery config; building another on the same Application models a
 * restarted process. center builds a bare UpdateCenter whose transport wraps OkHttpUpdateTransport
 * with a hook. Each test first publishes a release, through publish or the server directly, and
 * only then checks.
 */
package com.cyvara.vpn.update

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.test.core.app.ApplicationProvider
import com.cyvara.vpn.AppContainer
import com.cyvara.vpn.BuildConfig
import com.cyvara.vpn.core.crypto.DiscoveryConfig
import com.cyvara.vpn.core.session.ConnectionPhase
import com.cyvara.vpn.core.store.MemoryKeyValueStore
import com.cyvara.vpn.core.update.OkHttpUpdateTransport
import com.cyvara.vpn.core.update.UpdateCenter
import com.cyvara.vpn.core.update.UpdateRequirement
import com.cyvara.vpn.core.update.UpdateTrack
import com.cyvara.vpn.core.update.UpdateTransport
import com.cyvara.vpn.stub.StubServer
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateFlowTest {
    private val server = StubServer()
    /**
     * The Config annotation makes this a plain Application, and each test builds its AppContainers
     * itself.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun stop() = server.stop()

    /** The app's container provisioned with the stand-in's discovery config; a new one is a restarted process. */
    private fun container() =
        AppContainer(app, DiscoveryConfig.parse(server.discoveryConfig()), server.apiHttpsBase, "${server.httpsBase}/billing")

    /**
     * Publishes 0.2.0 with version code 11 on the android-apk stable channel, with the given
     * minimum and file bytes.
     */
    private fun publish(minSupported: String = "", file: ByteArray = "0.2.0 package".toByteArray()) =
        server.publishRelease("android-apk", "stable", "0.2.0", 11, minSupported = minSupported, file = file)

    @Test
    fun newerReleaseOffersBannerThatLaterHidesAndSkipKeepsHidden() {
        publish()
        // A newer release is an OPTIONAL offer that is neither dismissed nor blocking connect.
        val updates = container().updates.apply { check() }
        assertEquals(UpdateRequirement.OPTIONAL, updates.state.value.requirement)
        assertEquals("0.2.0", updates.state.value.targetVersion)
        assertFalse(updates.state.value.dismissed || updates.blocksConnect())

        // later hides the offer, and it stays dismissed through the next check.
        updates.later()
        updates.check()
        assertTrue(updates.state.value.dismissed)

        updates.skip()
        // A new process keeps the skip: the same offer stays hidden after a fresh check.
        val restarted = container().updates.apply { check() }
        // The skipped 0.2.0 now counts as up to date, not merely dismissed.
        assertEquals(UpdateRequirement.UP_TO_DATE, restarted.state.value.requirement)
    }

    @Test
    fun minimumAboveTheAppForcesAndBlocksConnectingUnlessTampered() {
        publish(minSupported = "0.2.0")
        // The payload's minimum is lowered in transit: the signature no longer holds, nothing changes.
        val real = OkHttpUpdateTransport()
        // Passes each response through, with only its body rewritten by lowerMinimum.
        val tampering = object : UpdateTransport {
            override fun get(url: String, etag: String?) = real.get(url, etag).let { it.copy(body = it.body?.let(::lowerMinimum)) }
        }
        // A bare UpdateCenter on its own in-memory store, the build's version and an x86_64 ABI
        // list, reading the server's https base as its only API source.
        val fooled = UpdateCenter(
            MemoryKeyValueStore(), DiscoveryConfig.parse(server.discoveryConfig()), UpdateTrack.ANDROID_APK,
            BuildConfig.VERSION_NAME, listOf("x86_64"), { listOf(server.httpsBase) }, transport = tampering, allowCleartext = false,
        ).apply { check() }
        // The rewritten payload fails the signature check, so no offer is taken from it.
        assertEquals(UpdateRequirement.UP_TO_DATE, fooled.state.value.requirement)

        val container = container()
        container.updates.check()
        assertEquals(UpdateRequirement.FORCED, container.updates.state.value.requirement)
        // later does not lift a FORCED requirement: connect still stops with the
        // unsupported-version error and the phase stays Disconnected.
        container.updates.later()
        runBlocking { container.session.connect() }
        assertTrue(container.session.snapshot.value.connection is ConnectionPhase.Disconnected)
        assertEquals("当前版本已停止支持，请先更新", container.session.snapshot.value.lastError)
    }

    @Test
    fun selfUpdateDownloadsVerifiesAndHandsOverAndAWrongHashIsRejected() {
        val bytes = "0.2.0 package".toByteArray()
        publish(file = bytes)
        val container = container()
        val updates = container.updates.apply { check() }
        val applier = container.updateAction
        // The shadow package manager does not yet allow package installs, so the applier stops
        // with NeedsInstallPermission.
        assertEquals(UpdateApplyResult.NeedsInstallPermission, runBlocking { applier.apply(updates.state.value) })

        val packages = shadowOf(app.packageManager)
        // Allow installs, give the installed app a signer, and report the same signer for the
        // archive at the download path, so the download's signer matches the app's.
        packages.setCanRequestPackageInstalls(true)
        val signer = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("c0ffee"))) }
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signer
        // The path the applier is expected to download to: updates/update.apk under the cache dir.
        val download = File(app.cacheDir, "updates/update.apk")
        packages.setPackageArchiveInfo(download.path, PackageInfo().apply { signingInfo = signer })
        // Clears earlier recorded activities, so nextStartedActivity below is the install intent.
        shadowOf(app).clearNextStartedActivities()

        assertEquals(UpdateApplyResult.HandedToInstaller, runBlocking { applier.apply(updates.state.value) })
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The file on disk holds exactly the published bytes.
        assertTrue(download.readBytes().contentEquals(bytes))

        // The server's file changes under the same offer: the bytes no longer match the signed hash.
        publish(file = "something else".toByteArray())
        // The same state carries the original signed hash; the new bytes fail it, Rejected is
        // returned and the download is removed.
        assertEquals(UpdateApplyResult.Rejected, runBlocking { applier.apply(updates.state.value) })
        assertFalse(download.exists())
    }

    @Test
    fun sourcesEndingInASlashAreFoundAndAChannelPickedDuringACheckKeepsItsOwnState() {
        publish()
        // Each base as a setting may write it, ending in a slash: the static copy alone, then the API.
        val files = center(api = null, files = "${server.httpsBase}/d/").apply { check() }
        assertEquals("0.2.0", files.state.value.targetVersion)
        // Lets the transport hook switch the channel while a check's request is on the wire.
        var pickBetaOnFetch = false
        // lateinit because the hook refers to the center it is passed into.
        lateinit var updates: UpdateCenter
        updates = center(api = "${server.httpsBase}/") { if (pickBetaOnFetch) updates.setChannel("beta") }.apply { check() }
        assertEquals("0.2.0", updates.state.value.targetVersion)

        // The user picks beta while a stable check is on the wire: the stable answer is not shown for beta.
        server.publishRelease("android-apk", "stable", "0.3.0", 12)
        pickBetaOnFetch = true
        updates.check()
        assertEquals("beta", updates.channel())
        assertEquals(UpdateRequirement.UP_TO_DATE, updates.state.value.requirement)
    }

    /**
     * api and files become one-element source lists, or empty ones when null; onFetch runs after
     * each real GET returns.
     */
    private fun center(api: String?, files: String? = null, onFetch: () -> Unit = {}): UpdateCenter {
        val real = OkHttpUpdateTransport()
        val transport = object : UpdateTransport {
            override fun get(url: String, etag: String?) = real.get(url, etag).also { onFetch() }
        }
        return UpdateCenter(
            MemoryKeyValueStore(), DiscoveryConfig.parse(server.discoveryConfig()), UpdateTrack.ANDROID_APK, BuildConfig.VERSION_NAME,
            listOf("x86_64"), { listOfNotNull(api) }, { listOfNotNull(files) }, transport = transport, allowCleartext = false,
        )
    }

    /**
     * Decodes the base64 payload of signed_document, rewrites its min_supported value of 0.2.0,
     * re-encodes it and puts it back, leaving every other field of the document as it was.
     */
    private fun lowerMinimum(body: String): String {
        val root = Json.parseToJsonElement(body).jsonObject
        val signed = root.getValue("signed_document").jsonObject
        val payload = String(Base64.getDecoder().decode(signed.getValue("payload").jsonPrimitive.content))
        // The match is on the exact serialized text with no spaces; a payload written any other
        // way passes through unchanged.
        val changed = Base64.getEncoder().encodeToString(payload.replace("\"min_supported\":\"0.2.0\"", "\"min_supported\":\"\"").toByteArray())
        return JsonObject(root + ("signed_document" to JsonObject(signed + ("payload" to JsonPrimitive(changed))))).toString()
    }
}
