/*
 * Turns a routing policy JSON object into a RoutingPolicy. The object is flattened first: the
 * version becomes an integer and the entries of a nested smart object are lifted to the top level.
 * The merged object is then decoded as RoutingPolicyResponse, and its domain and CIDR lists are
 * trimmed with blank entries dropped.
 */
package com.cyvara.vpn.core.policy

import com.cyvara.vpn.core.api.ApiJson
import com.cyvara.vpn.core.model.parseFlexibleStringList
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

object RoutingPolicyParser {
    fun parse(raw: JsonElement): RoutingPolicy {
        // Input that is not an object throws IllegalStateException instead of yielding a default
        // policy.
        val obj = raw as? JsonObject ?: error("policy must be an object")
        val smart = obj["smart"] as? JsonObject
        val normalized = obj.toMutableMap()
        // The version is stored as an integer, so a string such as "3" decodes as 3; a version
        // that cannot be read as an integer is left as it was.
        readVersion(raw)?.let { normalized["version"] = JsonPrimitive(it) }
        // Smart entries are copied last, so they replace top-level keys with the same name,
        // including version.
        if (smart != null) {
            for ((key, value) in smart) {
                normalized[key] = value
            }
        }
        val dto = ApiJson.json.decodeFromJsonElement(RoutingPolicyResponse.serializer(), JsonObject(normalized))
        // Direct CIDRs come from the first of directCidrs, bypassCidrs and excludeCidrs that keeps
        // an entry after trimming. Unknown-host DNS falls back to unknownDns.
        return RoutingPolicy(
            version = dto.version,
            issuedAt = dto.issuedAt,
            dns = parseDns(dto.dns),
            proxyDomains = dto.proxyDomains.orEmpty().mapNotNull { it.trim().takeIf(String::isNotEmpty) },
            directDomains = dto.directDomains.orEmpty().mapNotNull { it.trim().takeIf(String::isNotEmpty) },
            directCidrs = firstNonEmpty(dto.directCidrs, dto.bypassCidrs, dto.excludeCidrs),
            proxyCidrs = dto.proxyCidrs.orEmpty().mapNotNull { it.trim().takeIf(String::isNotEmpty) },
            unknownHostDns = DnsTarget.fromRaw(dto.unknownHostDns ?: dto.unknownDns),
            signature = dto.signature,
        )
    }

    /**
     * Parses raw JSON text; smart routing entries nested under `smart` are lifted to the top level.
     */
    fun parse(rawJson: String): RoutingPolicy = parse(ApiJson.json.parseToJsonElement(rawJson))

    fun parseDns(element: JsonElement?): PolicyDns {
        if (element == null) return PolicyDns()
        // A bare list sets both global and connect, and leaves proxy and direct empty.
        parseFlexibleStringList(element)?.let { dns ->
            return PolicyDns(global = dns, connect = dns)
        }
        val obj = element as? JsonObject ?: return PolicyDns()
        // Tunnel is used only when global yields null. Proxy and direct prefer the nested smart
        // object.
        val global = parseFlexibleStringList(obj["global"]) ?: parseFlexibleStringList(obj["tunnel"]).orEmpty()
        val smart = obj["smart"] as? JsonObject
        return PolicyDns(
            global = global,
            proxy = parseFlexibleStringList(smart?.get("proxy") ?: obj["proxy"]).orEmpty(),
            direct = parseFlexibleStringList(smart?.get("direct") ?: obj["direct"]).orEmpty(),
            connect = parseFlexibleStringList(obj["connect"]).orEmpty(),
        )
    }

    private fun firstNonEmpty(vararg lists: List<String>?): List<String> =
        lists.firstNotNullOfOrNull { list ->
            list.orEmpty().map { it.trim() }.filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() }
        }.orEmpty()

    fun readVersion(raw: JsonElement): Int? {
        val obj = raw as? JsonObject ?: return null
        val primitive = obj["version"] as? JsonPrimitive ?: return null
        // "3.5" or "abc" gives null.
        return primitive.intOrNull ?: primitive.contentOrNull?.toIntOrNull()
    }

}
