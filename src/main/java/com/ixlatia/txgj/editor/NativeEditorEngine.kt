package com.ixlatia.txgj.editor

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

// An "op" entry in args is dropped; the command's own op is always written.
fun EditorCommand.toWireJson(): String =
    buildJsonObject {
        args.forEach { (key, value) ->
            if (key != "op") put(key, value)
        }
        put("op", op)
    }.toString()

private fun parseSnapshot(raw: String): EditorSnapshot {
    // Only malformed JSON or a non-object root throws here; every missing or mistyped field below
    // falls back to a default instead.
    val root = Json.parseToJsonElement(raw).jsonObject
    // A missing or non-array "layers" gives an empty list, and entries that are not objects or
    // have no "id" are skipped.
    val layers = root["layers"]?.let { it as? JsonArray }?.mapNotNull { item ->
        val layer = item as? JsonObject ?: return@mapNotNull null
        val id = layer.str("id") ?: return@mapNotNull null
        val textObject = layer["text"] as? JsonObject
        val smartObject = layer["smartObject"] as? JsonObject
        EditorLayer(
            id = id,
            name = layer.str("name") ?: "图层",
            type = layer.str("type") ?: "pixel",
            visible = layer.bool("visible", true),
            opacity = layer.float("opacity", 1f),
            x = layer.float("x"),
            y = layer.float("y"),
            width = layer.int("width"),
            height = layer.int("height"),
            parentId = layer.str("parentId"),
            mask = layer.bool("mask") || layer["mask"] is JsonObject,
            clipping = layer.bool("clipping"),
            blendMode = layer.str("blendMode") ?: "normal",
            maskEnabled = layer.bool("maskEnabled", true),
            locked = layer.bool("locked"),
            smartObject = smartObject?.let {
                // Sizes are read as floats and truncated, so 12.7 becomes 12.
                EditorSmartObject(
                    sourceId = it.str("sourceId").orEmpty(),
                    embedded = it.bool("embedded"),
                    replaceable = it.bool("replaceable"),
                    lockReason = it.str("lockReason"),
                    transformable = it.bool("transformable"),
                    sourceWidth = it.float("sourceWidth").toInt(),
                    sourceHeight = it.float("sourceHeight").toInt(),
                )
            },
            text = textObject?.let {
                // The text position comes from the layer's own x/y, not from the text object.
                EditorTextSpec(
                    text = it.str("text").orEmpty(),
                    fontFamily = it.str("fontFamily") ?: "sans-serif",
                    fontSize = it.float("fontSize", 32f),
                    color = it.str("color") ?: "#000000",
                    x = layer.float("x"),
                    y = layer.float("y"),
                    layerId = id,
                    name = layer.str("name") ?: "文字",
                )
            },
        )
    }.orEmpty()
    // Accepts either a list of names or a map of flags where only true counts, so
    // {"a":true,"b":false} gives {"a"}.
    val capabilities = when (val raw = root["capabilities"]) {
        is JsonArray -> raw.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.toSet()
        is JsonObject -> raw.filterValues { (it as? JsonPrimitive)?.booleanOrNull == true }.keys
        else -> emptySet()
    }
    // Width and height fall back to "w" and "h", then to 0.
    return EditorSnapshot(
        width = root.int("width", root.int("w")),
        height = root.int("height", root.int("h")),
        revision = root.long("revision"),
        savedRevision = root.long("savedRevision"),
        dirty = root.bool("dirty"),
        canUndo = root.bool("canUndo"),
        canRedo = root.bool("canRedo"),
        activeLayerId = root.str("activeLayerId"),
        layers = layers,
        warnings = root["warnings"]?.let { it as? JsonArray }?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty(),
        capabilities = capabilities,
        selection = (root["selection"] as? JsonObject)?.let {
            // Loops that are not arrays and points that are not objects are dropped rather than
            // failing the snapshot.
            EditorSelection(
                x = it.int("x"),
                y = it.int("y"),
                width = it.int("width"),
                height = it.int("height"),
                type = it.str("type") ?: "rect",
                outlineLoops = (it["outlineLoops"] as? JsonArray)?.mapNotNull { loop ->
                    (loop as? JsonArray)?.mapNotNull { point ->
                        (point as? JsonObject)?.let { pointObject ->
                            EditorPoint(pointObject.float("x"), pointObject.float("y"))
                        }
                    }
                }.orEmpty(),
                approximate = it.bool("outlineApproximate"),
            )
        },
        blendModes = root["blendModes"]?.let { it as? JsonArray }?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty(),
        pendingEdit = (root["pendingEdit"] as? JsonObject)?.let { pending ->
            EditorPendingEdit(
                token = pending.long("token"),
                kind = pending.str("kind").orEmpty(),
                layerId = pending.str("layerId"),
                baseRevision = pending.long("baseRevision"),
                baseDirty = pending.bool("baseDirty"),
                changed = pending.bool("changed"),
            )
        },
    )
}

/**
 * Any primitive is read as its text, so 5 gives "5", while JSON null or an object gives null.
 */
private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
/**
 * Values that are not whole numbers in Int range, such as 3.5, give the default.
 */
private fun JsonObject.int(key: String, default: Int = 0): Int = (this[key] as? JsonPrimitive)?.intOrNull ?: default
private fun JsonObject.long(key: String): Long = (this[key] as? JsonPrimitive)?.longOrNull ?: 0L
private fun JsonObject.float(key: String, default: Float = 0f): Float = (this[key] as? JsonPrimitive)?.floatOrNull ?: default
private fun JsonObject.bool(key: String, default: Boolean = false): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull ?: default
