/*
 * Decodes a string leniently: any JSON primitive becomes its trimmed text, and null, arrays or
 * objects become an empty string. Encoding writes the value unchanged.
 */
package com.ixlatia.txgj.pc.foundation.network

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

object FlexibleStringSerializer : KSerializer<String> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexibleString", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String {
        // Outside JSON, a decodeString that throws yields an empty string instead of failing the
        // parse.
        val jsonDecoder = decoder as? JsonDecoder ?: return runCatching { decoder.decodeString() }.getOrDefault("")
        val element = jsonDecoder.decodeJsonElement()
        return when {
            element == JsonNull -> ""
            // Numbers and booleans become their text, so 12 gives "12", true gives "true" and "
            // ab " gives "ab".
            element is JsonPrimitive -> element.content.trim()
            else -> ""
        }
    }

    override fun serialize(encoder: Encoder, value: String) {
        encoder.encodeString(value)
    }
}
