/*
 * STAND-IN for the native transport engines (the Xray REALITY and Hysteria2 clients) that run
 * inside the forwarder process. It is not those engines and speaks neither protocol: it checks the
 * forwarder config JSON that ForwarderConfig builds, refuses what ForwarderConfig's rules refuse
 * with the reasons the session knows, and relays UDP between the local listener it returns and the
 * config's inner WireGuard endpoint directly, with no upstream.
 */
package com.cyvara.vpn.vpn.engine

import com.cyvara.vpn.core.transport.ForwarderConfig
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.util.concurrent.atomic.AtomicReference

class ForwarderEngine {
    private var sockets: List<DatagramSocket> = emptyList()
    private var threads: List<Thread> = emptyList()

    /** Starts the engine the config names; returns "127.0.0.1:port", or throws with a reason. */
    @Synchronized
    fun start(config: String, protect: (DatagramSocket) -> Boolean): String {
        stop()
        val json = runCatching { Json.parseToJsonElement(config).jsonObject }.getOrNull() ?: reject("transport rejected")
        val hysteria = when (json.text("engine")) {
            "hysteria" -> true
            "xray" -> false
            else -> reject("transport rejected")
        }
        val required = if (hysteria) {
            listOf(json.text("auth"), json.text("server"), json.obj("tls")?.text("spkiSha256"), json.obj("obfs")?.text("password"))
        } else {
            val vless = json.obj("vless")
            val reality = json.obj("reality")
            listOf(vless?.text("id"), vless?.text("flow"), reality?.text("publicKey"), reality?.text("shortId"))
        }
        if (required.any { it.isNullOrBlank() }) reject(if (hysteria) "hysteria config rejected" else "reality forwarder rejected")
        if (ForwarderConfig.containsInsecure(json)) reject(if (hysteria) "hysteria pin rejected" else "reality forwarder rejected")
        val listen = json.text("listen")?.takeIf { it.startsWith("127.0.0.1:") }?.substringAfter(':')?.toIntOrNull()
        val inner = runCatching { json.text("inner")!!.let { InetSocketAddress(it.substringBeforeLast(':'), it.substringAfterLast(':').toInt()) } }
            .getOrNull()?.takeUnless { it.isUnresolved }
        if (listen == null || inner == null) reject("transport rejected")
        val local = runCatching { DatagramSocket(InetSocketAddress("127.0.0.1", listen)) }
            .getOrElse { reject(if (hysteria) "hysteria bind failed" else "transport rejected") }
        val upstream = DatagramSocket()
        // The engine's own socket must bypass the VPN; the tunnel may not be up yet, so a refusal is
        // not fatal.
        protect(upstream)
        val client = AtomicReference<SocketAddress>()
        sockets = listOf(local, upstream)
        threads = listOf(
            relay(local, upstream) { client.set(it); inner },
            relay(upstream, local) { client.get() },
        )
        return "127.0.0.1:${local.localPort}"
    }

    /** Closes the sockets and waits for the relay threads to end; a no-op when stopped. */
    @Synchronized
    fun stop() {
        sockets.forEach { it.close() }
        threads.forEach { it.join(1_000) }
        sockets = emptyList()
        threads = emptyList()
    }

    /** Copies each datagram [from] receives out of [to], to the address [target] gives. */
    private fun relay(from: DatagramSocket, to: DatagramSocket, target: (SocketAddress) -> SocketAddress?) =
        Thread {
            val buf = ByteArray(65_535)
            runCatching {
                while (true) {
                    val packet = DatagramPacket(buf, buf.size)
                    from.receive(packet)
                    val address = target(packet.socketAddress) ?: continue
                    to.send(DatagramPacket(packet.data, packet.length, address))
                }
            }
        }.apply { isDaemon = true; start() }

    private fun JsonObject.obj(key: String) = get(key) as? JsonObject
    private fun JsonObject.text(key: String) = runCatching { get(key)?.jsonPrimitive?.content }.getOrNull()
    private fun reject(reason: String): Nothing = throw IllegalStateException(reason)
}
