/*
 * Runs NativeTransportRuntime against a TransportForwarderService that is bound in the same
 * process through Robolectric, with a loopback UDP socket that echoes every datagram as the inner
 * WireGuard endpoint. Each test builds a forwarder config with ForwarderConfig.forwarder and
 * starts the runtime through the start helper. The first test then sends a datagram to the
 * returned listen address and expects it echoed back. The second expects start to fail with a
 * given message. The @Before binding has to be in place before any start, and @After stops the
 * runtime before it closes the echo socket.
 */
package com.cyvara.vpn.vpn

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.cyvara.vpn.core.transport.ForwarderConfig
import com.cyvara.vpn.core.transport.NodeTransport
import com.cyvara.vpn.core.transport.TransportInner
import com.cyvara.vpn.core.transport.TransportKind
import com.cyvara.vpn.core.transport.TransportSecrets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NativeTransportRuntimeTest {
    private val loopback = InetAddress.getByName("127.0.0.1")
    /**
     * Port 0 lets the OS pick a free port, which secrets() reads back through inner.localPort so
     * that the forwarder's inner address points at this socket.
     */
    private val inner = DatagramSocket(0, loopback)
    private lateinit var runtime: NativeTransportRuntime

    @Before
    fun bindForwarder() {
        val app = RuntimeEnvironment.getApplication()
        // The service is created here and its binder is registered for the component, so a
        // bindService for TransportForwarderService reaches this instance.
        val service = Robolectric.buildService(TransportForwarderService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, TransportForwarderService::class.java), service.onBind(Intent()),
        )
        runtime = NativeTransportRuntime(app, GoBackendSocketProtector())
        // The inner WireGuard endpoint: echoes every datagram.
        thread(isDaemon = true) {
            val packet = DatagramPacket(ByteArray(1500), 1500)
            // receive fills in the packet's bytes, length and sender address, so send returns the
            // same bytes to whoever sent them; runCatching ends the loop once @After closes the
            // socket and receive throws.
            runCatching { while (true) { inner.receive(packet); inner.send(packet) } }
        }
    }

    @After
    fun stop() {
        runBlocking { runtime.stop() }
        inner.close()
    }

    private fun start(config: JsonObject): Result<String> {
        // runtime.start runs on Dispatchers.IO while this thread keeps idling the main looper,
        // where Robolectric delivers queued main-thread work such as service-connection callbacks.
        // runCatching turns a refusal into a failed Result that the tests can inspect.
        val started = CoroutineScope(Dispatchers.IO).async { runCatching { runtime.start(config) } }
        while (!started.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return runBlocking { started.await() }
    }

    /**
     * The inner address is the echo socket's loopback port, so whatever the forwarder relays
     * inward comes straight back.
     */
    private fun secrets() = TransportSecrets("vless-id", "hy2-password", TransportInner("127.0.0.1:${inner.localPort}", 1280))

    @Test
    fun realityForwarderRelaysUdpToTheInnerEndpointAndBack() {
        val node = NodeTransport(TransportKind.REALITY, 443, "edge.test", 1, publicKey = "pbk", shortId = "ab", flow = "xtls-rprx-vision")
        val listen = start(ForwarderConfig.forwarder("127.0.0.1", node, secrets())).getOrThrow()

        DatagramSocket(0, loopback).use { wg ->
            wg.soTimeout = 5_000
            wg.send(DatagramPacket("handshake".toByteArray(), 9, InetSocketAddress(loopback, listen.substringAfter(':').toInt())))
            val reply = DatagramPacket(ByteArray(64), 64)
            wg.receive(reply)
            // Only the echo socket sends data back, so receiving the same text shows that the
            // datagram went through the forwarder to the inner endpoint and back to the sender.
            assertEquals("handshake", String(reply.data, 0, reply.length))
        }
    }

    @Test
    fun insecureHysteriaConfigIsRefusedWithTheSessionsReason() {
        val node = NodeTransport(TransportKind.HYSTERIA2, 443, "edge.test", 1, obfsPassword = "obfs", certSha256 = "pin")
        val config = ForwarderConfig.forwarder("127.0.0.1", node, secrets())
        // Adding a pair to the map replaces "tls" with a copy that also carries insecure=true and
        // keeps its other keys. The !! relies on the hysteria config having a tls object.
        val insecure = JsonObject(config + ("tls" to JsonObject(config["tls"]!!.jsonObject + ("insecure" to JsonPrimitive(true)))))

        // This message is the reason the forwarder engine throws when
        // ForwarderConfig.containsInsecure finds the flag on a hysteria config.
        assertEquals("hysteria pin rejected", start(insecure).exceptionOrNull()?.message)
    }
}
