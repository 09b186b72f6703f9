package com.cyvara.vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.cyvara.vpn.core.crypto.DiscoveryConfig
import com.cyvara.vpn.stub.StubServer
import com.cyvara.vpn.vpn.TransportForwarderService
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * The app as its host builds it (VpnApp, the real AppContainer) on a fresh install, pointed at a
 * stand-in server by its settings: the server's discovery config, base URL and admission port.
 * The new container replaces the one VpnApp built, so activities and services use it.
 * With [keepData] the install's stored data stays, as on a restart of the app.
 */
internal fun freshApp(
    server: StubServer,
    discovery: DiscoveryConfig = DiscoveryConfig.parse(server.discoveryConfig()),
    heartbeatIntervalMs: Long = 30_000L,
    keepData: Boolean = false,
): AppContainer {
    val app = ApplicationProvider.getApplicationContext<VpnApp>()
    app.container.appScope.cancel()
    if (!keepData) app.getSharedPreferences("cyvara", Context.MODE_PRIVATE).edit().clear().commit()
    // The user's VPN consent, as the system dialog gives it.
    ShadowVpnService.setPrepareResult(null)
    // The forwarder service, bound as Android binds it (in its own process there).
    val forwarder = Robolectric.buildService(TransportForwarderService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, TransportForwarderService::class.java), forwarder.onBind(Intent()),
    )
    return AppContainer(
        app, discovery, server.apiHttpsBase, "${server.httpsBase}/billing",
        edgeAdmissionPort = URI(server.httpsBase).port, heartbeatIntervalMs = heartbeatIntervalMs,
    ).also { app.container = it }
}

/** Signs up [email] on the app and gives the account [bytes] of traffic on the stand-in. */
internal fun AppContainer.signUpPaid(server: StubServer, email: String, bytes: Long = 1L shl 30) = runBlocking {
    session.register(email, "secret-123")
    server.grantTraffic(email, bytes)
    session.refreshAll()
}

/**
 * Runs [block] off the main thread while the main looper runs, as on Android, where the app's
 * calls suspend on the main thread and leave it free: a service bind (the forwarder's) answers on
 * the main looper, so a call that binds never completes while the test thread blocks it.
 */
internal fun <T> drive(block: suspend () -> T): T {
    val call = CoroutineScope(Dispatchers.IO).async { block() }
    await("the call") { call.isCompleted }
    return runBlocking { call.await() }
}

/** Runs the main looper until [condition] holds, for at most 15 s. */
internal fun await(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
