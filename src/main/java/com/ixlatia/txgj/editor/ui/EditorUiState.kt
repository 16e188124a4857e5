/*
 * Groups tools by capability and maps each tool to its shortcut action and its tunable parameter
 * keys. It also builds EditorCommand payloads: editorCommand runs each named argument through
 * editorJson into one JsonObject, and a repeated name keeps only its last value. hasOperation lets
 * an empty operation name pass without consulting the snapshot.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorSnapshot

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** 可编辑的画笔类工具。 */
val editorBrushTools: Set<EditorTool> = setOf(
    EditorTool.Brush,
    EditorTool.Eraser,
    EditorTool.Clone,
    EditorTool.Heal,
)

/** 选区工具；不包含平移工具。 */
val editorSelectionTools: Set<EditorTool> = setOf(
    EditorTool.RectangleSelect,
    EditorTool.EllipseSelect,
    EditorTool.Lasso,
    EditorTool.Wand,
)

/** 带可调数字参数的工具。 */
val editorParameterizedDrawingTools: Set<EditorTool> =
    editorBrushTools + setOf(EditorTool.Rectangle, EditorTool.Ellipse, EditorTool.Wand)

/**
 * The when covers every EditorTool entry with no else branch, so adding a tool stops compilation
 * until it is mapped here.
 */
internal fun EditorTool.shortcutAction(): EditorShortcutAction = when (this) {
    EditorTool.Move -> EditorShortcutAction.ToolMove
    EditorTool.RectangleSelect -> EditorShortcutAction.ToolMarquee
    EditorTool.EllipseSelect -> EditorShortcutAction.CycleMarquee
    EditorTool.Lasso -> EditorShortcutAction.ToolLasso
    EditorTool.Wand -> EditorShortcutAction.ToolWand
    EditorTool.Crop -> EditorShortcutAction.ToolCrop
    EditorTool.Eyedropper -> EditorShortcutAction.ToolEyedropper
    EditorTool.Brush -> EditorShortcutAction.ToolBrush
    EditorTool.Eraser -> EditorShortcutAction.ToolEraser
    EditorTool.Clone -> EditorShortcutAction.ToolClone
    EditorTool.Heal -> EditorShortcutAction.ToolHeal
    EditorTool.Text -> EditorShortcutAction.ToolText
    EditorTool.Rectangle -> EditorShortcutAction.ToolShape
    EditorTool.Ellipse -> EditorShortcutAction.CycleShape
    EditorTool.Hand -> EditorShortcutAction.ToolHand
    EditorTool.Zoom -> EditorShortcutAction.ToolZoom
}

/**
 * The brush set is checked first. Brush, Eraser, Clone and Heal get size, opacity and softness,
 * the two shape tools get only opacity, and Wand gets only tolerance. Every other tool gets an
 * empty set.
 */
internal fun EditorTool.parameterKeys(): Set<String> = when {
    this in editorBrushTools -> setOf("size", "opacity", "softness")
    this == EditorTool.Rectangle || this == EditorTool.Ellipse -> setOf("opacity")
    this == EditorTool.Wand -> setOf("tolerance")
    else -> emptySet()
}

/** 空操作名视为始终可用；否则由快照判断是否支持该操作。 */
fun EditorSnapshot.hasOperation(operation: String): Boolean =
    operation.isEmpty() || supports(operation)

/** 将参数转换为 JSON 并包装为编辑指令。 */
fun editorCommand(operation: String, vararg values: Pair<String, Any?>): EditorCommand =
    EditorCommand(operation, JsonObject(values.associate { it.first to it.second.editorJson() }))

/**
 * Converts a value recursively, so lists and maps may nest. For example, listOf(Offset(1f, 2f))
 * becomes an array holding one object with x 1.0 and y 2.0. Map keys are turned into strings by
 * template, so a null key becomes "null", and keys with equal strings collapse to the last entry.
 */
internal fun Any?.editorJson(): JsonElement = when (this) {
    null -> JsonNull
    is JsonElement -> this
    is String -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is Offset -> JsonObject(mapOf("x" to JsonPrimitive(x), "y" to JsonPrimitive(y)))
    is List<*> -> JsonArray(map { it.editorJson() })
    is Map<*, *> -> JsonObject(entries.associate { "${it.key}" to it.value.editorJson() })
    else -> JsonPrimitive(toString())
}

/**
 * Delegates directly to parseEditorColorValue and passes its nullable result through unchanged.
 */
fun parseEditorColor(value: String): Color? = parseEditorColorValue(value)
