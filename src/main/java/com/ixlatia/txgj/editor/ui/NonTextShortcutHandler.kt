/*
 * Maps a Compose key event to an editor shortcut while non-text input is active: tool shortcuts
 * switch the active tool, and Undo and Redo run editor commands. Any recognised tool, Undo or Redo
 * shortcut is consumed (true) even when blocked; every other action returns false.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.input.key.KeyEvent
import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorPendingEdit
import com.ixlatia.txgj.editor.EditorSnapshot
import java.util.concurrent.atomic.AtomicBoolean

internal class NonTextShortcutHandler(
    private val nonTextInputActive: AtomicBoolean,
    private val shortcuts: EditorShortcuts,
    private val tools: EditorToolState,
    private val pending: EditorPendingEdit?,
    private val execute: (EditorCommand) -> Unit,
    private val heldNonTextKeyCode: MutableState<Int?>,
    private val updateNonTextInput: State<() -> Unit>,
    private val busy: State<Boolean>,
    private val editSubmitting: MutableState<Boolean>,
    private val snapshot: State<EditorSnapshot>,
) {
    operator fun invoke(event: KeyEvent): Boolean {
        if (!nonTextInputActive.get()) return false
        val action = shortcuts.resolve(event)
        // Marquee and shape shortcuts use the variant currently held in tools; the cycle shortcuts
        // toggle it, e.g. with RectangleSelect current, CycleMarquee yields EllipseSelect, and
        // from any other value yields RectangleSelect.
        val tool = when (action) {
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
            EditorShortcutAction.CycleMarquee -> if (tools.selectionTool == EditorTool.RectangleSelect) EditorTool.EllipseSelect else EditorTool.RectangleSelect
            EditorShortcutAction.CycleShape -> if (tools.shapeTool == EditorTool.Rectangle) EditorTool.Ellipse else EditorTool.Rectangle
            else -> null
        }
        // Any other action, including Undo and Redo's siblings, returns unconsumed before any
        // state changes.
        if (tool == null && action !in setOf(EditorShortcutAction.Undo, EditorShortcutAction.Redo)) return false
        // Recorded even if the action is blocked below; null when the event carries no AWT event.
        heldNonTextKeyCode.value = event.awtEventOrNull?.keyCode
        updateNonTextInput.value.invoke()
        when {
            // A pending placement or transform blocks every shortcut and only sets a status;
            // pending is fixed at construction, so this handler never sees it change.
            pending != null -> tools.status = "请先确认或取消当前置入 / 变换。"
            // While busy or submitting, the key is consumed silently.
            busy.value || editSubmitting.value -> Unit
            // Switching happens only if the snapshot offers the tool's operation; otherwise the
            // status names the unsupported tool.
            tool != null -> if (snapshot.value.hasOperation(tool.operation)) {
                tools.tool = tool
                tools.status = null
                tools.requestCanvasFocus()
            } else {
                tools.status = "当前编辑引擎不支持${tool.title}。"
            }

            else -> when (action) {
                // Needs both an available history step and command support; otherwise nothing
                // runs, but the key stays consumed.
                EditorShortcutAction.Undo -> if (snapshot.value.canUndo && snapshot.value.supports("undo")) {
                    execute(editorCommand("undo"))
                    tools.requestCanvasFocus()
                }

                EditorShortcutAction.Redo -> if (snapshot.value.canRedo && snapshot.value.supports("redo")) {
                    execute(editorCommand("redo"))
                    tools.requestCanvasFocus()
                }

                else -> Unit
            }
        }
        return true
    }
}
