/*
 * Defines node-list verification from a parsed element, a default that parses raw text first, and
 * the shared signature-field reader.
 */
package com.cyvara.vpn.core.crypto

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** 节点列表校验接口（HMAC-SHA256）。 */
interface NodeListVerifier {
    fun verify(root: JsonElement): NodeListVerifyResult

    fun verifyRaw(rawJson: String): NodeListVerifyResult {
        // A parse exception becomes a MALFORMED result instead of propagating.
        val root = runCatching { CanonicalJson.parse(rawJson) }.getOrNull()
            ?: return NodeListVerifyResult.malformed("节点列表不是合法 JSON")
        return verify(root)
    }
}

internal fun readSignature(obj: JsonObject): String? {
    val element = obj["signature"]
    // Only a primitive with non-blank content counts; objects, arrays, JSON null and blank strings
    // give null.
    return (element as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
}
