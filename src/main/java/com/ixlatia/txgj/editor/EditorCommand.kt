/*
 * Pairs an operation name with its JSON arguments, defaulting to an empty object.
 */
package com.ixlatia.txgj.editor

import kotlinx.serialization.json.JsonObject

data class EditorCommand(
    val op: String,
    val args: JsonObject = JsonObject(emptyMap()),
)
