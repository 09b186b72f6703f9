/*
 * Produces a deterministic text form of a parsed JSON tree, so that equal content always yields
 * the same bytes for signing and verifying. write recurses through arrays and objects, sorting
 * object keys. stringify then escapes U+2028 and U+2029. payloadBytes and payloadString apply this
 * to the root after its top-level signature key is removed.
 */
package com.cyvara.vpn.core.crypto

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer

/**
 * 规范化 JSON 序列化：
 *
 * - 对象的键按 String 自然序（UTF-16 码元序）排序。
 * - 计算载荷时去掉顶层 `signature` 键。
 * - 字符串用 kotlinx 的 JSON 字符串编码，U+2028/U+2029 另行转义。
 * - 无多余空白；数字按解析得到的原始内容回显。
 */
object CanonicalJson {
    private val stringJson = Json { encodeDefaults = true }

    fun parse(raw: String): JsonElement = Json.parseToJsonElement(raw)

    /**
     * 仅去掉顶层 `signature`，其它一切原封不动。
     */
    fun withoutSignature(element: JsonElement): JsonElement {
        // Arrays and primitives pass through unchanged. Only a top-level object loses signature;
        // nested signature keys are kept.
        if (element !is JsonObject) return element
        return JsonObject(element.filterKeys { it != "signature" })
    }

    fun stringify(element: JsonElement): String {
        val raw = write(element)
        // 把字面的 U+2028/U+2029 转义成 \u2028/\u2029。
        return raw.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
    }

    /**
     * encodeToByteArray encodes as UTF-8, so these bytes are the UTF-8 form of payloadString.
     */
    fun payloadBytes(root: JsonElement): ByteArray = stringify(withoutSignature(root)).encodeToByteArray()

    fun payloadString(root: JsonElement): String = stringify(withoutSignature(root))

    private fun write(element: JsonElement): String = when (element) {
        is JsonNull -> "null"
        is JsonPrimitive -> writePrimitive(element)
        is JsonArray -> "[" + element.joinToString(",") { write(it) } + "]"
        is JsonObject -> {
            // 键按原始 String 的字典序（UTF-16 码元序）排序。
            "{" + element.keys.sorted().joinToString(",") { key ->
                stringJson.encodeToString(serializer<String>(), key) + ":" + write(element.getValue(key))
            } + "}"
        }
    }

    private fun writePrimitive(primitive: JsonPrimitive): String = when {
        // 字符串：用标准 JSON 字符串编码。
        // 数字与布尔：回显已解析的原始内容。
        primitive.isString -> stringJson.encodeToString(serializer<String>(), primitive.content)
        else -> primitive.toString()
    }
}
