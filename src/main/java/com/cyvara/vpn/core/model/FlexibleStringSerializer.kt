package com.cyvara.vpn.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** Decodes a JSON string or number as a String, e.g. an id sent as 42 or "42". */
object FlexibleStringSerializer : KSerializer<String> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("FlexibleString", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String {
        if (decoder is JsonDecoder) {
            return jsonElementToString(decoder.decodeJsonElement())
                ?: throw IllegalArgumentException("expected a string or number")
        }
        return decoder.decodeString()
    }

    override fun serialize(encoder: Encoder, value: String) = encoder.encodeString(value)
}

/** Content of a string or number primitive, trimmed; null for null, blank, arrays and objects. */
fun jsonElementToString(element: JsonElement?): String? =
    (element as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }

/** A number, or a string holding one, as Int; null otherwise. */
fun jsonElementToInt(element: JsonElement?): Int? {
    val primitive = element as? JsonPrimitive ?: return null
    if (primitive is JsonNull) return null
    return primitive.intOrNull ?: primitive.contentOrNull?.trim()?.toIntOrNull()
}

/**
 * A list of strings from an array (string or number items) or from one comma-separated string.
 * Blank items are dropped. Null for null and for anything else, such as an object.
 */
fun parseFlexibleStringList(element: JsonElement?): List<String>? = when (element) {
    null, JsonNull -> null
    is JsonArray -> element.mapNotNull { jsonElementToString(it) }
    is JsonPrimitive -> element.content.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    else -> null
}
