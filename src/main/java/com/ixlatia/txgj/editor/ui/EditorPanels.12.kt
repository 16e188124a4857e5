package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CropSquare
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorCommands
import com.ixlatia.txgj.editor.EditorLayer
import com.ixlatia.txgj.editor.EditorSnapshot

// Label texts for the layer menu items, and the small callbacks that the
// property and colour controls use to update state.
@Composable
private fun LayerMenuLockedLabel(ancestor: EditorLayer?) {
    // Names the locked parent group when the lock comes from an ancestor, otherwise the layer
    // itself.
    Text(if (ancestor != null) "父组“${ancestor.name}”已锁定" else "图层已锁定")
}

@Composable
private fun RenameShortcutLabel(shortcuts: EditorShortcuts) {
    Text(
        shortcuts.label(EditorShortcutAction.RenameLayer),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall
    )
}

@Composable
private fun DuplicateShortcutLabel(shortcuts: EditorShortcuts) {
    Text(
        shortcuts.label(EditorShortcutAction.DuplicateLayer),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall
    )
}

@Composable
private fun MoveTargetLabel(group: EditorLayer, targetLocked: Boolean) {
    Text("移入 ${group.name}${if (targetLocked) "（已锁定）" else ""}")
}

@Composable
private fun MaskFromSelectionLabel(snapshot: EditorSnapshot) {
    Text(if (snapshot.selection != null) "从选区添加图层蒙版" else "添加图层蒙版")
}

@Composable
private fun MaskToggleLabel(layer: EditorLayer) {
    Text(if (layer.maskEnabled) "停用图层蒙版" else "启用图层蒙版")
}

@Composable
private fun ClippingLabel(layer: EditorLayer) {
    Text(if (layer.clipping) "释放剪贴蒙版" else "创建剪贴蒙版")
}

private fun ignoreCommand(command: EditorCommand) = Unit

private fun selectTab(id: String, tab: MutableState<String>) {
    setTab(tab, id)
}

@Composable
private fun RowScope.TextButtonLabel(title: String) {
    Text(title, style = MaterialTheme.typography.labelMedium)
}

private fun selectAdjustmentTarget(
    layer: EditorLayer?,
    adjustmentTarget: MutableState<String>
) {
    setAdjustmentTarget(adjustmentTarget, layer?.id)
}

private fun selectFilterTarget(
    layer: EditorLayer?,
    filterTarget: MutableState<String>
) {
    setFilterTarget(filterTarget, layer?.id)
}

private fun moveLayerX(
    execute: (EditorCommand) -> Unit,
    layer: EditorLayer,
    x: Float
) {
    // The current y is passed back unchanged, so only the x position moves.
    execute(EditorCommands.moveLayer(layer.id, x, layer.y))
}

private fun moveLayerY(
    execute: (EditorCommand) -> Unit,
    layer: EditorLayer,
    y: Float
) {
    // The current x is passed back unchanged, so only the y position moves.
    execute(EditorCommands.moveLayer(layer.id, layer.x, y))
}

@Composable
private fun RowScope.MaskEditLabel(tools: EditorToolState) {
    Icon(Icons.Outlined.CropSquare, null, modifier = Modifier.size(16.dp))
    // The leading space separates the text from the icon.
    Text(if (tools.paintMask) " 退出蒙版编辑" else " 编辑蒙版")
}

private fun applyResize(
    execute: (EditorCommand) -> Unit,
    showResize: MutableState<Boolean>,
    width: Int,
    height: Int
) {
    // The dialog is closed before the resize command runs.
    setShowResize(showResize, false)
    execute(EditorCommands.resize(width, height))
}

private fun applyLayerScale(
    execute: (EditorCommand) -> Unit,
    layer: EditorLayer,
    showLayerScale: MutableState<Boolean>,
    width: Int,
    height: Int
) {
    setShowLayerScale(showLayerScale, false)
    execute(
        editorCommand(
            "scale_layer",
            "layerId" to layer.id,
            "width" to width,
            "height" to height
        )
    )
}

private fun applyColorText(
    draft: MutableState<String>,
    tools: EditorToolState,
    published: MutableState<String>,
    text: String
) {
    setDraft(draft, text)
    // The draft always takes the raw text, so partly typed values stay in the field. The published
    // value and the tool colour change only when the text parses, and they are stored in canonical
    // form.
    parseEditorColor(text)?.let {
        setPublished(published, canonicalEditorColor(it))
        tools.colorHex = publishedColor(published)
    }
}

private fun setColorChannel(
    index: Int,
    rgb: Color,
    tools: EditorToolState,
    changed: Float
) {
    // Here the changed value is already on the 0..1 scale, so it is passed as is. Only the channel
    // picked by index is replaced.
    updateColor(
        tools,
        rgb,
        if (index == 0) changed else rgb.red,
        if (index == 1) changed else rgb.green,
        if (index == 2) changed else rgb.blue
    )
}

private fun setColorChannelFraction(
    index: Int,
    rgb: Color,
    tools: EditorToolState,
    changed: Float
) {
    // Channel values here are on a 0–255 scale and are divided by 255 to get 0..1 (128 → about
    // 0.502). Only the channel picked by index changes; the others keep their current values.
    updateColor(
        tools,
        rgb,
        if (index == 0) changed / 255f else rgb.red,
        if (index == 1) changed / 255f else rgb.green,
        if (index == 2) changed / 255f else rgb.blue
    )
}

private fun setAlpha(tools: EditorToolState, rgb: Color, it: Float) {
    tools.colorHex = canonicalEditorColor(rgb.copy(alpha = it))
}

private fun setAlphaPercent(tools: EditorToolState, rgb: Color, it: Float) {
    // A percentage becomes an alpha fraction: 50 → 0.5.
    tools.colorHex = canonicalEditorColor(rgb.copy(alpha = it / 100f))
}
