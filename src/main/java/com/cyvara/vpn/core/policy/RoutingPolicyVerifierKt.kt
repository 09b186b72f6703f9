@file:JvmName("RoutingPolicyVerifierKt")

package com.cyvara.vpn.core.policy

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Null when the signature is missing, not a primitive, JSON null or blank. Otherwise it is
 * returned trimmed.
 */
internal fun readSignature(obj: JsonObject): String? {
    val primitive = obj["signature"] as? JsonPrimitive ?: return null
    val raw = primitive.contentOrNull?.trim().orEmpty()
    return raw.takeIf { it.isNotEmpty() }
}
