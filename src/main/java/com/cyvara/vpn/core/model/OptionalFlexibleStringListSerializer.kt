/*
 * Reads and writes a nullable list of strings: JSON input goes through parseFlexibleStringList,
 * other formats use the plain list serializer, and null is written as an explicit null.
 */
package com.cyvara.vpn.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

object OptionalFlexibleStringListSerializer : KSerializer<List<String>?> {
    private val listSerializer = ListSerializer(String.serializer())

    override val descriptor: SerialDescriptor = listSerializer.descriptor

    override fun deserialize(decoder: Decoder): List<String>? {
        if (decoder is JsonDecoder) {
            // The raw element is decoded first, so parseFlexibleStringList, not the list
            // serializer, decides how it becomes a list.
            return parseFlexibleStringList(decoder.decodeJsonElement())
        }
        return decoder.decodeSerializableValue(listSerializer)
    }

    override fun serialize(encoder: Encoder, value: List<String>?) {
        if (value == null) {
            encoder.encodeNull()
            return
        }
        encoder.encodeSerializableValue(listSerializer, value)
    }
}
