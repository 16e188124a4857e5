/*
 * Draws the layers panel: a header with a layer menu, blend mode and opacity controls for the
 * active layer, a lazy list of layer rows, and a rename dialog. Edits go out as EditorCommand
 * values through execute, while opacity drags use onPreview first. Local remembered state tracks
 * which menu is open, the layer being renamed, list focus and the ids of collapsed layers.
 * listInput is attached while the panel is composed and told whether the list currently owns
 * keyboard input.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ImageBitmap
import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorCommands
import com.ixlatia.txgj.editor.EditorLayer
import com.ixlatia.txgj.editor.EditorSnapshot

@Composable
fun EditorLayerPanel(
    snapshot: EditorSnapshot,
    busy: Boolean,
    execute: (EditorCommand) -> Unit,
    onClearPreview: () -> Unit,
    onEditText: ((EditorLayer) -> Unit)?,
    shortcuts: EditorShortcuts,
    listInput: EditorCanvasInput,
    inputEnabled: Boolean,
    thumbnails: Map<String, ImageBitmap>,
    onSelectionChange: (List<String>) -> Unit = {},
    onPreview: (EditorCommand) -> Unit = {},
    onRenameDialogChange: (Boolean) -> Unit = {},
) {
    // May be null; the header menu then offers only "Add layer", and opacity falls back to 1f.
    val active = snapshot.activeLayer
    var headerMenu by remember { mutableStateOf(false) }
    var menuLayer by remember { mutableStateOf<EditorLayer?>(null) }
    var renaming by remember { mutableStateOf<EditorLayer?>(null) }
    var listFocused by remember { mutableStateOf(false) }
    var listHasFocus by remember { mutableStateOf(false) }
    // Holds the ids of collapsed layers. It is passed to snapshot.displayLayers to build the rows
    // and is toggled per row.
    var collapsed by remember { mutableStateOf(emptySet<String>()) }

    // Attaches when first composed. If a different listInput instance arrives, the old one is
    // detached before the new one attaches.
    DisposableEffect(listInput) {
        listInput.attach()
        onDispose { listInput.detach() }
    }
    // The list only takes keyboard input while it holds focus and no rename is open.
    SideEffect {
        // SideEffect runs after every recomposition, so the flag is resent when inputEnabled or
        // renaming change even if focus did not.
        listInput.setCanvasFocused(listHasFocus && inputEnabled && renaming == null)
    }
    // The dispose lambdas below read this holder, so they call the newest callback rather than the
    // one captured at first composition.
    val notifyRenameDialog by rememberUpdatedState(onRenameDialogChange)
    DisposableEffect(Unit) {
        // On leaving composition the host is told no rename dialog is open, even if one was
        // showing.
        onDispose { notifyRenameDialog(false) }
    }

    Column {
        Row {
            Text("Layers")
            Box {
                TextButton(onClick = { headerMenu = true }) { Text("⋯") }
                // Each item's action closes the menu before running its command or callback.
                DropdownMenu(expanded = headerMenu, onDismissRequest = { headerMenu = false }) {
                    if (active != null) {
                        LayerMenuItems(
                            snapshot,
                            active,
                            busy,
                            { headerMenu = false; execute(it) },
                            { headerMenu = false; renaming = active },
                            onEditText?.let { callback -> { target: EditorLayer -> headerMenu = false; callback(target) } },
                            shortcuts,
                        )
                    }
                    if (active == null) {
                        // Enabled only when not busy and the snapshot reports "add_layer" support.
                        DropdownMenuItem(
                            text = { Text("Add layer") },
                            onClick = { headerMenu = false; execute(EditorCommands.addLayer()) },
                            enabled = !busy && snapshot.supports("add_layer"),
                        )
                    }
                }
            }
        }
        Row {
            // A pick equal to the current mode, or any pick with no active layer, is ignored.
            BlendModeMenu(
                current = active?.blendMode,
                onSelect = { mode ->
                    active?.let { layer ->
                        if (mode != layer.blendMode) execute(EditorCommands.setBlendMode(layer.id, mode))
                    }
                },
            )
            // Slider moves are previewed; the command is executed once the drag ends.
            var opacity by remember(active?.id, active?.opacity) { mutableStateOf(active?.opacity ?: 1f) }
            OpacityControl(
                value = opacity,
                onValueChange = {
                    opacity = it
                    active?.let { layer -> onPreview(EditorCommands.setOpacity(layer.id, it)) }
                },
                onValueChangeFinished = {
                    if (active != null && opacity != active.opacity) {
                        execute(EditorCommands.setOpacity(active.id, opacity))
                    } else {
                        onClearPreview()
                    }
                },
                // Typed values are percentages.
                onPercentEntered = { value ->
                    active?.let { layer -> execute(EditorCommands.setOpacity(layer.id, value / 100)) }
                },
            )
        }
        val focusRequester = remember { FocusRequester() }
        val displayLayers = snapshot.displayLayers(collapsed)
        LazyColumn(
            modifier = Modifier
                .focusRequester(focusRequester)
                .onFocusChanged { state ->
                    listFocused = state.isFocused
                    listHasFocus = state.hasFocus
                    // Same condition as the SideEffect, applied immediately when focus moves so
                    // input routing does not wait for recomposition.
                    listInput.setCanvasFocused(state.hasFocus && inputEnabled && renaming == null)
                }
                .focusable()
        ) {
            // Keying by layer id keeps each row's state with its layer when the list changes. Each
            // entry pairs a layer with its depth.
            items(displayLayers, key = { it.first.id }) { (layer, depth) ->
                LayerRow(
                    layer = layer,
                    depth = depth,
                    snapshot = snapshot,
                    busy = busy,
                    execute = execute,
                    listFocus = focusRequester,
                    thumbnail = thumbnails[layer.id],
                    expanded = layer.id !in collapsed,
                    onToggleExpanded = {
                        collapsed = if (layer.id in collapsed) collapsed - layer.id else collapsed + layer.id
                    },
                    menuOpen = menuLayer?.id == layer.id,
                    onMenuChange = { open -> menuLayer = if (open) layer else null },
                    onRename = { renaming = layer },
                    onEditText = onEditText,
                    shortcuts = shortcuts,
                )
            }
        }
        // target is the layer captured when renaming started; its id names the layer in the rename
        // command.
        renaming?.let { target ->
            DisposableEffect(Unit) {
                notifyRenameDialog(true)
                onDispose { notifyRenameDialog(false) }
            }
            // Dismissing only clears renaming. Applying clears it first, then executes the rename
            // with the entered name.
            InlineLayerNameDialog(
                value = target.name,
                title = "Rename layer",
                onDismiss = { renaming = null },
                onApply = {
                    renaming = null
                    execute(EditorCommands.renameLayer(target.id, it))
                },
            )
        }
    }
}
