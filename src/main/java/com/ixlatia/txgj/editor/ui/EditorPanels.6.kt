package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AspectRatio
import androidx.compose.material.icons.outlined.FlipCameraAndroid
import androidx.compose.material.icons.outlined.Flip
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.PhotoSizeSelectLarge
import androidx.compose.material.icons.outlined.RotateLeft
import androidx.compose.material.icons.outlined.RotateRight
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorCommands
import com.ixlatia.txgj.editor.EditorSnapshot

@Composable
fun EditorPropertiesPanel(
    snapshot: EditorSnapshot,
    tools: EditorToolState,
    busy: Boolean,
    execute: (EditorCommand) -> Unit,
    onEditText: () -> Unit,
    onReplaceSmartObject: ((String) -> Unit)?,
    modifier: Modifier,
    onPreview: (EditorCommand) -> Unit = {},
    onClearPreview: () -> Unit = {},
    applyEffect: suspend (EditorCommand) -> Unit,
    shortcuts: EditorShortcuts,
) {
    val layer = snapshot.activeLayer
    val layerLocked = layer?.let { editorLayerLocked(snapshot, it) } ?: false
    val lockedParent = layer?.let { editorLockedAncestor(snapshot, it) }
    // Any tab id other than "color" or "adjust" falls through to the properties content.
    var tab by remember { mutableStateOf("properties") }
    var showResize by remember { mutableStateOf(false) }
    var showLayerScale by remember { mutableStateOf(false) }
    // These dialogs store the layer id captured when the button was clicked rather than following
    // the active layer, so changing the selection while a dialog is open does not retarget it.
    // Setting the id back to null closes the dialog.
    var adjustingLayerId by remember { mutableStateOf<String?>(null) }
    var filteringLayerId by remember { mutableStateOf<String?>(null) }
    Column(modifier.background(MaterialTheme.colorScheme.surface)) {
        Row(
            Modifier.fillMaxWidth().height(34.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            listOf("properties" to "属性", "color" to "颜色", "adjust" to "调整").forEach { (id, title) ->
                TextButton(
                    onClick = { tab = id },
                    modifier = Modifier.weight(1f).height(30.dp),
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = if (tab == id) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                ) { Text(title) }
            }
        }
        HorizontalDivider()
        // weight(1f) gives the scrolling area all of the height left below the tab row and the
        // divider.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 10.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            when (tab) {
                "color" -> EditorColorPanel(tools, busy, shortcuts)
                "adjust" -> {
                    Text(
                        layer?.name ?: "未选择图层",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // The button is enabled only for a pixel layer, so when it is clickable layer
                    // is non-null and the stored id is never null.
                    OutlinedButton(
                        onClick = { adjustingLayerId = layer?.id },
                        modifier = Modifier.fillMaxWidth().height(32.dp),
                        enabled = !busy && layer?.type == "pixel" && !layerLocked && snapshot.supports("adjust"),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                    ) { Text("调整") }
                    OutlinedButton(
                        onClick = { filteringLayerId = layer?.id },
                        modifier = Modifier.fillMaxWidth().height(32.dp),
                        enabled = !busy && layer?.type == "pixel" && !layerLocked && snapshot.supports("filter"),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                    ) { Text("滤镜") }
                    Text(
                        when {
                            // The parent-group message is checked before the layer's own lock, so
                            // when a locked group is the cause the user is told which group to
                            // unlock rather than being told to unlock the layer itself.
                            lockedParent != null -> "请先解锁父组“${lockedParent.name}”。"
                            layerLocked -> "请先解锁当前图层。"
                            // Pixel layers get temporary previews through onPreview and
                            // onClearPreview, which are passed to the dialogs below.
                            layer?.type == "pixel" -> "支持临时预览，确定后可撤销。"
                            // Text, vector and smart object layers have to be rasterized before
                            // adjustments or filters can be applied.
                            layer?.type in setOf("text", "vector", "smartObject") -> "右键图层并选择“栅格化图层”后可调整。"
                            else -> "选择像素图层后可使用色彩调整和滤镜。"
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                else -> {
                    if (layer != null) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            Icon(layerIcon(layer.type), null, Modifier.size(15.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                            Spacer(Modifier.width(6.dp))
                            Text(layerTypeName(layer.type), style = MaterialTheme.typography.labelMedium)
                            Spacer(Modifier.weight(1f))
                            if (layerLocked) Icon(Icons.Outlined.Lock, "图层或父组已锁定", Modifier.size(13.dp))
                        }
                        // When lockedParent is non-null, the text names the locked group.
                        // Otherwise the layer itself is the one that is locked.
                        if (layerLocked) Text(
                            if (lockedParent != null) "父组“${lockedParent.name}”已锁定" else "图层已锁定",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            EditorNumericField(
                                "X",
                                layer.x,
                                { execute(editorCommand("move_layer", "layerId" to layer.id, "x" to it, "y" to layer.y)) },
                                Modifier.weight(1f),
                                !busy && !layerLocked && snapshot.supports("move_layer") && layer.type != "group",
                                suffix = "px",
                                resetKey = layer.id,
                                onCommit = { tools.requestCanvasFocus() },
                            )
                            EditorNumericField(
                                "Y",
                                layer.y,
                                { execute(editorCommand("move_layer", "layerId" to layer.id, "x" to layer.x, "y" to it)) },
                                Modifier.weight(1f),
                                !busy && !layerLocked && snapshot.supports("move_layer") && layer.type != "group",
                                suffix = "px",
                                resetKey = layer.id,
                                onCommit = { tools.requestCanvasFocus() },
                            )
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("W ${layer.width}   H ${layer.height} px", modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            // The scale button is shown for pixel layers and transformable smart
                            // objects, but it is disabled on masked layers. Its label then points
                            // the user to whole-image resizing instead.
                            if (layer.type == "pixel" || layer.smartObject?.transformable == true) EditorIconButton(
                                Icons.Outlined.AspectRatio,
                                if (layer.mask) "带蒙版图层请使用图像尺寸调整" else "缩放图层",
                                { showLayerScale = true },
                                !busy && !layerLocked && !layer.mask && snapshot.supports("scale_layer"),
                                modifier = Modifier.size(28.dp),
                            )
                            if (layer.type == "pixel") {
                                EditorIconButton(
                                    Icons.Outlined.Flip,
                                    "水平翻转",
                                    { execute(editorCommand("flip_layer", "layerId" to layer.id, "axis" to "horizontal")) },
                                    !busy && !layerLocked && snapshot.supports("flip_layer"),
                                    modifier = Modifier.size(28.dp),
                                )
                                EditorIconButton(
                                    Icons.Outlined.FlipCameraAndroid,
                                    "垂直翻转",
                                    { execute(editorCommand("flip_layer", "layerId" to layer.id, "axis" to "vertical")) },
                                    !busy && !layerLocked && snapshot.supports("flip_layer"),
                                    modifier = Modifier.size(28.dp),
                                )
                            }
                        }
                        // The text button depends on layer.text being present, not on the layer
                        // type.
                        if (layer.text != null) TextButton(
                            onClick = onEditText,
                            modifier = Modifier.height(28.dp),
                            enabled = !busy && !layerLocked && snapshot.supports("set_text"),
                            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                        ) { Text("文字") }
                        // The replace section appears only when a replace callback is supplied.
                        // The source-size line appears only for transformable smart objects.
                        if (layer.type == "smartObject" && onReplaceSmartObject != null) {
                            layer.smartObject?.takeIf { it.transformable }?.let { smart ->
                                Text(
                                    "源图 ${smart.sourceWidth} × ${smart.sourceHeight} px · 缩放保留原始像素",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            TextButton(
                                onClick = { onReplaceSmartObject(layer.id) },
                                modifier = Modifier.height(28.dp),
                                enabled = !busy && !layerLocked && layer.smartObject?.replaceable == true && snapshot.supports("replace_smart_object"),
                                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                            ) { Text("替换") }
                            // lockReason is used when it is present, otherwise a generic message
                            // is shown. A null smartObject counts as not replaceable.
                            if (layer.smartObject?.replaceable != true) {
                                Text(
                                    layer.smartObject?.lockReason ?: "当前智能对象不支持替换内容。",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        if (layer.mask) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                TextButton(
                                    onClick = { tools.paintMask = !tools.paintMask; if (tools.paintMask) tools.tool = EditorTool.Brush; tools.focusCanvasRequest += 1 },
                                    modifier = Modifier.weight(1f).height(28.dp),
                                    enabled = !busy && !layerLocked && snapshot.supports("paint_mask"),
                                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                                ) { Text("绘制蒙版") }
                                EditorIconButton(
                                    if (layer.maskEnabled) Icons.Outlined.Visibility else Icons.Outlined.VisibilityOff,
                                    if (layer.maskEnabled) "停用蒙版" else "启用蒙版",
                                    { execute(editorCommand("set_mask_enabled", "layerId" to layer.id, "enabled" to !layer.maskEnabled)) },
                                    !busy && !layerLocked && snapshot.supports("set_mask_enabled"),
                                    modifier = Modifier.size(28.dp),
                                )
                            }
                            // The hint shows while painting or while the mask is disabled. When
                            // the mask is disabled, the disabled text is shown even if painting is
                            // on.
                            if (tools.paintMask || !layer.maskEnabled) Text(
                                if (layer.maskEnabled) "正在绘制蒙版：黑色隐藏，白色显示。" else "蒙版已停用，启用后可见遮罩效果。",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    } else Text("选择图层以编辑位置与内容", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    HorizontalDivider()
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("画布 ${snapshot.width} × ${snapshot.height}", modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                        EditorIconButton(Icons.Outlined.PhotoSizeSelectLarge, "图像尺寸", { showResize = true }, !busy && snapshot.supports("resize"), modifier = Modifier.size(28.dp))
                        // Negative degrees rotate left and positive degrees rotate right, in 90°
                        // steps.
                        EditorIconButton(Icons.Outlined.RotateLeft, "画布左转 90°", { execute(EditorCommands.rotate(-90)) }, !busy && snapshot.supports("rotate"), modifier = Modifier.size(28.dp))
                        EditorIconButton(Icons.Outlined.RotateRight, "画布右转 90°", { execute(EditorCommands.rotate(90)) }, !busy && snapshot.supports("rotate"), modifier = Modifier.size(28.dp))
                    }
                }
            }
        }
    }
    // The dialogs sit outside the tab column, so they stay open when the user switches tabs. Each
    // dialog clears its own flag before running the command.
    if (showResize) {
        EditorSizeDialog("调整图像尺寸", snapshot.width, snapshot.height, { showResize = false }) { width, height ->
            showResize = false
            execute(editorCommand("resize", "width" to width, "height" to height))
        }
    }
    // The dialog uses whichever layer is active on each recomposition and sends that layer's id on
    // confirm. The flag is cleared only by dismiss or confirm, so while no layer is active the
    // dialog is hidden but still pending.
    if (showLayerScale && layer != null) {
        EditorSizeDialog("缩放图层", layer.width, layer.height, { showLayerScale = false }) { width, height ->
            showLayerScale = false
            execute(editorCommand("scale_layer", "layerId" to layer.id, "width" to width, "height" to height))
        }
    }
    adjustingLayerId?.let { target ->
        EditorAdjustmentDialog(snapshot, target, busy, applyEffect, { adjustingLayerId = null }, onPreview, onClearPreview)
    }
    filteringLayerId?.let { target ->
        EditorFilterDialog(target, busy, applyEffect, { filteringLayerId = null }, onPreview, onClearPreview)
    }
}
