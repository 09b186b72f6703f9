/*
 * Reads the uuid under vless-reality, the password under hysteria2, the inner endpoint and mtu,
 * and the ready flag from a transport-secrets JSON response into TransportSecrets.
 */
package com.cyvara.vpn.core.transport

import com.cyvara.vpn.core.api.ApiJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject

/** 解析 transport-secrets 响应。 */
object TransportSecretsParser {

    fun parse(raw: String): TransportSecrets {
        // Malformed JSON or a non-object root throws here, so callers get an exception instead of
        // empty secrets.
        val root = ApiJson.json.parseToJsonElement(raw).jsonObject
        // A section that is missing or not an object becomes null, which leaves its credential
        // null.
        val reality = root["vless-reality"] as? JsonObject
        val hysteria = root["hysteria2"] as? JsonObject
        val inner = root["inner"] as? JsonObject
        // The defaults apply when inner is absent or its field lookup yields null.
        val innerEndpoint = inner?.str("endpoint") ?: "127.0.0.1:51820"
        val mtu = inner?.int("mtu") ?: 1280

        return TransportSecrets(
            vlessUuid = reality?.str("uuid"),
            hysteria2Password = hysteria?.str("password"),
            inner = TransportInner(endpoint = innerEndpoint, mtu = mtu),
            // `ready` is read only from non-string primitives; string forms are ignored.
            ready = (root["ready"] as? JsonPrimitive)
                ?.takeIf { !it.isString }
                ?.booleanOrNull,
        )
    }
}
