package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.CropSquare
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorCommands
import com.ixlatia.txgj.editor.EditorLayer
import com.ixlatia.txgj.editor.EditorPreview
import com.ixlatia.txgj.editor.EditorSnapshot
import java.awt.event.KeyEvent
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Display labels for blend mode ids. A mode with no entry is shown by its id.
 */
private val blendNames = mapOf<String, String>()

@Composable
fun EditorLayerPanel(
    snapshot: EditorSnapshot,
    busy: Boolean,
    execute: (EditorCommand) -> Unit,
    modifier: Modifier,
    thumbnails: Map<String, EditorPreview> = emptyMap(),
    onRequestThumbnails: (List<String>) -> Unit = {},
    onEditText: ((EditorLayer) -> Unit)? = null,
    onPreview: (EditorCommand) -> Unit = {},
    onClearPreview: () -> Unit = {},
    onRenameDialogOpenChange: (Boolean) -> Unit = {},
    inputEnabled: Boolean = true,
    onFieldCancelFinished: (() -> Unit)? = null,
    shortcuts: EditorShortcuts,
) {
    val active = snapshot.activeLayer
    // With no active layer, nothing counts as locked.
    val activeLocked = active?.let { editorLayerLocked(snapshot, it) } ?: false
    val lockedAncestor = active?.let { editorLockedAncestor(snapshot, it) }
    var collapsed by remember { mutableStateOf(emptySet<String>()) }
    // Rebuilt only when the layers or the collapsed set change.
    val displayLayers = remember(snapshot.layers, collapsed) {
        editorLayerRows(snapshot.layers, collapsed)
    }
    var menuLayer by remember { mutableStateOf<EditorLayer?>(null) }
    var headerMenu by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<EditorLayer?>(null) }
    val listState = rememberLazyListState()
    val listFocus = remember { FocusRequester() }
    var listFocused by remember { mutableStateOf(false) }
    var listHasFocus by remember { mutableStateOf(false) }
    val editorWindow = LocalEditorWindow.current
    // A new input object is created when the editor window changes, and the old one is disposed by
    // the effect below.
    val listInput = remember(editorWindow) {
        EditorCanvasInput(editorWindow)
    }
    DisposableEffect(listInput) { onDispose { listInput.dispose() } }
    var restoreListFocus by remember { mutableStateOf(false) }
    // Re-run after every composition so the text-field binding follows inputEnabled and the rename
    // dialog. The binding is disabled while the dialog is open.
    SideEffect { listInput.bindTextFieldState(inputEnabled && renaming == null, listHasFocus) }
    val notifyRenameDialog by rememberUpdatedState(onRenameDialogOpenChange)
    SideEffect { notifyRenameDialog(renaming != null) }
    // If the panel leaves composition with the dialog open, the caller is still told that the
    // dialog closed.
    DisposableEffect(Unit) { onDispose { notifyRenameDialog(false) } }
    // Give the list its focus back once the rename dialog has closed.
    LaunchedEffect(renaming?.id, busy) {
        // Skipped while busy, so the list regains focus only once busy clears. Also skipped when
        // there are no rows, because the focus requester is attached only to the LazyColumn, and
        // requesting focus on an unattached requester throws. The flag is cleared first, so focus
        // is restored once per dialog close.
        if (renaming == null && restoreListFocus && !busy && displayLayers.isNotEmpty()) {
            restoreListFocus = false
            listFocus.requestFocus()
        }
    }
    // Keep the ancestors of the active layer expanded.
    LaunchedEffect(snapshot.activeLayerId, snapshot.layers.map { it.id to it.parentId }) {
        val ancestors = snapshot.activeLayer?.let { editorAncestors(snapshot, it).map { a -> a.id }.toSet() } ?: emptySet()
        collapsed = collapsed - ancestors
    }
    // Scroll the active layer into view.
    LaunchedEffect(
        snapshot.activeLayerId,
        displayLayers.map { it.first.id },
        listState.layoutInfo.viewportSize.height,
    ) {
        // The index is -1 when the active layer is hidden under a collapsed group or absent, and
        // then nothing scrolls.
        val index = displayLayers.indexOfFirst { it.first.id == snapshot.activeLayerId }
        val layout = listState.layoutInfo
        val visible = layout.visibleItemsInfo.firstOrNull { it.key == snapshot.activeLayerId }
        if (index >= 0) {
            if (visible == null) {
                // When the row is not laid out at all, the list jumps to it.
                listState.requestScrollToItem(index)
            } else if (visible.offset < layout.viewportStartOffset) {
                // When the row is clipped at the top, the list scrolls by a negative amount.
                listState.scrollBy((visible.offset - layout.viewportStartOffset).toFloat())
            } else if (visible.offset + visible.size > layout.viewportEndOffset) {
                // When the row is clipped at the bottom, the list scrolls by the overflow. For
                // example, with the viewport ending at 400 and a row at offset 380 of size 40, it
                // scrolls by 20.
                listState.scrollBy((visible.offset + visible.size - layout.viewportEndOffset).toFloat())
            }
        }
    }
    val requestThumbnails by rememberUpdatedState(onRequestThumbnails)
    LaunchedEffect(snapshot.revision, displayLayers.map { it.first.id }) {
        // The flow restarts on every revision, so thumbnails are requested again after each edit.
        // distinctUntilChanged keeps scrolling within the same rows from repeating a request. Item
        // keys are layer ids, which is why the cast to String holds.
        snapshotFlow {
            // Before the list has been laid out, ask for the first rows.
            listState.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? String }
                .ifEmpty { displayLayers.take(20).map { it.first.id } }
        }.distinctUntilChanged().collect { requestThumbnails(it) }
    }
    // Setting restoreListFocus lets the effect keyed on renaming refocus the list. The caller is
    // told at once rather than on the next composition's SideEffect.
    fun dismissRename() {
        renaming = null
        restoreListFocus = true
        notifyRenameDialog(false)
    }
    Column(
        modifier.background(MaterialTheme.colorScheme.surface),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(34.dp)
                .padding(start = 12.dp, end = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("图层", style = MaterialTheme.typography.titleSmall)
            Text(
                "  ${snapshot.layers.size}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.weight(1f))
            Box {
                // The options menu cannot be opened while busy.
                EditorIconButton(Icons.Outlined.MoreHoriz, "图层选项", { headerMenu = true }, !busy)
                DropdownMenu(headerMenu, { headerMenu = false }) {
                    DropdownMenuItem(
                        text = { Text(title(shortcuts, "重命名图层", EditorShortcutAction.RenameLayer)) },
                        onClick = {
                            headerMenu = false
                            renaming = active
                        },
                        enabled = !busy && active != null && snapshot.supports("rename_layer"),
                    )
                    if (onEditText != null) {
                        DropdownMenuItem(
                            text = { Text("编辑文字") },
                            onClick = {
                                headerMenu = false
                                active?.let(onEditText)
                            },
                            enabled = !busy && active?.type == "text",
                        )
                    }
                    DropdownMenuItem(
                        text = { Text(title(shortcuts, "复制图层", EditorShortcutAction.DuplicateLayer)) },
                        onClick = {
                            headerMenu = false
                            active?.let { execute(EditorCommands.duplicateLayer(it.id)) }
                        },
                        enabled = !busy && active != null && snapshot.supports("duplicate_layer"),
                    )
                }
            }
        }
        HorizontalDivider()
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // "passThrough" only applies to groups.
                val blends = snapshot.blendModes.ifEmpty { listOf("normal") }
                    .filter { it != "passThrough" || active?.type == "group" }
                    .map { it to (blendNames[it] ?: it) }
                EditorCompactChoice(
                    active?.blendMode ?: "normal",
                    blends,
                    !busy && active != null && !activeLocked && snapshot.supports("set_blend_mode"),
                    { mode ->
                        active?.let { execute(editorCommand("set_blend_mode", "layerId" to it.id, "blendMode" to mode)) }
                    },
                    Modifier.weight(1f),
                )
                EditorIconButton(
                    if (activeLocked) Icons.Outlined.Lock else Icons.Outlined.LockOpen,
                    if (lockedAncestor != null) {
                        "父组“${lockedAncestor.name}”已锁定 · 点击选择父组"
                    } else if (activeLocked) {
                        "解锁图层"
                    } else {
                        "锁定图层"
                    },
                    {
                        // When a parent group is locked, the button selects that group instead of
                        // toggling the lock. Its enabled state then depends on select_layer.
                        if (lockedAncestor != null) {
                            execute(EditorCommands.selectLayer(lockedAncestor.id))
                        } else {
                            active?.let { execute(editorCommand("set_locked", "layerId" to it.id, "locked" to !activeLocked)) }
                        }
                    },
                    !busy && active != null && snapshot.supports(if (lockedAncestor != null) "select_layer" else "set_locked"),
                    activeLocked,
                    Modifier.size(28.dp),
                )
            }
            // This local copy lets the slider move during a drag without issuing commands. It
            // resets whenever the active layer or its stored opacity changes.
            var opacity by remember(active?.id, active?.opacity) { mutableStateOf(active?.opacity ?: 1f) }
            // Keyed on busy so that, once a command finishes, the local value is reset from the
            // snapshot. A value the command did not apply is therefore discarded.
            LaunchedEffect(active?.id, active?.opacity, busy) {
                if (!busy) opacity = active?.opacity ?: 1f
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                Text("不透明度", style = MaterialTheme.typography.labelSmall)
                EditorCompactSlider(
                    opacity,
                    { value ->
                        opacity = value
                        // A drag sends only previews. On release, the preview is cleared and a
                        // single set_opacity command is issued with the final value.
                        active?.let { onPreview(editorCommand("set_opacity", "layerId" to it.id, "opacity" to value)) }
                    },
                    Modifier.weight(1f),
                    !busy && active != null && !activeLocked && snapshot.supports("set_opacity"),
                    onValueChangeFinished = {
                        onClearPreview()
                        active?.let { execute(editorCommand("set_opacity", "layerId" to it.id, "opacity" to opacity)) }
                    },
                )
                // The field works in percent, so opacity 0.35 shows as 35, and entering 35 sends
                // 0.35.
                EditorNumericField(
                    "",
                    opacity * 100,
                    { value ->
                        active?.let { execute(editorCommand("set_opacity", "layerId" to it.id, "opacity" to value / 100f)) }
                    },
                    Modifier.width(52.dp),
                    !busy && active != null && !activeLocked && snapshot.supports("set_opacity"),
                    0f..100f,
                    "%",
                    fieldKey = active?.id,
                    onFieldCancelFinished = onFieldCancelFinished,
                )
            }
            if (lockedAncestor != null) {
                Text(
                    "父组“${lockedAncestor.name}”已锁定",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        HorizontalDivider()
        if (displayLayers.isEmpty()) {
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "新建图层或导入图片",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            LazyColumn(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .border(1.dp, if (listFocused) MaterialTheme.colorScheme.primary else Color.Transparent)
                    .focusRequester(listFocus)
                    .onFocusChanged {
                        listFocused = it.isFocused
                        listHasFocus = it.hasFocus
                        // Rebinds as soon as focus moves, without waiting for the state change to
                        // recompose.
                        listInput.bindTextFieldState(inputEnabled && renaming == null, it.hasFocus)
                    }
                    .onKeyEvent { event ->
                        if (!inputEnabled || renaming != null) return@onKeyEvent false
                        // Typed characters must not reach other handlers while the list has focus.
                        if (listHasFocus && event.awtEventOrNull?.id == KeyEvent.KEY_TYPED) return@onKeyEvent true
                        // Shortcuts are ignored while busy or while either menu is open. Typed
                        // characters were already consumed above.
                        if (!listHasFocus || busy || menuLayer != null || headerMenu) return@onKeyEvent false
                        if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                        // Each shortcut branch returns true even when its command is unsupported,
                        // so the key is consumed and goes no further.
                        when (shortcuts.resolve(event)) {
                            EditorShortcutAction.Undo -> {
                                if (snapshot.canUndo && snapshot.supports("undo")) execute(editorCommand("undo"))
                                true
                            }
                            EditorShortcutAction.Redo -> {
                                if (snapshot.canRedo && snapshot.supports("redo")) execute(editorCommand("redo"))
                                true
                            }
                            EditorShortcutAction.DuplicateLayer -> {
                                if (active != null && snapshot.supports("duplicate_layer")) {
                                    execute(EditorCommands.duplicateLayer(active.id))
                                }
                                true
                            }
                            EditorShortcutAction.RenameLayer -> {
                                // Renaming by shortcut is refused for a locked layer.
                                if (active != null && !activeLocked && snapshot.supports("rename_layer")) {
                                    renaming = active
                                }
                                true
                            }
                            else -> {
                                // Arrow keys and Home/End act only when the list itself holds
                                // focus, not when one of its children does.
                                if (!listFocused) return@onKeyEvent false
                                // Arrow keys with any modifier are left to other handlers.
                                if (event.isCtrlPressed || event.isMetaPressed || event.isAltPressed || event.isShiftPressed) {
                                    return@onKeyEvent false
                                }
                                when (event.key) {
                                    Key.DirectionUp, Key.DirectionDown, Key.MoveHome, Key.MoveEnd -> {
                                        if (!snapshot.supports("select_layer")) return@onKeyEvent false
                                        // A hidden active layer is represented by its nearest visible ancestor.
                                        val selected = displayLayers.indexOfFirst { it.first.id == snapshot.activeLayerId }
                                            .takeIf { it >= 0 }
                                            ?: active?.let { layer ->
                                                editorAncestors(snapshot, layer).firstNotNullOfOrNull { ancestor ->
                                                    displayLayers.indexOfFirst { it.first.id == ancestor.id }
                                                        .takeIf { it >= 0 }
                                                }
                                            }
                                        val next = when (event.key) {
                                            Key.MoveHome -> 0
                                            Key.MoveEnd -> displayLayers.lastIndex
                                            // With no selected row, both Up and Down land on row
                                            // 0: Up gives (1 - 1) = 0 and Down gives (-1 + 1) = 0.
                                            // With 5 rows and row 3 selected, Up gives 2 and Down
                                            // gives 4. Down on the last row stays there.
                                            Key.DirectionUp -> ((selected ?: 1) - 1).coerceAtLeast(0)
                                            else -> ((selected ?: -1) + 1).coerceAtMost(displayLayers.lastIndex)
                                        }
                                        // The list exists only when displayLayers is non-empty, so
                                        // next is always a valid index.
                                        val target = displayLayers[next].first
                                        // Moving onto the layer that is already active sends no
                                        // command.
                                        if (target.id != snapshot.activeLayerId) {
                                            execute(EditorCommands.selectLayer(target.id))
                                        }
                                        true
                                    }
                                    else -> false
                                }
                            }
                        }
                    }
                    .focusable(),
                state = listState,
            ) {
                items(displayLayers, key = { it.first.id }) { (layer, level) ->
                    LayerRow(
                        layer,
                        level,
                        layer.id == snapshot.activeLayerId,
                        thumbnails[layer.id],
                        busy = busy,
                        shortcuts = shortcuts,
                        collapsed = layer.id in collapsed,
                        menuOpen = menuLayer?.id == layer.id,
                        onEditText = onEditText,
                        onSelect = {
                            listFocus.requestFocus()
                            if (layer.id != snapshot.activeLayerId) execute(EditorCommands.selectLayer(layer.id))
                        },
                        onToggleExpanded = {
                            collapsed = if (layer.id in collapsed) collapsed - layer.id else collapsed + layer.id
                        },
                        onRename = { renaming = layer },
                        onContextMenu = { menuLayer = layer },
                        onDismissMenu = { menuLayer = null },
                        execute = execute,
                    )
                }
            }
        }
        HorizontalDivider()
        Row(
            Modifier
                .fillMaxWidth()
                .height(38.dp)
                .padding(horizontal = 5.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            EditorIconButton(
                Icons.Outlined.Add,
                "新建图层",
                { execute(EditorCommands.addLayer()) },
                !busy && snapshot.supports("add_layer"),
            )
            // Disabled when the layer already has a mask. The tooltip changes when a selection
            // exists.
            EditorIconButton(
                Icons.Outlined.CropSquare,
                if (snapshot.selection != null) "从选区添加图层蒙版" else "添加图层蒙版",
                { active?.let { execute(EditorCommands.addMask(it.id)) } },
                !busy && active != null && !activeLocked && !active.mask && snapshot.supports("add_mask"),
            )
            EditorIconButton(
                Icons.Outlined.CreateNewFolder,
                "新建图层组",
                { execute(editorCommand("add_group", "name" to "新建图层组")) },
                !busy && snapshot.supports("add_group"),
            )
            EditorIconButton(
                Icons.Outlined.ContentCopy,
                title(shortcuts, "复制图层", EditorShortcutAction.DuplicateLayer),
                { active?.let { execute(EditorCommands.duplicateLayer(it.id)) } },
                !busy && active != null && snapshot.supports("duplicate_layer"),
            )
            EditorIconButton(
                Icons.Outlined.DeleteOutline,
                "删除图层",
                { active?.let { execute(EditorCommands.deleteLayer(it.id)) } },
                !busy && active != null && !activeLocked && snapshot.supports("delete_layer"),
            )
        }
    }
    if (renaming != null) {
        // renaming is a delegated property, so it is read into a local rather than smart-cast.
        val layer = renaming!!
        // Keyed on the layer id, so opening the dialog for another layer starts from that layer's
        // name.
        var name by remember(layer.id) { mutableStateOf(layer.name) }
        var renameFieldFocused by remember(layer.id) { mutableStateOf(false) }
        val renameFocus = remember(layer.id) { FocusRequester() }
        AlertDialog(
            onDismissRequest = ::dismissRename,
            confirmButton = {
                TextButton(
                    onClick = {
                        execute(editorCommand("rename_layer", "layerId" to layer.id, "name" to name.trim()))
                        dismissRename()
                    },
                    enabled = !busy && name.isNotBlank() && snapshot.supports("rename_layer"),
                ) { Text("确定") }
            },
            // Escape closes the dialog unless the text field handles it.
            modifier = Modifier.onKeyEvent {
                if (!renameFieldFocused && it.type == KeyEventType.KeyDown && it.key == Key.Escape) {
                    dismissRename()
                    true
                } else {
                    false
                }
            },
            dismissButton = {
                TextButton(onClick = { dismissRename() }) { Text("取消") }
            },
            title = { Text("重命名图层") },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    singleLine = true,
                    modifier = Modifier
                        .focusRequester(renameFocus)
                        .onFocusChanged { renameFieldFocused = it.isFocused },
                )
                LaunchedEffect(Unit) { renameFocus.requestFocus() }
            },
            properties = DialogProperties(dismissOnBackPress = false),
        )
    }
}
