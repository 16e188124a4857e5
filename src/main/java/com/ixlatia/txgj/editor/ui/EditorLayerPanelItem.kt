/*
 * Renders one entry of the editor's layer list as a Compose row and turns its gestures into editor
 * commands or shared UI state. The row reads its layer and nesting depth from the items list,
 * works out selection from the snapshot's active layer id, and gets its lock state from
 * editorLayerLocked. Handlers are built as remembered action objects, so they are recreated only
 * when their keys change. Three MutableState holders are shared with the rest of the panel:
 * menuLayer holds the id of the layer whose context menu is open, renaming holds the layer being
 * renamed, and collapsed holds the ids of folded groups.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CropSquare
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.SubdirectoryArrowRight
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorLayer
import com.ixlatia.txgj.editor.EditorPreview
import com.ixlatia.txgj.editor.EditorSnapshot

/** One row of the layer list: visibility toggle, indent, group toggle, thumbnail, name and state icons. */
@OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
@Composable
internal fun LazyItemScope.EditorLayerPanelItem(items: List<Pair<EditorLayer, Int>>, index: Int, snapshot: EditorSnapshot, busy: Boolean, execute: (EditorCommand) -> Unit, listFocus: FocusRequester, menuLayer: MutableState<String?>, renaming: MutableState<EditorLayer?>, onEditText: ((EditorLayer) -> Unit)?, shortcuts: EditorShortcuts, collapsed: MutableState<Set<String>>, thumbnails: Map<String, EditorPreview?>) {
        // Each pair holds a layer and its nesting depth, so index must be a valid position in
        // items.
        val (layer, depth) = items[index]
        val selected = snapshot.activeLayerId == layer.id
        // Lock state comes from the snapshot through editorLayerLocked, not from the layer alone.
        // It is passed to the double-click actions and also shows the lock icon at the end of the
        // row.
        val locked = editorLayerLocked(snapshot, layer)
        Box {
            // Press events go first to SecondaryPressHandler, which also receives menuLayer and
            // busy. Single and double clicks then go through combinedClickable, which is turned
            // off while busy. The values listed in each remember call decide when a handler is
            // rebuilt.
            Row(
                Modifier.fillMaxWidth()
                    .height(44.dp)
                    .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface)
                    .onPointerEvent(
                        PointerEventType.Press,
                        onEvent = remember(busy, selected, snapshot, execute, layer) { SecondaryPressHandler(busy, layer, listFocus, selected, snapshot, execute, menuLayer) },
                    )
                    .combinedClickable(
                        enabled = !busy,
                        onDoubleClick = remember(selected, snapshot, execute, layer, locked) { SelectAndRenameAction(locked, snapshot, layer, listFocus, selected, execute, renaming) },
                        onClick = remember(selected, snapshot, execute, layer) { SelectLayerAction(listFocus, selected, snapshot, execute, layer) },
                    )
                    .padding(start = 3.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The visibility button works only when the editor is not busy and the snapshot
                // supports "set_visible". Its icon and its label both flip with layer.visible.
                EditorIconButton(
                    if (layer.visible) Icons.Outlined.Visibility else Icons.Outlined.VisibilityOff,
                    if (layer.visible) "隐藏 ${layer.name}" else "显示 ${layer.name}",
                    remember(execute, layer) { ToggleVisibilityAction(execute, layer) },
                    !busy && snapshot.supports("set_visible"),
                    modifier = Modifier.size(25.dp),
                )
                // Indent is 10dp per level, capped at five levels. For example, depth 3 gives
                // 30dp, and depth 8 is capped to 5, giving 50dp.
                Spacer(Modifier.width((depth.coerceAtMost(5) * 10).dp))
                // Only layers whose type is "group" get a collapse toggle. Other layers get a
                // fixed 8dp spacer in its place.
                if (layer.type == "group") {
                    // CollapseIcon returns a composable lambda, which is called right away inside
                    // the button. The toggle action is remembered per layer and changes the shared
                    // collapsed set. Its clicks are not gated by busy.
                    IconButton(remember(layer) { ToggleCollapsedAction(layer, collapsed) }, Modifier.size(28.dp)) { CollapseIcon(layer, collapsed)() }
                } else {
                    Spacer(Modifier.width(8.dp))
                }
                // The thumbnail has its own click handlers. A double-click here goes to
                // EditTextOrRenameAction, which also receives onEditText, while the row and the
                // name use SelectAndRenameAction.
                Box(
                    Modifier.combinedClickable(
                        enabled = !busy,
                        onDoubleClick = remember(selected, snapshot, execute, layer, locked, onEditText) { EditTextOrRenameAction(locked, layer, onEditText, snapshot, listFocus, selected, execute, renaming) },
                        onClick = remember(selected, snapshot, execute, layer) { SelectLayerAction(listFocus, selected, snapshot, execute, layer) },
                    ),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // A missing map entry and a stored null both give the thumbnail null.
                    LayerThumbnail(layer, thumbnails[layer.id], selected)
                }
                Spacer(Modifier.width(7.dp))
                // weight(1f) gives the name all the leftover width, which pushes the state icons
                // to the end of the row.
                EditorHoverHint(
                    "双击名称重命名 · 右键更多操作 · ↑ ↓ 选择图层 · ${shortcuts.hint(EditorShortcutAction.RenameLayer, "重命名")}",
                    Modifier.weight(1f)
                        .combinedClickable(
                            enabled = !busy,
                            onDoubleClick = remember(selected, snapshot, execute, layer, locked) { SelectAndRenameAction(locked, snapshot, layer, listFocus, selected, execute, renaming) },
                            onClick = remember(selected, snapshot, execute, layer) { SelectLayerAction(listFocus, selected, snapshot, execute, layer) },
                        ),
                ) {
                    // The name is kept to one ellipsized line so long names cannot grow past the
                    // fixed 44dp row height.
                    Text(
                        layer.name,
                        Modifier.fillMaxWidth(),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                if (layer.clipping) {
                    Icon(Icons.Outlined.SubdirectoryArrowRight, "剪贴图层", Modifier.size(13.dp), MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The mask icon uses the error color when the layer has a mask but maskEnabled is
                // false.
                if (layer.mask) {
                    Icon(
                        Icons.Outlined.CropSquare,
                        if (layer.maskEnabled) "包含蒙版" else "蒙版已停用",
                        Modifier.size(14.dp),
                        if (layer.maskEnabled) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                    )
                }
                if (locked) {
                    Icon(Icons.Outlined.Lock, "图层或父组已锁定", Modifier.size(13.dp), MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // The menu opens only when menuLayer matches this layer's id. Because every row shares
            // that one holder, at most one row's menu can be open at a time.
            DropdownMenu(menuLayer.value == layer.id, { menuLayer.value = null }) {
                // Each callback first clears menuLayer, so the menu closes before the command, the
                // rename or the text edit runs. When onEditText is null, the text-edit callback is
                // null too.
                LayerMenuItems(
                    snapshot,
                    layer,
                    busy,
                    { menuLayer.value = null; execute(it) },
                    { menuLayer.value = null; renaming.value = layer },
                    onEditText?.let { edit -> { target: EditorLayer -> menuLayer.value = null; edit(target) } },
                    shortcuts,
                )
            }
        }
}
