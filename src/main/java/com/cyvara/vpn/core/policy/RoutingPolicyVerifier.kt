/*
 * Defines policy verification as a single method over a parsed JSON tree, so a lambda can
 * implement it. verifyRaw first parses the text with CanonicalJson and turns any parse failure
 * into a malformed result.
 */
package com.cyvara.vpn.core.policy

import com.cyvara.vpn.core.crypto.CanonicalJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

fun interface RoutingPolicyVerifier {
    fun verify(root: JsonElement): PolicyVerifyResult

    /** Parses JSON text and verifies it; text that is not valid JSON yields a malformed result. */
    fun verifyRaw(rawJson: String): PolicyVerifyResult =
        kotlin.runCatching { CanonicalJson.parse(rawJson) }
            .fold(
                onSuccess = ::verify,
                onFailure = { PolicyVerifyResult.malformed("路由策略不是合法 JSON") },
            )
}

/**
 * Returns the trimmed signature, or null when it is missing, not a primitive, JSON null or blank.
 */
internal fun readSignature(obj: JsonObject): String? {
    val primitive = obj["signature"] as? JsonPrimitive ?: return null
    val raw = primitive.contentOrNull?.trim().orEmpty()
    return raw.takeIf { it.isNotEmpty() }
}
