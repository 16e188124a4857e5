/*
 * Maps workspace key events to editor actions and reports whether each event was consumed. Each
 * event passes a series of gates in order: open dialogs, a held non-text key, shortcut resolution,
 * a canvas-focus check for non-global actions, a pending place or transform, and then busy state.
 * Only after all of these does the resolved action run. The plain Boolean, list and nullable
 * fields are fixed at construction, while the State and MutableState fields are read live on every
 * event.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorCommands
import com.ixlatia.txgj.editor.EditorPendingEdit
import com.ixlatia.txgj.editor.EditorSession
import com.ixlatia.txgj.editor.EditorSnapshot
import kotlinx.coroutines.CoroutineScope
import java.awt.event.KeyEvent as AwtKeyEvent

internal class WorkspaceKeyHandler(
    private val hostDialogOpen: Boolean,
    private val localDialogOpen: Boolean,
    private val shortcuts: EditorShortcuts,
    private val tools: EditorToolState,
    private val pending: EditorPendingEdit?,
    private val available: Boolean,
    private val hasDocument: Boolean,
    private val execute: (EditorCommand) -> Unit,
    private val onSave: () -> Unit,
    private val onCloseDocument: (() -> Unit)?,
    private val documents: List<EditorDocumentTab>,
    private val onSelectDocument: (String) -> Unit,
    private val onOpen: () -> Unit,
    private val onImport: () -> Unit,
    private val onExport: () -> Unit,
    private val heldNonTextKeyCode: MutableState<Int?>,
    private val busy: State<Boolean>,
    private val editSubmitting: MutableState<Boolean>,
    private val showHelp: MutableState<Boolean>,
    private val panelsVisible: EditorWorkspaceState,
    private val interactionBlocked: Boolean,
    private val scope: CoroutineScope,
    private val snapshot: State<EditorSnapshot>,
    private val session: EditorSession,
    private val workspaceState: EditorWorkspaceState,
    private val showNew: MutableState<Boolean>,
    private val activeDocumentId: String?,
) : (KeyEvent) -> Boolean {

    /**
     * Returning false leaves the event unconsumed for other handlers, and returning true consumes
     * it.
     */
    override fun invoke(event: KeyEvent): Boolean {
        // No shortcut runs while either dialog is open, and the event is left unconsumed.
        if (hostDialogOpen || localDialogOpen) return false
        // While a non-text key is held, swallow its typed events and repeated key-downs.
        if (heldNonTextKeyCode.value != null) {
            if (event.awtEventOrNull?.id == AwtKeyEvent.KEY_TYPED) return true
            if (
                event.type == KeyEventType.KeyDown &&
                event.awtEventOrNull?.keyCode == heldNonTextKeyCode.value
            ) return true
        }
        // Keys with no bound shortcut are not consumed.
        val action = shortcuts.resolve(event) ?: return false
        // Actions in this set work regardless of whether the canvas has focus.
        val global = action in setOf(
            EditorShortcutAction.NewDocument, EditorShortcutAction.Open,
            EditorShortcutAction.PlaceImage, EditorShortcutAction.Save, EditorShortcutAction.Export,
            EditorShortcutAction.CloseDocument,
            EditorShortcutAction.NextDocument, EditorShortcutAction.PreviousDocument,
            EditorShortcutAction.Transform, EditorShortcutAction.NewLayer,
            EditorShortcutAction.Fit, EditorShortcutAction.ActualSize,
            EditorShortcutAction.ZoomIn, EditorShortcutAction.ZoomOut,
            EditorShortcutAction.Help,
        )
        // Outside the global set, only Undo, Redo and TogglePanels are handled, and only while the
        // canvas is focused. For example, Undo with focus elsewhere returns false so the focused
        // control can handle it.
        if (!global && (
                !tools.canvasFocused ||
                    action !in setOf(
                        EditorShortcutAction.Undo, EditorShortcutAction.Redo,
                        EditorShortcutAction.TogglePanels,
                    )
                )
        ) return false
        // While a place or transform edit is pending, only view and help actions pass. Any other
        // shortcut is consumed and only sets a status message.
        if (pending != null && action !in setOf(
                EditorShortcutAction.Fit, EditorShortcutAction.ActualSize,
                EditorShortcutAction.ZoomIn, EditorShortcutAction.ZoomOut,
                EditorShortcutAction.Help, EditorShortcutAction.TogglePanels,
            )) {
            tools.status = "请先确认或取消当前置入 / 变换。"
            return true
        }
        // While busy or submitting an edit, the shortcut is consumed but does nothing.
        if (busy.value || editSubmitting.value) return true
        // Actions whose guard fails, such as Save with no document, still fall through to return
        // true, so the key is consumed anyway.
        when (action) {
            EditorShortcutAction.NewDocument ->
                if (available) showNew.value = true

            EditorShortcutAction.Open ->
                if (available) onOpen()

            EditorShortcutAction.PlaceImage ->
                if (hasDocument) onImport()

            EditorShortcutAction.Save ->
                if (hasDocument) onSave()

            EditorShortcutAction.Export ->
                if (hasDocument) onExport()

            EditorShortcutAction.CloseDocument ->
                onCloseDocument?.invoke()

            EditorShortcutAction.NextDocument,
            EditorShortcutAction.PreviousDocument -> if (documents.size > 1) {
                // An unknown active id counts as index 0.
                val currentIndex = documents.indexOfFirst { it.id == activeDocumentId }
                    .coerceAtLeast(0)
                val offset = if (action == EditorShortcutAction.PreviousDocument) -1 else 1
                // floorMod wraps in both directions: with 3 tabs at index 0, Previous gives
                // floorMod(-1, 3) = 2, the last tab, and Next from index 2 gives 0.
                onSelectDocument(documents[Math.floorMod(currentIndex + offset, documents.size)].id)
            }

            EditorShortcutAction.Undo ->
                if (snapshot.value.canUndo) execute(editorCommand("undo"))

            EditorShortcutAction.Redo ->
                if (snapshot.value.canRedo) execute(editorCommand("redo"))

            // Fit only increments a request counter in tools, and no fit is computed here.
            EditorShortcutAction.Fit ->
                if (hasDocument) tools.fitRequest++

            EditorShortcutAction.ActualSize -> if (hasDocument) {
                // Actual size resets both zoom and pan so the view returns to its origin.
                tools.zoom = 1f
                tools.pan = Offset.Zero
            }

            EditorShortcutAction.ZoomIn -> if (hasDocument) {
                // Each step multiplies by 1.25, capped at 16; for example, 12.8 becomes exactly
                // 16.
                tools.zoom = (tools.zoom * 1.25f).coerceAtMost(16f)
            }

            EditorShortcutAction.ZoomOut -> if (hasDocument) {
                // Each step divides by 1.25 down to a floor of 0.02; for example, 0.024 gives
                // 0.0192, which is clamped to 0.02.
                tools.zoom = (tools.zoom / 1.25f).coerceAtLeast(0.02f)
            }

            // Help and TogglePanels act even when no document is open.
            EditorShortcutAction.Help -> showHelp.value = true

            EditorShortcutAction.TogglePanels ->
                panelsVisible.panelsVisible = !panelsVisible.panelsVisible

            // Transform is passed the interactionBlocked flag captured at construction, and no
            // hasDocument check is made here.
            EditorShortcutAction.Transform -> beginTransform(
                interactionBlocked = interactionBlocked,
                scope = scope,
                snapshot = snapshot,
                editSubmitting = editSubmitting,
                session = session,
                workspaceState = workspaceState,
            )

            // A layer is added only when a document exists and the snapshot reports support for
            // add_layer.
            EditorShortcutAction.NewLayer ->
                if (hasDocument && snapshot.value.supports("add_layer")) {
                    execute(EditorCommands.addLayer())
                }

            else -> return false
        }
        // Every matched action reaches here, so the event counts as consumed even if its own guard
        // skipped the work.
        return true
    }
}
