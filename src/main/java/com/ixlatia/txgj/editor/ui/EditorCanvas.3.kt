package com.ixlatia.txgj.editor.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorCommands
import com.ixlatia.txgj.editor.EditorSnapshot
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Corners may come in any order; the result always has left <= right and top <= bottom.
 */
fun normalizedEditorRect(first: Offset, second: Offset): Rect {
    val left = min(first.x, second.x)
    val top = min(first.y, second.y)
    val right = max(first.x, second.x)
    val bottom = max(first.y, second.y)
    return Rect(left, top, right, bottom)
}

private fun constrainedEditorRect(
    start: Offset,
    end: Offset,
    keepSquare: Boolean,
    fromCenter: Boolean,
): Rect {
    var delta = end - start
    if (keepSquare) {
        // The longer side wins and each axis keeps its drag sign, so delta (3,-7) becomes (7,-7).
        val side = max(abs(delta.x), abs(delta.y))
        delta = Offset(if (delta.x < 0f) -side else side, if (delta.y < 0f) -side else side)
    }
    // Mirroring the anchor makes the press point the centre: start (10,10), end (14,16) gives the
    // rect (6,4)–(14,16).
    val anchor = if (fromCenter) start - delta else start
    return normalizedEditorRect(anchor, start + delta)
}

private fun handleShortcut(
    snapshot: EditorSnapshot,
    tools: EditorToolState,
    busy: Boolean,
    execute: (EditorCommand) -> Unit,
    action: EditorShortcutAction,
): Boolean {
    // While an edit is pending, only the view shortcuts go through; the rest are swallowed.
    if (snapshot.pendingEdit != null &&
        action !in setOf(EditorShortcutAction.Fit, EditorShortcutAction.ActualSize)
    ) return true
    // Marquee and Shape reselect the last variant; the cycle actions toggle it, and any other
    // current value falls back to Rectangle.
    val toolTarget = when (action) {
        EditorShortcutAction.ToolMove -> EditorTool.Move
        EditorShortcutAction.ToolMarquee -> tools.selectionTool
        EditorShortcutAction.ToolLasso -> EditorTool.Lasso
        EditorShortcutAction.ToolWand -> EditorTool.Wand
        EditorShortcutAction.ToolCrop -> EditorTool.Crop
        EditorShortcutAction.ToolEyedropper -> EditorTool.Eyedropper
        EditorShortcutAction.ToolBrush -> EditorTool.Brush
        EditorShortcutAction.ToolEraser -> EditorTool.Eraser
        EditorShortcutAction.ToolClone -> EditorTool.Clone
        EditorShortcutAction.ToolHeal -> EditorTool.Heal
        EditorShortcutAction.ToolText -> EditorTool.Text
        EditorShortcutAction.ToolShape -> tools.shapeTool
        EditorShortcutAction.ToolHand -> EditorTool.Hand
        EditorShortcutAction.ToolZoom -> EditorTool.Zoom
        EditorShortcutAction.CycleMarquee -> if (tools.selectionTool == EditorTool.RectangleSelect) {
            EditorTool.EllipseSelect
        } else {
            EditorTool.RectangleSelect
        }
        EditorShortcutAction.CycleShape -> if (tools.shapeTool == EditorTool.Rectangle) {
            EditorTool.Ellipse
        } else {
            EditorTool.Rectangle
        }
        else -> null
    }
    if (toolTarget != null) {
        // An unsupported tool leaves the current tool unchanged and only sets a status, but the
        // key still counts as handled.
        if (snapshot.hasOperation(toolTarget.operation)) {
            tools.tool = toolTarget
            tools.status = null
        } else {
            tools.status = "当前编辑引擎不支持${toolTarget.title}。"
        }
        return true
    }
    // Actions not listed here return false so the caller can handle them.
    when (action) {
        EditorShortcutAction.Fit -> tools.fitRequest += 1
        EditorShortcutAction.ActualSize -> {
            tools.zoom = 1f
            tools.pan = Offset.Zero
        }
        // Engine commands are skipped while busy; view, tool and brush shortcuts still apply.
        EditorShortcutAction.Undo -> if (!busy && snapshot.canUndo && snapshot.supports("undo")) {
            execute(editorCommand("undo"))
        }
        EditorShortcutAction.Redo -> if (!busy && snapshot.canRedo && snapshot.supports("redo")) {
            execute(editorCommand("redo"))
        }
        EditorShortcutAction.SelectAll -> if (!busy && snapshot.supports("set_selection")) {
            execute(EditorCommands.setSelection(0, 0, snapshot.width, snapshot.height))
        }
        EditorShortcutAction.ClearSelection -> if (!busy && snapshot.supports("clear_selection")) {
            execute(EditorCommands.clearSelection())
        }
        EditorShortcutAction.InvertSelection -> if (
            !busy &&
            snapshot.selection != null &&
            snapshot.supports("invert_selection")
        ) {
            execute(editorCommand("invert_selection"))
        }
        EditorShortcutAction.DuplicateLayer -> {
            if (!busy && snapshot.supports("duplicate_layer")) {
                snapshot.activeLayerId?.let { layerId ->
                    execute(EditorCommands.duplicateLayer(layerId))
                }
            }
        }
        EditorShortcutAction.BrushSmaller -> {
            val step = when {
                // Uses <= while BrushLarger uses <, so steps undo each other at the boundaries: 10
                // shrinks to 9 and grows to 15, and 15 shrinks back to 10.
                tools.size <= 10f -> 1f
                tools.size <= 50f -> 5f
                else -> 10f
            }
            // Size stays within 1..256 in both directions.
            tools.size = (tools.size - step).coerceAtLeast(1f)
        }
        EditorShortcutAction.BrushLarger -> {
            val step = when {
                tools.size < 10f -> 1f
                tools.size < 50f -> 5f
                else -> 10f
            }
            tools.size = (tools.size + step).coerceAtMost(256f)
        }
        // Softness moves in quarters and stays within 0..100.
        EditorShortcutAction.BrushSofter -> tools.softness = (tools.softness + 25f).coerceAtMost(100f)
        EditorShortcutAction.BrushHarder -> tools.softness = (tools.softness - 25f).coerceAtLeast(0f)
        EditorShortcutAction.SwapColors -> tools.swapColors()
        EditorShortcutAction.ResetColors -> tools.resetColors()
        else -> return false
    }
    return true
}
