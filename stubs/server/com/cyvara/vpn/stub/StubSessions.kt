// Stand-in backend (stubs/server): the nodes and VPN sessions. Each node gets its own WireGuard
// and REALITY keys at start; a session is bound to node, device id and client public key, with a
// device credential per device and an edge grant that the node host's admission call checks.
// Heartbeats count the reported bytes against the account's traffic.
package com.cyvara.vpn.stub

import java.security.KeyPairGenerator
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Raw 32-byte X25519 public key (the tail of its X.509 encoding). */
private fun x25519PublicKey(): ByteArray =
    KeyPairGenerator.getInstance("X25519").generateKeyPair().public.encoded.takeLast(32).toByteArray()

class StubNode(
    val id: String,
    val name: String,
    val country: String,
    val city: String,
    val wgPort: Int,
    val load: Double,
    val offersTransports: Boolean,
) {
    val serverPublicKey: String = Base64.getEncoder().encodeToString(x25519PublicKey())
    private val realityPublicKey = Base64.getUrlEncoder().withoutPadding().encodeToString(x25519PublicKey())
    private val shortId = hex(randomBytes(8))
    private val obfsPassword = randomToken(18)

    fun endpoint(host: String) = "$host:$wgPort"

    fun json(host: String, transportPort: Int, tlsPin: String, expiresAtMs: Long): JsonObject = buildJsonObject {
        put("id", id)
        put("name", name)
        put("country", country)
        put("city", city)
        put("host", host)
        put("endpoint", endpoint(host))
        put("port", wgPort)
        put("public_key", serverPublicKey)
        put("allowed_ips", strings(Sessions.ALLOWED_IPS))
        put("load", load)
        put("status", "online")
        put("expires_at", iso(expiresAtMs))
        if (offersTransports) {
            val inner = buildJsonObject { put("endpoint", endpoint(host)); put("mtu", Sessions.MTU) }
            put("transports", JsonArray(listOf(
                buildJsonObject {
                    put("type", "vless-reality")
                    put("port", transportPort)
                    put("server_name", "localhost")
                    put("public_key", realityPublicKey)
                    put("short_id", shortId)
                    put("flow", "xtls-rprx-vision")
                    put("generation", 1)
                    put("inner", inner)
                },
                buildJsonObject {
                    put("type", "hysteria2")
                    put("port", transportPort)
                    put("server_name", "localhost")
                    put("obfs", buildJsonObject { put("type", "salamander"); put("password", obfsPassword) })
                    put("cert_public_key_sha256", tlsPin)
                    put("up_mbps", 50)
                    put("down_mbps", 200)
                    put("generation", 1)
                    put("inner", inner)
                },
            )))
        }
    }
}

class VpnSession(
    val id: String,
    val account: Account,
    val node: StubNode,
    val deviceId: String,
    val clientPublicKey: String,
    val address: String,
    val edgeGrant: String,
) {
    var active = true
    val vlessUuid: String = UUID.randomUUID().toString()
    val hysteriaPassword: String = randomToken(18)
}

class Sessions(
    private val host: String,
    private val now: () -> Long,
    private val limiter: RateLimiter,
    val nodes: List<StubNode>,
) {
    private val sessions = mutableMapOf<String, VpnSession>()
    private var nextAddress = 2

    fun activeCount(account: Account) = sessions.values.count { it.active && it.account == account }

    fun connect(account: Account, body: JsonObject): Reply {
        val nodeId = body.required("node_id")
        val deviceId = body.required("device_id")
        val clientKey = body.required("client_pubkey")
        if (runCatching { Base64.getDecoder().decode(clientKey).size }.getOrNull() != 32) {
            throw HttpError(400, "invalid_client_pubkey", "客户端公钥不是 WireGuard 公钥")
        }
        val node = nodes.find { it.id == nodeId } ?: throw HttpError(404, "node_not_found", "节点不存在")
        if (account.status != "active") throw HttpError(403, "account_${account.status}", "账户不可用（${account.status}）")
        if (!account.subscriptionActive(now())) throw HttpError(402, "subscription_required", "尚未订阅或订阅已到期")
        if (account.remaining(now()) <= 0) throw HttpError(402, "quota_exhausted", "流量已用尽")
        val known = account.devices[deviceId]
        if (known != null && known != body.text("device_credential")) {
            throw HttpError(409, "device_credential_required", "设备绑定凭证无效或缺失")
        }
        val credential = known ?: randomToken().also { account.devices[deviceId] = it }
        // One live session per device: a new connect ends the device's earlier one.
        sessions.values.filter { it.active && it.account == account && it.deviceId == deviceId }
            .forEach { it.active = false }
        val n = nextAddress++
        val session = VpnSession(
            UUID.randomUUID().toString(), account, node, deviceId, clientKey,
            "100.64.${(n shr 8) and 0xFF}.${n and 0xFF}/32", randomToken(),
        )
        sessions[session.id] = session
        val wireguard = buildJsonObject {
            put("interface_address", session.address)
            put("server_pubkey", node.serverPublicKey)
            put("endpoint", node.endpoint(host))
            put("allowed_ips", strings(Sessions.ALLOWED_IPS))
            put("dns", strings(listOf(TUNNEL_DNS)))
            put("mtu", MTU)
            put("persistent_keepalive", 25)
        }
        return Reply.json(JsonObject(wireguard + buildJsonObject {
            put("session_id", session.id)
            put("node_id", node.id)
            put("device_credential", credential)
            put("edge_grant", session.edgeGrant)
            put("wireguard", wireguard)
        }))
    }

    fun heartbeat(account: Account, body: JsonObject): Reply {
        val session = owned(account, body)
        val up = body.nonNegative("bytes_up")
        val down = body.nonNegative("bytes_down")
        if (account.status != "active") {
            session.active = false
            throw HttpError(403, "account_${account.status}", "账户不可用（${account.status}）")
        }
        account.consume(up + down, now())
        val remaining = account.remaining(now())
        val status = when {
            !account.subscriptionActive(now()) -> "subscription_expired"
            remaining <= 0 -> "quota_exhausted"
            else -> "active"
        }
        if (status != "active") session.active = false
        return Reply.json(buildJsonObject {
            put("ok", true)
            put("session_id", session.id)
            put("status", status)
            put("traffic_bytes_remaining", remaining)
            // The client reads a used-up quota from the remaining bytes; stop is for other ends.
            put("stop_heartbeat", status == "subscription_expired")
        })
    }

    fun disconnect(account: Account, body: JsonObject): Reply {
        owned(account, body).active = false
        return Reply.json(buildJsonObject { put("ok", true) })
    }

    fun transportCredentials(account: Account, body: JsonObject): Reply {
        limiter.check("sessions/transport-credentials", account.id)
        val session = owned(account, body)
        if (!session.node.offersTransports) throw HttpError(404, "no_transports", "该节点不提供混淆传输")
        return Reply.json(buildJsonObject {
            put("ready", true)
            put("vless-reality", buildJsonObject { put("uuid", session.vlessUuid) })
            put("hysteria2", buildJsonObject { put("password", session.hysteriaPassword) })
            put("inner", buildJsonObject { put("endpoint", session.node.endpoint(host)); put("mtu", MTU) })
        })
    }

    /** The node host's admission call: the grant must belong to a live session with this client key. */
    fun admit(body: JsonObject): Reply {
        val grant = body.required("grant")
        val key = body.required("public_key")
        val session = sessions.values.find { it.active && it.edgeGrant == grant }
            ?: throw HttpError(403, "invalid_grant", "授权无效或会话已结束")
        if (session.clientPublicKey != key) throw HttpError(403, "key_mismatch", "公钥与会话不符")
        return Reply.json(buildJsonObject { put("admitted", true); put("session_id", session.id) })
    }

    private fun owned(account: Account, body: JsonObject): VpnSession {
        val id = body.text("session_id") ?: throw HttpError(400, "invalid_session_id", "缺少 session_id")
        return sessions[id]?.takeIf { it.active && it.account == account }
            ?: throw HttpError(404, "session_not_found", "会话不存在或已结束")
    }

    companion object {
        const val MTU = 1280
        const val TUNNEL_DNS = "100.64.0.1"
        val ALLOWED_IPS = listOf("0.0.0.0/0", "::/0")
    }
}

fun strings(values: List<String>) = JsonArray(values.map(::JsonPrimitive))
