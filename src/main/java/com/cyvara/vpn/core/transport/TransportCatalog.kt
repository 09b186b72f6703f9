/*
 * Turns a verified nodes.list JSON payload into a map from node id to that node's usable
 * transports. trustedIndex checks the verify result's trust flag and then delegates to index.
 * index walks the "nodes" array and hands each node's "transports" array to parseList. parseList
 * picks a builder by the "type" field, and each builder returns null when a required field is
 * missing, so one bad entry drops only that transport. The str and int helpers normalise JSON
 * primitives for every lookup, and the object keeps no state between calls.
 */
package com.cyvara.vpn.core.transport

import com.cyvara.vpn.core.api.ApiJson
import com.cyvara.vpn.core.crypto.NodeListVerifyResult
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Индекс транспортов по id узла из подписанного payload nodes.list.
 *
 * Транспорты берутся только если результат проверки помечен как доверенный
 * ([NodeListVerifyResult.transportsTrusted]); узлы без распознанных транспортов в индекс не попадают.
 */
object TransportCatalog {

    const val TYPE_REALITY = "vless-reality"
    const val TYPE_HYSTERIA2 = "hysteria2"

    /**
     * An untrusted result yields an empty map even when its payload would parse.
     */
    fun trustedIndex(result: NodeListVerifyResult): Map<String, List<NodeTransport>> {
        if (!result.transportsTrusted) return emptyMap()
        return index(result.canonicalPayload)
    }

    /**
     * Malformed JSON, a non-object root or a missing "nodes" array gives an empty map instead of
     * an exception; if two nodes share an id, put keeps the later one.
     */
    fun index(verifiedPayload: String): Map<String, List<NodeTransport>> {
        val root = runCatching { ApiJson.json.parseToJsonElement(verifiedPayload).jsonObject }
            .getOrNull() ?: return emptyMap()
        val arr = (root["nodes"] as? JsonArray) ?: return emptyMap()
        return buildMap {
            for (el in arr) {
                val n = el as? JsonObject ?: continue
                // "id" wins over "node_id"; a node with neither is skipped.
                val id = n.str("id") ?: n.str("node_id") ?: continue
                val list = parseList(n["transports"] as? JsonArray)
                if (list.isNotEmpty()) put(id, list)
            }
        }
    }

    /**
     * A null array gives an empty list, and objects with an unknown or missing type are dropped
     * silently.
     */
    fun parseList(arr: JsonArray?): List<NodeTransport> = buildList {
        if (arr == null) return@buildList
        for (el in arr) {
            val o = el as? JsonObject ?: continue
            // str trims, so a type of " hysteria2 " still matches.
            val t = when (o.str("type")) {
                TYPE_REALITY -> o.reality()
                TYPE_HYSTERIA2 -> o.hysteria()
                else -> null
            }
            if (t != null) add(t)
        }
    }

    /**
     * Port, server_name, public_key, short_id and flow are all required; generation is optional.
     */
    private fun JsonObject.reality(): NodeTransport? {
        val port = int("port") ?: return null
        val sni = str("server_name") ?: return null
        val pk = str("public_key") ?: return null
        val sid = str("short_id") ?: return null
        val flow = str("flow") ?: return null
        return NodeTransport(
            kind = TransportKind.REALITY,
            port = port,
            serverName = sni,
            publicKey = pk,
            shortId = sid,
            flow = flow,
            inner = inner(),
            generation = int("generation"),
        )
    }

    private fun JsonObject.hysteria(): NodeTransport? {
        val port = int("port") ?: return null
        val sni = str("server_name") ?: return null
        val obfs = this["obfs"] as? JsonObject ?: return null
        if (obfs.str("type") != "salamander") return null
        val password = obfs.str("password") ?: return null
        val pin = str("cert_public_key_sha256") ?: return null
        return NodeTransport(
            kind = TransportKind.HYSTERIA2,
            port = port,
            serverName = sni,
            obfsPassword = password,
            certSha256 = pin,
            upMbps = int("up_mbps"),
            downMbps = int("down_mbps"),
            inner = inner(),
            generation = int("generation"),
        )
    }

    private fun JsonObject.inner(): TransportInner {
        val innerObj = this["inner"] as? JsonObject
        val endpoint = innerObj?.str("endpoint") ?: "127.0.0.1:51820"
        val mtu = innerObj?.int("mtu") ?: 1280
        return TransportInner(endpoint, mtu)
    }
}

/**
 * Booleans and JSON null give null, and numbers come back as their text; whitespace is trimmed, so
 * "  " gives null.
 */
internal fun JsonObject.str(name: String): String? =
    (this[name] as? JsonPrimitive)
        ?.takeIf { it.booleanOrNull == null }
        ?.contentOrNull
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

/**
 * Accepts JSON numbers and numeric strings, so both 443 and "443" give 443; 443.0 or "abc" gives
 * null.
 */
internal fun JsonObject.int(name: String): Int? {
    val p = this[name] as? JsonPrimitive ?: return null
    return p.intOrNull ?: p.longOrNull?.toInt() ?: p.contentOrNull?.toIntOrNull()
}
