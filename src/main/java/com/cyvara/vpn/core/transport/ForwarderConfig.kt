package com.cyvara.vpn.core.transport

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Renders the transport-forwarder config for the native engine that terminates
 * an obfuscated transport and forwards to the inner WireGuard endpoint. The
 * node's TLS/auth material (REALITY public key + short id, the SPKI pin) comes
 * from [NodeTransport]; the per-token credentials (VLESS id, Hysteria2
 * password) come from [TransportSecrets].
 *
 * The generated config keeps TLS verification on (Hysteria2 insecure:false +
 * spkiSha256). [containsInsecure] checks this invariant.
 */
object ForwarderConfig {

    const val XRAY_VERSION = "v1.8.1"
    const val HYSTERIA_VERSION = "v2.5.2"

    /**
     * Builds the engine forwarder config for [transport] using the session
     * material [secrets]. WireGuard has no forwarder and is rejected.
     */
    fun forwarder(host: String, transport: NodeTransport, secrets: TransportSecrets): JsonObject = when (transport.kind) {
        TransportKind.REALITY -> reality(host, transport, secrets)
        TransportKind.HYSTERIA2 -> hysteria(host, transport, secrets)
        TransportKind.WIREGUARD -> error("WireGuard is not an obfuscated forwarder")
    }

    /** Xray forwarder: local listener -> VLESS-REALITY upstream. */
    fun reality(host: String, transport: NodeTransport, secrets: TransportSecrets): JsonObject {
        // A blank id is rejected like a missing one, so the call throws before any JSON is built.
        val uuid = secrets.vlessUuid?.takeIf { it.isNotBlank() } ?: error("missing vless uuid")
        val pbk = transport.publicKey ?: error("missing reality public key")
        val sid = transport.shortId ?: error("missing reality short id")
        val flow = transport.flow ?: error("missing reality flow")
        return buildJsonObject {
            put("engine", "xray")
            put("loglevel", "none")
            put("listen", "127.0.0.1:0")
            put("inner", secrets.inner.endpoint)
            put("vless", buildJsonObject {
                put("address", host)
                put("port", transport.port)
                put("id", uuid)
                put("encryption", "none")
                put("flow", flow)
                put("packetEncoding", "xudp")
            })
            put("reality", buildJsonObject {
                put("serverName", transport.serverName)
                put("fingerprint", "chrome")
                put("publicKey", pbk)
                put("shortId", sid)
                put("spiderX", "/")
            })
        }
    }

    /** Hysteria2 forwarder: local listener -> Hysteria2 upstream. */
    fun hysteria(host: String, transport: NodeTransport, secrets: TransportSecrets): JsonObject {
        // A blank password fails here, the same as null.
        val password = secrets.hysteria2Password?.takeIf { it.isNotBlank() } ?: error("missing hysteria2 password")
        val obfs = transport.obfsPassword ?: error("missing salamander password")
        val pin = transport.certSha256 ?: error("missing spki pin")
        return buildJsonObject {
            put("engine", "hysteria")
            put("server", "$host:${transport.port}")
            put("auth", password)
            put("listen", "127.0.0.1:0")
            put("inner", secrets.inner.endpoint)
            put("tls", buildJsonObject {
                put("serverName", transport.serverName)
                // Must stay false, because containsInsecure flags any insecure set to true; the
                // SPKI pin below does the server check instead.
                put("insecure", false)
                put("spkiSha256", pin)
                put("alpn", JsonArray(listOf(JsonPrimitive("h3"))))
            })
            put("obfs", buildJsonObject {
                put("type", "salamander")
                put("password", obfs)
            })
            val up = transport.upMbps
            val down = transport.downMbps
            // The bandwidth block is written only when both hints are set; a single hint is
            // dropped.
            if (up != null && down != null) {
                put("bandwidth", buildJsonObject {
                    put("upMbps", up)
                    put("downMbps", down)
                })
            }
        }
    }

    /** True if anything in the tree sets `insecure` to true or carries a `pinSHA256` key. */
    fun containsInsecure(element: JsonElement): Boolean = when (element) {
        is JsonObject -> {
            // This matches the boolean true and also the string "true", since both have the
            // content "true".
            if (element["insecure"]?.let { it is JsonPrimitive && it.content == "true" } == true) true
            else if (element.containsKey("pinSHA256")) true
            else element.values.any { containsInsecure(it) }
        }
        is JsonArray -> element.any { containsInsecure(it) }
        else -> false
    }
}
