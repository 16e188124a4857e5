package com.ixlatia.txgj.pc.foundation.platform

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A missing key gives an empty string; a non-primitive value throws.
 */
private fun JsonObject.string(key: String): String = get(key)?.jsonPrimitive?.content.orEmpty()
