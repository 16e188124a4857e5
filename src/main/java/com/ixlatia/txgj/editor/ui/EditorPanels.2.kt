package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddBox
import androidx.compose.material.icons.outlined.Backspace
import androidx.compose.material.icons.outlined.CropSquare
import androidx.compose.material.icons.outlined.Deselect
import androidx.compose.material.icons.outlined.FlipToFront
import androidx.compose.material.icons.outlined.FormatColorFill
import androidx.compose.material.icons.outlined.IndeterminateCheckBox
import androidx.compose.material.icons.outlined.JoinInner
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorCommands
import com.ixlatia.txgj.editor.EditorLayer
import com.ixlatia.txgj.editor.EditorSnapshot

// Horizontally scrolling row with the option controls of the active editor tool.
@Composable fun EditorToolOptions(
    tools: EditorToolState,
    layer: EditorLayer?,
    snapshot: EditorSnapshot,
    busy: Boolean,
    execute: (EditorCommand) -> Unit,
    shortcuts: EditorShortcuts
) {
    val tool = tools.tool
    // A missing layer counts as unlocked, so the fill and clear buttons stay enabled and the lock
    // notice below stays hidden when no layer is given.
    val layerLocked = layer != null && editorLayerLocked(snapshot, layer)
    // Mac shows modifier symbols and other platforms show key names. These labels feed the
    // selection mode descriptions and the Clone, Heal and Move tooltips.
    val altLabel = if (shortcuts.platform == EditorShortcutPlatform.Mac) "⌥" else "Alt"
    val shiftLabel = if (shortcuts.platform == EditorShortcutPlatform.Mac) "⇧" else "Shift"
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 36.dp)
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The tooltip falls back to the tool title when the canvas hint is null or blank.
        EditorHoverHint(
            tooltip = tools.canvasHint?.takeIf(String::isNotBlank) ?: tools.tool.title,
            icon = null
        ) { editorHintContent(tools) }
        VerticalDivider(modifier = Modifier.height(20.dp))
        // Mode buttons appear only for the four selection tools. Every entry of
        // EditorSelectionMode gets a button, so a new mode must also be added to both `when`
        // blocks below.
        if (tool in listOf(
                EditorTool.RectangleSelect,
                EditorTool.EllipseSelect,
                EditorTool.Lasso,
                EditorTool.Wand
            )
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                EditorSelectionMode.entries.forEach { mode ->
                    val modeIcon =
                        when (mode) {
                            EditorSelectionMode.Replace -> Icons.Outlined.CropSquare
                            EditorSelectionMode.Add -> Icons.Outlined.AddBox
                            EditorSelectionMode.Subtract -> Icons.Outlined.IndeterminateCheckBox
                            EditorSelectionMode.Intersect -> Icons.Outlined.JoinInner
                        }
                    // The suffix names the modifier key that picks each mode, and Replace has
                    // none. For example, Intersect on Mac reads as its title followed by " · ⇧ +
                    // ⌥".
                    val modifierHint =
                        when (mode) {
                            EditorSelectionMode.Replace -> ""
                            EditorSelectionMode.Add -> " · $shiftLabel"
                            EditorSelectionMode.Subtract -> " · $altLabel"
                            EditorSelectionMode.Intersect -> " · $shiftLabel + $altLabel"
                        }
                    val modeLabel = mode.title + modifierHint
                    // The click lambda is remembered per tools and mode. Its identity then stays
                    // stable across recompositions and is rebuilt only when either key changes.
                    EditorIconButton(
                        icon = modeIcon,
                        contentDescription = modeLabel,
                        onClick = remember(tools, mode) { { tools.setSelectionMode(mode) } },
                        enabled = !busy,
                        selected = tools.selectionMode == mode,
                        modifier =
                            Modifier.size(30.dp).semantics(mergeDescendants = false) {
                                // With mergeDescendants = false, each button keeps its own
                                // semantics node instead of being merged into a parent.
                                selectionSemantics(tools, mode, this)
                            }
                    )
                }
            }
        }
        // Brush, Eraser, Clone and Heal share the same size, opacity and softness fields, all read
        // from `tools`.
        if (tool in listOf(EditorTool.Brush, EditorTool.Eraser, EditorTool.Clone, EditorTool.Heal)) {
            // The enabled-change callback is keyed on `tool` as well as `tools`. After a tool
            // switch it then reports for the new tool rather than a stale one.
            EditorNumericField(
                label = "大小",
                value = tools.size,
                onValueChange = remember(tools) { { sizeChanged(tools, it) } },
                modifier = Modifier.width(96.dp),
                enabled = !busy,
                range = 1f..256f,
                suffix = "px",
                optionTool = tool,
                onOptionEnabledChange =
                    remember(
                        tools,
                        tool
                    ) {
                        {
                            enabled ->
                            sizeEnabledChanged(tools, tool, enabled)
                        }
                    },
                onInputFocus = remember(tools) { { tools.requestCanvasFocus() } }
            )
            // Opacity is shown multiplied by 100 against a 0 to 100 range, so a stored 0.35
            // displays as 35 %.
            EditorNumericField(
                label = "不透明度",
                value = tools.opacity * 100f,
                onValueChange = remember(tools) { { opacityChanged(tools, it) } },
                modifier = Modifier.width(119.dp),
                enabled = !busy,
                range = 0f..100f,
                suffix = "%",
                optionTool = tool,
                onOptionEnabledChange =
                    remember(
                        tools,
                        tool
                    ) {
                        {
                            enabled ->
                            opacityEnabledChanged(tools, tool, enabled)
                        }
                    },
                onInputFocus = remember(tools) { { tools.requestCanvasFocus() } }
            )
            EditorNumericField(
                label = "柔边",
                value = tools.softness,
                onValueChange = remember(tools) { { softnessChanged(tools, it) } },
                modifier = Modifier.width(96.dp),
                enabled = !busy,
                range = 0f..100f,
                suffix = "%",
                optionTool = tool,
                onOptionEnabledChange =
                    remember(
                        tools,
                        tool
                    ) {
                        {
                            enabled ->
                            softnessEnabledChanged(
                                tools,
                                tool,
                                enabled
                            )
                        }
                    },
                onInputFocus = remember(tools) { { tools.requestCanvasFocus() } }
            )
            // Only Clone and Heal sample a source point, so only they get the sampling hint.
            if (tool == EditorTool.Clone ||
                tool ==
                EditorTool.Heal
            ) {
                EditorHoverHint(
                    tooltip = "取样当前图层 · $altLabel 单击设置或重设源点",
                    icon = null
                ) {
                    sampleHintContent(
                        tools = tools
                    )
                }
            }
        }
        // Wand tolerance runs from 0 to 255 and has no unit suffix.
        if (tool == EditorTool.Wand) {
            EditorNumericField(
                label = "容差",
                value = tools.tolerance,
                onValueChange = remember(tools) { { toleranceChanged(tools, it) } },
                modifier = Modifier.width(96.dp),
                enabled = !busy,
                range = 0f..255f,
                optionTool = tool,
                onOptionEnabledChange =
                    remember(
                        tools,
                        tool
                    ) {
                        {
                            enabled ->
                            toleranceEnabledChanged(tools, tool, enabled)
                        }
                    },
                onInputFocus = remember(tools) { { tools.requestCanvasFocus() } }
            )
            EditorOptionCheckbox(
                label = "连续",
                checked = tools.contiguous,
                onCheckedChange = remember(tools) { { contiguousChanged(tools, it) } },
                enabled = !busy
            )
            EditorOptionCheckbox(
                label = "所有可见图层",
                checked = tools.sampleMerged,
                onCheckedChange = remember(tools) { { sampleMergedChanged(tools, it) } },
                enabled = !busy
            )
        }
        // `layer?.mask == true` is false for a null layer. It also smart-casts `layer` to non-null
        // inside the block, where `maskEnabled` is read. The hint also needs snapshot support for
        // "paint_mask".
        if (layer?.mask == true &&
            snapshot.supports(
                "paint_mask"
            )
        ) {
            if (tool in listOf(EditorTool.Brush, EditorTool.Eraser)) {
                EditorHoverHint(
                    tooltip = if (layer.maskEnabled) "黑色隐藏 · 白色显示" else "蒙版已停用，启用后可见绘制效果",
                    icon = null
                ) {
                    maskHintContent(
                        tools = tools,
                        busy = busy,
                        layerLocked = layerLocked
                    )
                }
            }
        }
        if (tool ==
            EditorTool.Move
        ) {
            EditorHoverHint(tooltip = "点击画布自动选择图层", icon = null) {
                moveHintContent(
                    tools = tools,
                    busy = busy
                )
            }
            EditorHoverHint(tooltip = "角点等比缩放 · $shiftLabel 自由缩放", icon = null) {
                scaleHintContent(
                    tools = tools,
                    busy = busy
                )
            }
        }
        if (tool == EditorTool.Crop) EditorCropOptions(tools, snapshot, busy)
        // Rectangle and Ellipse display the same `tools.opacity` as the brush tools, but edits go
        // through their own handlers.
        if (tool == EditorTool.Rectangle || tool == EditorTool.Ellipse) {
            EditorNumericField(
                label = "不透明度",
                value = tools.opacity * 100f,
                onValueChange = remember(tools) { { rectOpacityChanged(tools, it) } },
                modifier = Modifier.width(119.dp),
                enabled = !busy,
                range = 0f..100f,
                suffix = "%",
                optionTool = tool,
                onOptionEnabledChange = remember(tools, tool) { { enabled -> rectOpacityEnabledChanged(tools, tool, enabled) } },
                onInputFocus = remember(tools) { { tools.requestCanvasFocus() } }
            )
        }
        // Every selection action sits inside this block. Invert, fill and clear therefore also
        // require an active selection and support for "clear_selection", not only their own
        // command.
        if (snapshot.selection != null && snapshot.supports("clear_selection")) {
            VerticalDivider(modifier = Modifier.height(20.dp))
            EditorIconButton(
                icon = Icons.Outlined.Deselect,
                contentDescription = title(shortcuts, "取消选区", EditorShortcutAction.ClearSelection),
                onClick = remember(execute) { { execute(EditorCommands.clearSelection()) } },
                enabled = !busy
            )
            if (snapshot.supports("invert_selection")) {
                EditorIconButton(
                    icon = Icons.Outlined.FlipToFront,
                    contentDescription = title(shortcuts, "反向选择", EditorShortcutAction.InvertSelection),
                    onClick = remember(execute) {
                        { execute(editorCommand("invert_selection")) }
                    },
                    enabled = !busy
                )
            }
            // Fill is offered only for pixel layers. The lambda reads `tools.colorHex` and
            // `tools.opacity` when clicked, so it sends the current colour and opacity, not the
            // values from when it was remembered.
            if (layer?.type == "pixel" && snapshot.supports("fill")) {
                EditorIconButton(
                    icon = Icons.Outlined.FormatColorFill,
                    contentDescription = "填充前景色",
                    onClick = remember(layer, tools, execute) {
                        {
                            execute(
                                editorCommand(
                                    "fill",
                                    "layerId" to layer.id,
                                    "color" to tools.colorHex,
                                    "opacity" to tools.opacity
                                )
                            )
                        }
                    },
                    enabled = !busy && !layerLocked
                )
            }
            // Clearing is limited to pixel layers and disabled on locked layers, just like fill.
            if (layer?.type == "pixel" && snapshot.supports("clear_pixels")) {
                EditorIconButton(
                    icon = Icons.Outlined.Backspace,
                    contentDescription = "清除选区像素",
                    onClick = remember(layer, execute) {
                        {
                            execute(
                                editorCommand(
                                    "clear_pixels",
                                    "layerId" to layer.id
                                )
                            )
                        }
                    },
                    enabled = !busy && !layerLocked
                )
            }
        }
        // The lock notice is not shown for Hand, Zoom and Eyedropper.
        if (layerLocked && tool !in listOf(EditorTool.Hand, EditorTool.Zoom, EditorTool.Eyedropper)) {
            Text(
                text = "图层或父组已锁定",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
