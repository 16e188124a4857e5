package com.ixlatia.txgj.editor.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorCommands
import com.ixlatia.txgj.editor.EditorLayer
import com.ixlatia.txgj.editor.EditorSnapshot
import kotlin.math.roundToInt

/**
 * Width and height are floored at 1 after rounding, so a 0.3-pixel-wide box still sends width 1
 * rather than 0.
 */
internal fun transformCommand(layerId: String, bounds: Rect): EditorCommand =
    editorCommand(
        "transform_layer",
        "layerId" to layerId,
        "x" to bounds.left.roundToInt(),
        "y" to bounds.top.roundToInt(),
        "width" to (bounds.right - bounds.left).roundToInt().coerceAtLeast(1),
        "height" to (bounds.bottom - bounds.top).roundToInt().coerceAtLeast(1)
    )

fun EditorSnapshot.canTransformActiveLayer(): Boolean {
    if (!supports("transform_layer")) return false
    val layer = activeLayer ?: return false
    // A lock on any ancestor group blocks the transform, not just a lock on the layer itself. Mask
    // layers are never transformable.
    if (isLayerLocked(layer) || layer.mask) return false
    return when (layer.type) {
        "pixel" -> true
        else -> layer.smartObject?.transformable == true
    }
}

internal fun EditorSnapshot.isLayerLocked(layer: EditorLayer): Boolean {
    val layersById = layers.associateBy { it.id }
    var current: EditorLayer? = layer
    // Guards against cycles in the parent chain.
    val visited = mutableSetOf<String>()
    // The walk also stops when a parent id is not found among the layers. An unlocked layer with a
    // dangling parent therefore reads as unlocked.
    while (current != null && visited.add(current.id)) {
        if (current.locked) return true
        current = current.parentId?.let(layersById::get)
    }
    return false
}

internal fun EditorSnapshot.isLayerVisible(layer: EditorLayer): Boolean {
    val layersById = layers.associateBy { it.id }
    var current: EditorLayer? = layer
    // Guards against cycles in the parent chain.
    val visited = mutableSetOf<String>()
    // A single hidden ancestor hides the layer. The layer's own opacity is not considered here.
    while (current != null && visited.add(current.id)) {
        if (!current.visible) return false
        current = current.parentId?.let(layersById::get)
    }
    return true
}

private fun EditorSnapshot.hitLayerBounds(point: Offset): EditorLayer? {
    val layersById = layers.associateBy { it.id }
    // Topmost layer first.
    return layers.asReversed().firstOrNull { candidate ->
        candidate.visible &&
            candidate.opacity > 0f &&
            candidate.type !in setOf("group", "adjustment") &&
            candidate.editorBounds().contains(point) &&
            run {
                var parent = candidate.parentId?.let(layersById::get)
                // The set is seeded with the candidate so a parent chain that loops back to it
                // terminates.
                val visitedParents = mutableSetOf(candidate.id)
                var parentsVisible = true
                while (parent != null && visitedParents.add(parent.id)) {
                    // A zero-opacity ancestor excludes the layer just as a hidden one does.
                    if (!parent.visible || parent.opacity <= 0f) {
                        parentsVisible = false
                        break
                    }
                    parent = parent.parentId?.let(layersById::get)
                }
                parentsVisible
            }
    }
}

fun EditorLayer.editorBounds(): Rect = Rect(x, y, x + width, y + height)

private fun editorGestureCommand(
    snapshot: EditorSnapshot,
    tools: EditorToolState,
    layerId: String?,
    start: Offset,
    end: Offset,
    stroke: List<Offset>,
    selection: EditorSelectionMode
): EditorCommand? {
    // Invalid tool parameters produce no command at all rather than one with bad values.
    if (tools.tool in editorParameterizedDrawingTools && !tools.toolParametersValid) return null
    val normalized = normalizedEditorRect(start, end)
    // The rectangle is clamped to the canvas before rounding. On a 100x100 canvas, a drag from
    // (-20,5) to (50,40) gives x 0, y 5, width 50, height 35.
    val left = normalized.left.coerceIn(0f, snapshot.width.toFloat()).roundToInt()
    val top = normalized.top.coerceIn(0f, snapshot.height.toFloat()).roundToInt()
    val right = normalized.right.coerceIn(0f, snapshot.width.toFloat()).roundToInt()
    val bottom = normalized.bottom.coerceIn(0f, snapshot.height.toFloat()).roundToInt()
    // A drag lying wholly outside the canvas collapses to zero size, and the rectangle-based tools
    // then return null.
    val width = (right - left).coerceAtLeast(0)
    val height = (bottom - top).coerceAtLeast(0)
    // Stroke points may extend past the canvas by one brush size.
    val boundedStroke = stroke.map { point ->
        Offset(
            x = point.x.coerceIn(-tools.size, snapshot.width + tools.size),
            y = point.y.coerceIn(-tools.size, snapshot.height + tools.size)
        )
    }
    return when (tools.tool) {
        EditorTool.Brush, EditorTool.Eraser -> layerId?.let {
            editorCommand(
                "stroke",
                "layerId" to it,
                "points" to boundedStroke,
                "size" to tools.size,
                "softness" to tools.softness,
                "color" to tools.colorHex,
                "opacity" to tools.opacity,
                "erase" to (tools.tool == EditorTool.Eraser),
                "target" to if (tools.paintMask) "mask" else "pixels"
            )
        }
        EditorTool.RectangleSelect -> if (width > 0 && height > 0) {
            editorCommand(
                "set_selection",
                "x" to left,
                "y" to top,
                "width" to width,
                "height" to height,
                "mode" to selection.nativeValue
            )
        } else null
        EditorTool.EllipseSelect -> if (width > 0 && height > 0) {
            editorCommand(
                "set_ellipse_selection",
                "x" to left,
                "y" to top,
                "width" to width,
                "height" to height,
                "mode" to selection.nativeValue
            )
        } else null
        // At least three points are needed for the lasso to enclose an area.
        EditorTool.Lasso -> if (stroke.size > 2) {
            editorCommand(
                "set_lasso_selection",
                "points" to stroke,
                "mode" to selection.nativeValue
            )
        } else null
        // The wand samples at the release point, not at the dragged rectangle.
        EditorTool.Wand -> editorCommand(
            "wand",
            "layerId" to layerId,
            "x" to end.x,
            "y" to end.y,
            "tolerance" to tools.tolerance,
            "contiguous" to tools.contiguous,
            "sampleMerged" to tools.sampleMerged,
            "mode" to selection.nativeValue
        )
        EditorTool.Crop -> if (width > 0 && height > 0) EditorCommands.crop(left, top, width, height) else null
        EditorTool.Rectangle, EditorTool.Ellipse -> if (width > 0 && height > 0) {
            editorCommand(
                "shape",
                "layerId" to layerId,
                "kind" to if (tools.tool == EditorTool.Ellipse) "ellipse" else "rectangle",
                "x" to left,
                "y" to top,
                "width" to width,
                "height" to height,
                "color" to tools.colorHex,
                "opacity" to tools.opacity
            )
        } else null
        EditorTool.Clone, EditorTool.Heal -> {
            // Clone needs a source point, while Heal runs without one.
            if (layerId == null || (tools.tool == EditorTool.Clone && tools.cloneSource == null)) null
            else {
                // Source coordinates are sent only when a source is set.
                val sourceParameters: Array<Pair<String, Any?>> = if (tools.cloneSource != null) {
                    arrayOf("sourceX" to tools.cloneSource?.x, "sourceY" to tools.cloneSource?.y)
                } else {
                    emptyArray()
                }
                val operation = tools.tool.operation
                editorCommand(
                    operation,
                    "layerId" to layerId,
                    "points" to boundedStroke,
                    "size" to tools.size,
                    "softness" to tools.softness,
                    "opacity" to tools.opacity,
                    *sourceParameters
                )
            }
        }
        else -> null
    }
}
