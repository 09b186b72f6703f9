/*
 * Describes a routing policy payload decoded with kotlinx.serialization, mapping its snake_case
 * JSON keys onto Kotlin properties. Every property has a default, so a payload that omits any key
 * still decodes, with version falling back to 1 and the rest to null.
 */
package com.cyvara.vpn.core.policy

import com.cyvara.vpn.core.model.OptionalFlexibleStringListSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The six domain and CIDR lists decode through OptionalFlexibleStringListSerializer rather than
 * the default list serializer, and dns stays a raw JsonElement, so this class fixes no shape for
 * it.
 */
@Serializable
data class RoutingPolicyResponse(
    val version: Int = 1,
    @SerialName("issued_at") val issuedAt: String? = null,
    val dns: JsonElement? = null,
    @Serializable(with = OptionalFlexibleStringListSerializer::class)
    @SerialName("proxy_domains") val proxyDomains: List<String>? = null,
    @Serializable(with = OptionalFlexibleStringListSerializer::class)
    @SerialName("direct_domains") val directDomains: List<String>? = null,
    @Serializable(with = OptionalFlexibleStringListSerializer::class)
    @SerialName("direct_cidrs") val directCidrs: List<String>? = null,
    @Serializable(with = OptionalFlexibleStringListSerializer::class)
    @SerialName("bypass_cidrs") val bypassCidrs: List<String>? = null,
    @Serializable(with = OptionalFlexibleStringListSerializer::class)
    @SerialName("exclude_cidrs") val excludeCidrs: List<String>? = null,
    @Serializable(with = OptionalFlexibleStringListSerializer::class)
    @SerialName("proxy_cidrs") val proxyCidrs: List<String>? = null,
    @SerialName("unknown_host_dns") val unknownHostDns: String? = null,
    @SerialName("unknown_dns") val unknownDns: String? = null,
    val signature: String? = null
)
