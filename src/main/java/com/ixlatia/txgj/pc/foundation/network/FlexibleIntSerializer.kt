/*
 * Decodes an integer leniently: a JSON number or numeric string becomes an Int, and null, blank,
 * malformed or structured values become -1. Encoding writes the plain Int back.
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

object FlexibleIntSerializer : KSerializer<Int> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexibleInt", PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): Int {
        // Outside JSON, a decodeInt that throws yields -1 instead of failing the whole parse.
        val jsonDecoder = decoder as? JsonDecoder ?: return runCatching { decoder.decodeInt() }.getOrDefault(-1)
        val element = jsonDecoder.decodeJsonElement()
        return when {
            element == JsonNull -> -1
            // The content has its string quotes removed, so "42" and 42 both give 42 and " 7 "
            // gives 7, but "3.5" or true give -1.
            element is JsonPrimitive -> element.content.trim().toIntOrNull() ?: -1
            else -> -1
        }
    }

    override fun serialize(encoder: Encoder, value: Int) {
        // The -1 fallback is written out as -1, not as null.
        encoder.encodeInt(value)
    }
}
