/*
 * Builds the editor's Compose panels: the tool options bar, the layer panel with its list, rename
 * dialog and context menu, and the properties panel with its colour and adjustment tabs. Every
 * panel reads an EditorSnapshot and never changes it; document changes go out as EditorCommand
 * values through the execute callback, while tool settings are written straight into
 * EditorToolState. Whether a control is enabled depends on busy, on snapshot.supports for the
 * command name and on the lock checks, which walk the parent chain through editorAncestors.
 * Opacity drags send preview commands through onPreview and end with onClearPreview followed by
 * one real command. Tree helpers at the end flatten the parent links into indented rows, top-most
 * layer first.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AddBox
import androidx.compose.material.icons.outlined.AspectRatio
import androidx.compose.material.icons.outlined.Backspace
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.CropSquare
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Deselect
import androidx.compose.material.icons.outlined.Flip
import androidx.compose.material.icons.outlined.FlipCameraAndroid
import androidx.compose.material.icons.outlined.FlipToFront
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.FormatColorFill
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.IndeterminateCheckBox
import androidx.compose.material.icons.outlined.JoinInner
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.PhotoSizeSelectLarge
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.RotateLeft
import androidx.compose.material.icons.outlined.RotateRight
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.Title
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorCommands
import com.ixlatia.txgj.editor.EditorLayer
import com.ixlatia.txgj.editor.EditorPreview
import com.ixlatia.txgj.editor.EditorSnapshot
import com.ixlatia.txgj.editor.toImageBitmap
import java.awt.event.KeyEvent
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.distinctUntilChanged

// Display names for the blend modes, keyed by mode id.
private val blendNames = mapOf(
    "normal" to "正常",
    "multiply" to "正片叠底",
    "screen" to "滤色",
    "overlay" to "叠加",
    "darken" to "变暗",
    "lighten" to "变亮",
    "difference" to "差值",
    "exclusion" to "排除",
    "colorDodge" to "颜色减淡",
    "colorBurn" to "颜色加深",
    "hardLight" to "强光",
    "softLight" to "柔光",
    "hue" to "色相",
    "saturation" to "饱和度",
    "color" to "颜色",
    "luminosity" to "明度",
    "linearBurn" to "线性加深",
    "linearDodge" to "线性减淡",
    "subtract" to "减去",
    "divide" to "划分",
    "passThrough" to "穿透",
    "vividLight" to "亮光",
    "linearLight" to "线性光",
    "pinLight" to "点光",
    "hardMix" to "实色混合",
    "darkerColor" to "深色",
    "lighterColor" to "浅色",
    "dissolve" to "溶解",
)

// Appends the action's shortcut label to the title when one is set.
internal fun EditorShortcuts.title(title: String, action: EditorShortcutAction): String {
    // When the label is blank this falls through and the title is returned unchanged; with a label
    // "Ctrl+J" and title "复制图层" the result is "复制图层 · Ctrl+J".
    label(action).takeIf { it.isNotBlank() }?.let { return "$title · $it" }
    return title
}

// Prefixes the title with the action's shortcut label when one is set.
internal fun EditorShortcuts.hint(action: EditorShortcutAction, title: String): String {
    // Same blank check as title, but the label goes first and is separated by a single space, e.g.
    // "Ctrl+J 复制图层".
    label(action).takeIf { it.isNotBlank() }?.let { return "$it $title" }
    return title
}

/**
 * Shows the active tool's glyph and title side by side; it is the content that EditorToolOptions
 * wraps in a hover hint.
 */
@Composable
private fun ToolGlyphRow(tools: EditorToolState) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        EditorToolGlyph(tools.tool, Modifier.size(17.dp))
        Text(text = tools.tool.title, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Marks one selection-mode button as a radio choice that reads as selected only when its mode
 * equals the current tools.selectionMode, so assistive tools report the mode buttons as a single
 * choice.
 */
internal fun SemanticsPropertyReceiver.selectionModeChoiceSemantics(
    tools: EditorToolState,
    mode: EditorSelectionMode
) {
    // Exactly one of the mode buttons matches at a time because selectionMode holds a single
    // value.
    selected = tools.selectionMode == mode
    role = Role.RadioButton
}

/**
 * Writes the size straight into the tool state; range checking is left to the numeric field that
 * calls it.
 */
private fun onSizeChange(tools: EditorToolState, size: Float) {
    tools.size = size
}

/**
 * The "size" key and the tool the field was composed for are passed together, so validity is
 * recorded against that tool even if the active tool has changed since.
 */
private fun onSizeValidityChange(tools: EditorToolState, parameterTool: EditorTool, valid: Boolean) {
    tools.setToolParameterValidity("size", valid, parameterTool)
}

// The slider works in percent, the tool state keeps opacity as a fraction.
private fun onOpacityChange(tools: EditorToolState, percent: Float) {
    // Example: a field value of 35 is stored as 0.35.
    tools.opacity = percent / 100
}

/**
 * Records opacity validity under the "opacity" key for the tool the field was created for.
 */
private fun onOpacityValidityChange(tools: EditorToolState, parameterTool: EditorTool, valid: Boolean) {
    tools.setToolParameterValidity("opacity", valid, parameterTool)
}

/**
 * Softness is stored as the 0..100 number the field shows, with no scaling.
 */
private fun onSoftnessChange(tools: EditorToolState, softness: Float) {
    tools.softness = softness
}

/**
 * Records softness validity under the "softness" key for the given tool.
 */
private fun onSoftnessValidityChange(tools: EditorToolState, parameterTool: EditorTool, valid: Boolean) {
    tools.setToolParameterValidity("softness", valid, parameterTool)
}

/**
 * Shows the clone source point, or a "not set" text when cloneSource is null.
 */
@Composable
private fun CloneSourceLabel(tools: EditorToolState) {
    // Coordinates are truncated with toInt, so a source at 12.9, 40.2 shows as 12, 40.
    Text(
        text = tools.cloneSource?.let { "源点 ${it.x.toInt()}, ${it.y.toInt()}" } ?: "未设置源点",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * Tolerance is stored unscaled, in the 0..255 range of its field.
 */
private fun onToleranceChange(tools: EditorToolState, tolerance: Float) {
    tools.tolerance = tolerance
}

/**
 * Records tolerance validity under the "tolerance" key for the given tool.
 */
private fun onToleranceValidityChange(tools: EditorToolState, parameterTool: EditorTool, valid: Boolean) {
    tools.setToolParameterValidity("tolerance", valid, parameterTool)
}

/**
 * Contiguous and sample-merged are plain boolean switches on the tool state.
 */
private fun onContiguousChange(tools: EditorToolState, contiguous: Boolean) {
    tools.contiguous = contiguous
}

private fun onSampleMergedChange(tools: EditorToolState, sampleMerged: Boolean) {
    tools.sampleMerged = sampleMerged
}

/**
 * The mask painting switch is disabled while busy or while the selected layer or a parent group is
 * locked.
 */
@Composable
private fun PaintMaskCheckbox(tools: EditorToolState, busy: Boolean, selectedLayerLocked: Boolean) {
    // The callback is remembered per tools instance, so the checkbox keeps the same lambda across
    // recompositions.
    EditorOptionCheckbox(
        label = "绘制蒙版",
        checked = tools.paintMask,
        onCheckedChange = remember(tools) { { paintMask -> tools.paintMask = paintMask } },
        enabled = !busy && !selectedLayerLocked
    )
}

/**
 * Toggles whether the Move tool picks a layer from a canvas click; disabled only while busy.
 */
@Composable
private fun AutoSelectLayerCheckbox(tools: EditorToolState, busy: Boolean) {
    EditorOptionCheckbox(
        label = "自动选择图层",
        checked = tools.autoSelectLayer,
        onCheckedChange = remember(tools) { { autoSelectLayer -> tools.autoSelectLayer = autoSelectLayer } },
        enabled = !busy
    )
}

/**
 * Toggles the Move tool's transform controls; disabled only while busy.
 */
@Composable
private fun ShowTransformControlsCheckbox(tools: EditorToolState, busy: Boolean) {
    EditorOptionCheckbox(
        label = "显示变换控件",
        checked = tools.showTransformControls,
        onCheckedChange = remember(tools) { { showTransformControls -> tools.showTransformControls = showTransformControls } },
        enabled = !busy
    )
}

// Horizontally scrolling row with the option controls of the active editor tool.
@Composable internal fun EditorToolOptions(
    tools: EditorToolState,
    layer: EditorLayer?,
    snapshot: EditorSnapshot,
    busy: Boolean,
    execute: (EditorCommand) -> Unit,
    shortcuts: EditorShortcuts
) {
    // The tool is read once, so every branch below tests the same value during this composition.
    val tool = tools.tool
    // With no layer the bar treats nothing as locked; otherwise a lock on the layer itself or on
    // any parent group counts.
    val layerLocked = layer != null && editorLayerLocked(snapshot, layer)
    // Modifier key names come as symbols on Mac and as words elsewhere, and are only used inside
    // hint and label texts.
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
        // The hover text prefers the tool's current canvas hint and falls back to the tool title
        // when that hint is blank.
        EditorHoverHint(
            label = tools.canvasHint.takeIf(String::isNotBlank) ?: tools.tool.title,
        ) { ToolGlyphRow(tools) }
        VerticalDivider(modifier = Modifier.height(20.dp))
        // Selection mode buttons appear only for the four selection tools listed here.
        if (tool in listOf(
                EditorTool.RectangleSelect,
                EditorTool.EllipseSelect,
                EditorTool.Lasso,
                EditorTool.Wand
            )
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                // The when blocks below are exhaustive over EditorSelectionMode, so a new mode
                // needs both an icon and a hint before this compiles.
                EditorSelectionMode.entries.forEach { mode ->
                    val modeIcon =
                        when (mode) {
                            EditorSelectionMode.Replace -> Icons.Outlined.CropSquare
                            EditorSelectionMode.Add -> Icons.Outlined.AddBox
                            EditorSelectionMode.Subtract -> Icons.Outlined.IndeterminateCheckBox
                            EditorSelectionMode.Intersect -> Icons.Outlined.JoinInner
                        }
                    // Replace has no suffix; Add names Shift, Subtract names Alt and Intersect
                    // names both, e.g. " · ⇧ + ⌥" on Mac.
                    val modifierHint =
                        when (mode) {
                            EditorSelectionMode.Replace -> ""
                            EditorSelectionMode.Add -> " · $shiftLabel"
                            EditorSelectionMode.Subtract -> " · $altLabel"
                            EditorSelectionMode.Intersect -> " · $shiftLabel + $altLabel"
                        }
                    val modeLabel = mode.title + modifierHint
                    // The click lambda is remembered per tools and mode, so every button keeps a
                    // stable callback that sets its own mode.
                    EditorIconButton(
                        icon = modeIcon,
                        label = modeLabel,
                        onClick = remember(tools, mode) { { tools.selectionMode = mode } },
                        enabled = !busy,
                        selected = tools.selectionMode == mode,
                        modifier =
                            Modifier.size(30.dp).semantics(mergeDescendants = false) {
                                // mergeDescendants = false keeps the semantics of each button
                                // separate from its children.
                                selectionModeChoiceSemantics(tools, mode)
                            }
                    )
                }
            }
        }
        // Brush, Eraser, Clone and Heal share the size, opacity and softness fields, which read
        // and write the same tool state.
        if (tool in listOf(EditorTool.Brush, EditorTool.Eraser, EditorTool.Clone, EditorTool.Heal)) {
            // Size is limited to 1..256 px; the validity callback is remembered per tool so it
            // reports against the tool that owned the field, and committing asks the tool state to
            // move focus back to the canvas.
            EditorNumericField(
                label = "大小",
                value = tools.size,
                onValueChange = remember(tools) { { onSizeChange(tools, it) } },
                modifier = Modifier.width(96.dp),
                enabled = !busy,
                range = 1f..256f,
                suffix = "px",
                resetKey = tool,
                onValidityChange =
                    remember(
                        tools,
                        tool
                    ) {
                        {
                            enabled ->
                            onSizeValidityChange(tools, tool, enabled)
                        }
                    },
                onCommit = remember(tools) { { tools.requestCanvasFocus() } }
            )
            // Opacity is shown as a percentage: a stored 0.35 appears as 35, and onOpacityChange
            // divides edits by 100 on the way back.
            EditorNumericField(
                label = "不透明度",
                value = tools.opacity * 100f,
                onValueChange = remember(tools) { { onOpacityChange(tools, it) } },
                modifier = Modifier.width(119.dp),
                enabled = !busy,
                range = 0f..100f,
                suffix = "%",
                resetKey = tool,
                onValidityChange =
                    remember(
                        tools,
                        tool
                    ) {
                        {
                            enabled ->
                            onOpacityValidityChange(tools, tool, enabled)
                        }
                    },
                onCommit = remember(tools) { { tools.requestCanvasFocus() } }
            )
            // Softness uses 0..100 with a percent suffix and is stored without conversion.
            EditorNumericField(
                label = "柔边",
                value = tools.softness,
                onValueChange = remember(tools) { { onSoftnessChange(tools, it) } },
                modifier = Modifier.width(96.dp),
                enabled = !busy,
                range = 0f..100f,
                suffix = "%",
                resetKey = tool,
                onValidityChange =
                    remember(
                        tools,
                        tool
                    ) {
                        {
                            enabled ->
                            onSoftnessValidityChange(
                                tools,
                                tool,
                                enabled
                            )
                        }
                    },
                onCommit = remember(tools) { { tools.requestCanvasFocus() } }
            )
            // Clone and Heal also show where their source point is; the hint tells which modifier
            // click sets it.
            if (tool == EditorTool.Clone ||
                tool ==
                EditorTool.Heal
            ) {
                EditorHoverHint(
                    label = "取样当前图层 · $altLabel 单击设置或重设源点",
                ) {
                    CloneSourceLabel(
                        tools = tools
                    )
                }
            }
        }
        // Wand tolerance runs 0..255 with no unit, followed by the contiguous and
        // all-visible-layers switches.
        if (tool == EditorTool.Wand) {
            EditorNumericField(
                label = "容差",
                value = tools.tolerance,
                onValueChange = remember(tools) { { onToleranceChange(tools, it) } },
                modifier = Modifier.width(96.dp),
                enabled = !busy,
                range = 0f..255f,
                resetKey = tool,
                onValidityChange =
                    remember(
                        tools,
                        tool
                    ) {
                        {
                            enabled ->
                            onToleranceValidityChange(tools, tool, enabled)
                        }
                    },
                onCommit = remember(tools) { { tools.requestCanvasFocus() } }
            )
            EditorOptionCheckbox(
                label = "连续",
                checked = tools.contiguous,
                onCheckedChange = remember(tools) { { onContiguousChange(tools, it) } },
                enabled = !busy
            )
            EditorOptionCheckbox(
                label = "所有可见图层",
                checked = tools.sampleMerged,
                onCheckedChange = remember(tools) { { onSampleMergedChange(tools, it) } },
                enabled = !busy
            )
        }
        // layer?.mask == true is false for a null layer, which also lets layer be used without
        // null checks inside; the backend must also support paint_mask.
        if (layer?.mask == true &&
            snapshot.supports(
                "paint_mask"
            )
        ) {
            // Only Brush and Eraser offer mask painting; the hint changes when the mask is
            // disabled, since painting on it would not show.
            if (tool in listOf(EditorTool.Brush, EditorTool.Eraser)) {
                EditorHoverHint(
                    label = if (layer.maskEnabled) "黑色隐藏 · 白色显示" else "蒙版已停用，启用后可见绘制效果",
                ) {
                    PaintMaskCheckbox(
                        tools = tools,
                        busy = busy,
                        selectedLayerLocked = layerLocked
                    )
                }
            }
        }
        // Move tool options: auto-select on click and transform handles, each with a hover hint
        // naming the modifier behaviour.
        if (tool ==
            EditorTool.Move
        ) {
            EditorHoverHint(label = "点击画布自动选择图层") {
                AutoSelectLayerCheckbox(
                    tools = tools,
                    busy = busy
                )
            }
            EditorHoverHint(label = "角点等比缩放 · $shiftLabel 自由缩放") {
                ShowTransformControlsCheckbox(
                    tools = tools,
                    busy = busy
                )
            }
        }
        // Crop options are delegated as a whole to EditorCropOptions.
        if (tool == EditorTool.Crop) EditorCropOptions(tools, snapshot, busy)
        // Shape tools offer only opacity, with the same percent conversion as the brush tools.
        if (tool == EditorTool.Rectangle || tool == EditorTool.Ellipse) {
            EditorNumericField(
                label = "不透明度",
                value = tools.opacity * 100f,
                onValueChange = remember(tools) { { onOpacityChange(tools, it) } },
                modifier = Modifier.width(119.dp),
                enabled = !busy,
                range = 0f..100f,
                suffix = "%",
                resetKey = tool,
                onValidityChange = remember(tools, tool) { { enabled -> onOpacityValidityChange(tools, tool, enabled) } },
                onCommit = remember(tools) { { tools.requestCanvasFocus() } }
            )
        }
        // Selection actions appear only while a selection exists and clearing is supported;
        // invert, fill and clear each check their own command as well.
        if (snapshot.selection != null && snapshot.supports("clear_selection")) {
            VerticalDivider(modifier = Modifier.height(20.dp))
            EditorIconButton(
                icon = Icons.Outlined.Deselect,
                label = shortcuts.title("取消选区", EditorShortcutAction.ClearSelection),
                onClick = remember(execute) { { execute(EditorCommands.clearSelection()) } },
                enabled = !busy
            )
            if (snapshot.supports("invert_selection")) {
                EditorIconButton(
                    icon = Icons.Outlined.FlipToFront,
                    label = shortcuts.title("反向选择", EditorShortcutAction.InvertSelection),
                    onClick = remember(execute) {
                        { execute(editorCommand("invert_selection")) }
                    },
                    enabled = !busy
                )
            }
            // Fill is offered only for pixel layers; the foreground colour and opacity are read
            // from tools when the button is clicked, not when the lambda is remembered.
            if (layer?.type == "pixel" && snapshot.supports("fill")) {
                EditorIconButton(
                    icon = Icons.Outlined.FormatColorFill,
                    label = "填充前景色",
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
            // Clearing pixels also needs a pixel layer and is disabled while the layer or a parent
            // is locked.
            if (layer?.type == "pixel" && snapshot.supports("clear_pixels")) {
                EditorIconButton(
                    icon = Icons.Outlined.Backspace,
                    label = "清除选区像素",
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
        // The lock notice is hidden for the Hand, Zoom and Eyedropper tools and shown for every
        // other tool while the layer is locked.
        if (layerLocked && tool !in listOf(EditorTool.Hand, EditorTool.Zoom, EditorTool.Eyedropper)) {
            Text(
                text = "图层或父组已锁定",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}


/**
 * Layer panel: a header menu, a blend, lock and opacity block for the active layer, a
 * keyboard-navigable list of rows built by editorLayerRows, a button bar and a rename dialog.
 * Collapsed groups, the open row menu and the layer being renamed are local state shared with
 * EditorLayerPanelItem through MutableState objects; every change to the document goes through
 * execute.
 */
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
    // The active layer drives the header menu, the blend and opacity controls and the bottom
    // buttons.
    val active = snapshot.activeLayer
    // activeLocked counts locks inherited from parent groups; it is false when there is no active
    // layer.
    val activeLocked = active?.let { editorLayerLocked(snapshot, it) } ?: false
    // Because ancestors are listed nearest first, this finds the outermost locked group above the
    // active layer, or null.
    val lockedAncestor = active?.let { editorLockedAncestor(snapshot, it) }
    // The set of collapsed group ids is kept as a MutableState object so rows can toggle it
    // directly.
    val collapsedState = remember { mutableStateOf(emptySet<String>()) }
    var collapsed by collapsedState
    // Rows are rebuilt only when the layer list or the collapsed set changes; each row pairs a
    // layer with its nesting depth.
    val displayLayers = remember(snapshot.layers, collapsed) {
        editorLayerRows(snapshot.layers, collapsed)
    }
    // Id of the row whose context menu is open; list keyboard handling stops while it is set.
    val menuLayer = remember { mutableStateOf<String?>(null) }
    var headerMenu by remember { mutableStateOf(false) }
    // The layer under rename is shared with the rows so that they can open the same dialog.
    val renamingState = remember { mutableStateOf<EditorLayer?>(null) }
    var renaming by renamingState
    // listState is read by the scroll and thumbnail effects below and is passed to the LazyColumn.
    val listState = rememberLazyListState()
    val listFocus = remember { FocusRequester() }
    var listFocused by remember { mutableStateOf(false) }
    var listHasFocus by remember { mutableStateOf(false) }
    val editorWindow = LocalEditorWindow.current
    // One input helper per editor window; it is disposed when the panel leaves composition or the
    // window changes.
    val listInput = remember(editorWindow) {
        EditorCanvasInput(editorWindow)
    }
    DisposableEffect(listInput) { onDispose { listInput.dispose() } }
    // Set when the rename dialog closes so that the effect below can hand focus back to the list.
    var restoreListFocus by remember { mutableStateOf(false) }
    // After every composition the helper is told whether text input is allowed (input enabled and
    // no rename in progress) and whether the list holds focus.
    SideEffect { listInput.bindTextFieldState(inputEnabled && renaming == null, listHasFocus) }
    // rememberUpdatedState lets the side effect and the dispose callback call the newest callback
    // without restarting.
    val notifyRenameDialog by rememberUpdatedState(onRenameDialogOpenChange)
    // Reports after each composition whether the rename dialog is open.
    SideEffect { notifyRenameDialog(renaming != null) }
    // On leaving composition the caller is told the dialog is closed, so it is not left thinking a
    // dialog is still open.
    DisposableEffect(Unit) { onDispose { notifyRenameDialog(false) } }
    // Give the list its focus back once the rename dialog has closed.
    LaunchedEffect(renaming?.id, busy) {
        // Focus waits until nothing is busy and the list has rows, because the focus requester is
        // attached only to the LazyColumn, which exists only when displayLayers is not empty.
        if (renaming == null && restoreListFocus && !busy && displayLayers.isNotEmpty()) {
            // The flag is cleared first, so focus is restored once per dialog close.
            restoreListFocus = false
            listFocus.requestFocus()
        }
    }
    // Keep the ancestors of the active layer expanded.
    LaunchedEffect(snapshot.activeLayerId, snapshot.layers.map { it.id to it.parentId }) {
        // Keyed on id and parent pairs, so moving a layer into another group also reruns it; only
        // the ancestors are removed from the collapsed set, and every other collapsed group stays
        // collapsed.
        val ancestors = snapshot.activeLayer?.let { editorAncestors(snapshot, it).map { a -> a.id }.toSet() } ?: emptySet()
        collapsed = collapsed - ancestors
    }
    // Scroll the active layer into view.
    LaunchedEffect(
        snapshot.activeLayerId,
        displayLayers.map { it.first.id },
        listState.layoutInfo.viewportSize.height,
    ) {
        // The index is -1 while the active layer sits inside a collapsed group; the ancestor
        // effect expands it, the row ids change and this effect runs again.
        val index = displayLayers.indexOfFirst { it.first.id == snapshot.activeLayerId }
        val layout = listState.layoutInfo
        // Visible item info carries the layer id as its key, as set by the items call further
        // down.
        val visible = layout.visibleItemsInfo.firstOrNull { it.key == snapshot.activeLayerId }
        if (index >= 0) {
            // An item that is not laid out at all is jumped to; a partly visible one is nudged by
            // just the overhang.
            if (visible == null) {
                listState.requestScrollToItem(index)
            } else if (visible.offset < layout.viewportStartOffset) {
                // Example: an item at offset -10 with viewportStartOffset 0 scrolls by -10 so that
                // its top edge becomes visible.
                listState.scrollBy((visible.offset - layout.viewportStartOffset).toFloat())
            } else if (visible.offset + visible.size > layout.viewportEndOffset) {
                // Example: offset 300, size 40 and viewportEndOffset 320 give a scroll of 20 so
                // that its bottom edge fits.
                listState.scrollBy((visible.offset + visible.size - layout.viewportEndOffset).toFloat())
            }
        }
    }
    // Keeps the newest thumbnail request callback without restarting the collecting effect.
    val requestThumbnails by rememberUpdatedState(onRequestThumbnails)
    // Restarting on every revision makes the flow emit once more, so the same visible ids are
    // requested again after the document changes.
    LaunchedEffect(snapshot.revision, displayLayers.map { it.first.id }) {
        // distinctUntilChanged drops repeated id lists, so a scroll that leaves the same rows
        // visible sends no new request.
        snapshotFlow {
            // Before the list has been laid out, ask for the first rows.
            listState.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? String }
                .ifEmpty { displayLayers.take(20).map { it.first.id } }
        }.distinctUntilChanged().collect { requestThumbnails(it) }
    }
    // Closing the dialog in any way clears the target, arms the focus restore and tells the caller
    // straight away instead of waiting for the next side effect.
    fun dismissRename() {
        renaming = null
        restoreListFocus = true
        notifyRenameDialog(false)
    }
    Column(
        modifier.background(MaterialTheme.colorScheme.surface),
    ) {
        // Header row with the title, the total layer count (collapsed children included) and the
        // options menu.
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
                // Opens the header dropdown; disabled while busy.
                EditorIconButton(Icons.Outlined.MoreHoriz, "图层选项", { headerMenu = true }, !busy)
                DropdownMenu(headerMenu, { headerMenu = false }) {
                    // Rename opens the dialog at the bottom of this function by setting renaming
                    // to the active layer.
                    DropdownMenuItem(
                        text = { Text(shortcuts.title("重命名图层", EditorShortcutAction.RenameLayer)) },
                        onClick = {
                            headerMenu = false
                            renaming = active
                        },
                        enabled = !busy && active != null && !activeLocked && snapshot.supports("rename_layer"),
                    )
                    // The edit-text entry appears only when a callback is supplied and is enabled
                    // only for text layers.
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
                    // Duplicating is allowed on locked layers; only busy and backend support are
                    // checked.
                    DropdownMenuItem(
                        text = { Text(shortcuts.title("复制图层", EditorShortcutAction.DuplicateLayer)) },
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
            // Blend mode choice and lock button for the active layer.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // "passThrough" only applies to groups.
                val blends = snapshot.blendModes.ifEmpty { listOf("normal") }
                    .filter { it != "passThrough" || active?.type == "group" }
                    .map { it to (blendNames[it] ?: it) }
                // With no active layer the choice shows "normal"; unknown mode ids are listed
                // under their raw id because the name lookup falls back to the id.
                EditorCompactChoice(
                    active?.blendMode ?: "normal",
                    blends,
                    !busy && active != null && !activeLocked && snapshot.supports("set_blend_mode"),
                    { mode ->
                        active?.let { execute(editorCommand("set_blend_mode", "layerId" to it.id, "blendMode" to mode)) }
                    },
                    Modifier.weight(1f),
                )
                // The icon shows a lock for inherited locks too; when a parent group is the source
                // of the lock, clicking selects that group instead of toggling the layer.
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
                        if (lockedAncestor != null) {
                            // Selecting the locked parent leads the user to the place where the
                            // lock can be removed.
                            execute(EditorCommands.selectLayer(lockedAncestor.id))
                        } else {
                            // Toggles the layer's own lock flag to the opposite of its current
                            // state.
                            active?.let { execute(editorCommand("set_locked", "layerId" to it.id, "locked" to !activeLocked)) }
                        }
                    },
                    !busy && active != null && snapshot.supports(if (lockedAncestor != null) "select_layer" else "set_locked"),
                    activeLocked,
                    Modifier.size(28.dp),
                )
            }
            // Local draft of the opacity, recreated whenever the layer or its stored opacity
            // changes, so slider drags do not have to wait for a new snapshot.
            var opacity by remember(active?.id, active?.opacity) { mutableStateOf(active?.opacity ?: 1f) }
            // busy is a key too: when a command finishes, the draft is reloaded from the snapshot,
            // which drops a preview value that was never stored.
            LaunchedEffect(active?.id, active?.opacity, busy) {
                if (!busy) opacity = active?.opacity ?: 1f
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                Text("不透明度", style = MaterialTheme.typography.labelSmall)
                // While dragging, each value only produces a preview; on release the preview is
                // cleared first and then one set_opacity command carries the final draft.
                EditorCompactSlider(
                    opacity,
                    { value ->
                        opacity = value
                        // Preview commands go through onPreview and are never executed.
                        active?.let { onPreview(editorCommand("set_opacity", "layerId" to it.id, "opacity" to value)) }
                    },
                    Modifier.weight(1f),
                    !busy && active != null && !activeLocked && snapshot.supports("set_opacity"),
                    onValueChangeFinished = {
                        onClearPreview()
                        active?.let { execute(editorCommand("set_opacity", "layerId" to it.id, "opacity" to opacity)) }
                    },
                )
                // The percent field executes directly without a preview: entering 40 sends opacity
                // 0.4.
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
                    resetKey = active?.id,
                    onFieldCancelFinished = onFieldCancelFinished,
                )
            }
            // Repeats which parent group is locked, cut to one line.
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
        // With no rows there is no LazyColumn, so the list focus requester stays unattached until
        // a layer exists.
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
            // The list itself takes focus; a primary-coloured border shows when it holds focus
            // itself.
            LazyColumn(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .border(1.dp, if (listFocused) MaterialTheme.colorScheme.primary else Color.Transparent)
                    .focusRequester(listFocus)
                    .onFocusChanged {
                        // isFocused is true only for the list node itself, while hasFocus is also
                        // true when a row inside it is focused.
                        listFocused = it.isFocused
                        listHasFocus = it.hasFocus
                        // Rebinds the input helper at once on focus change, without waiting for
                        // the side effect after recomposition.
                        listInput.bindTextFieldState(inputEnabled && renaming == null, it.hasFocus)
                    }
                    .onKeyEvent { event ->
                        if (!inputEnabled || renaming != null) return@onKeyEvent false
                        // Typed characters must not reach other handlers while the list has focus.
                        if (listHasFocus && event.awtEventOrNull?.id == KeyEvent.KEY_TYPED) return@onKeyEvent true
                        // Key handling stops while focus is outside the list, while busy, or while
                        // a row menu or the header menu is open.
                        if (!listHasFocus || busy || menuLayer.value != null || headerMenu) return@onKeyEvent false
                        // Only key presses count; key releases and repeats reported with other
                        // types are passed on.
                        if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                        // Undo, Redo, Duplicate and Rename always consume the event, even when the
                        // action is unavailable, so it cannot reach another handler.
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
                                if (active != null && !activeLocked && snapshot.supports("rename_layer")) {
                                    // Starting a rename here opens the same dialog as the header
                                    // menu.
                                    renaming = active
                                }
                                true
                            }
                            else -> {
                                // Arrow navigation requires focus on the list itself, not on a
                                // row, and no modifier keys, so modified arrows pass through.
                                if (!listFocused) return@onKeyEvent false
                                if (event.isCtrlPressed || event.isMetaPressed || event.isAltPressed || event.isShiftPressed) {
                                    return@onKeyEvent false
                                }
                                when (event.key) {
                                    Key.DirectionUp, Key.DirectionDown, Key.MoveHome, Key.MoveEnd -> {
                                        // Without select_layer support the keys pass through to
                                        // other handlers.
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
                                        // Example with rows 0..5: from 3, Up gives 2 and Down
                                        // gives 4; Up at 0 stays at 0. When no row or visible
                                        // ancestor matches, selected is null and both Up and Down
                                        // land on row 0.
                                        val next = when (event.key) {
                                            Key.MoveHome -> 0
                                            Key.MoveEnd -> displayLayers.lastIndex
                                            Key.DirectionUp -> ((selected ?: 1) - 1).coerceAtLeast(0)
                                            else -> ((selected ?: -1) + 1).coerceAtMost(displayLayers.lastIndex)
                                        }
                                        // Indexing is in range because this handler is attached
                                        // only to the list, which exists only when there are rows.
                                        val target = displayLayers[next].first
                                        // No command is sent when the target is already active,
                                        // e.g. Up on the first row.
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
                // Rows are keyed by layer id, so row state follows a layer when it moves, and the
                // thumbnail flow reads these keys as ids.
                items(displayLayers.size, key = { displayLayers[it].first.id }) { index ->
                    EditorLayerPanelItem(
                        displayLayers, index, snapshot, busy, execute, listFocus, menuLayer, renamingState,
                        onEditText, shortcuts, collapsedState, thumbnails,
                    )
                }
            }
        }
        HorizontalDivider()
        // Bottom bar: new layer, mask, new group, duplicate and delete.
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
            // Adding a mask is disabled when the layer already has one; the label says the mask
            // will come from the selection when one exists.
            EditorIconButton(
                Icons.Outlined.CropSquare,
                if (snapshot.selection != null) "从选区添加图层蒙版" else "添加图层蒙版",
                { active?.let { execute(EditorCommands.addMask(it.id)) } },
                !busy && active != null && !activeLocked && !active.mask && snapshot.supports("add_mask"),
            )
            // New groups are sent with a fixed default name.
            EditorIconButton(
                Icons.Outlined.CreateNewFolder,
                "新建图层组",
                { execute(editorCommand("add_group", "name" to "新建图层组")) },
                !busy && snapshot.supports("add_group"),
            )
            EditorIconButton(
                Icons.Outlined.ContentCopy,
                shortcuts.title("复制图层", EditorShortcutAction.DuplicateLayer),
                { active?.let { execute(EditorCommands.duplicateLayer(it.id)) } },
                !busy && active != null && snapshot.supports("duplicate_layer"),
            )
            // Deleting is blocked by the layer's own lock and by inherited locks.
            EditorIconButton(
                Icons.Outlined.DeleteOutline,
                "删除图层",
                { active?.let { execute(EditorCommands.deleteLayer(it.id)) } },
                !busy && active != null && !activeLocked && snapshot.supports("delete_layer"),
            )
        }
    }
    // The dialog is composed outside the column, so it shows whatever tab or list state is around
    // it.
    if (renaming != null) {
        // The non-null assertion is covered by the check above; the value is captured once for the
        // callbacks below.
        val layer = renaming!!
        // The draft and focus state are keyed on the layer id, so opening the dialog for another
        // layer starts from that layer's name.
        var name by remember(layer.id) { mutableStateOf(layer.name) }
        var renameFieldFocused by remember(layer.id) { mutableStateOf(false) }
        val renameFocus = remember(layer.id) { FocusRequester() }
        // Confirming trims the name before sending it and needs a non-blank draft; this dialog
        // sends rename_layer even when the name is unchanged.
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
                // While the text field is focused this handler does nothing, so Escape pressed
                // inside the field does not close the dialog from here.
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

// The layer thumbnail composable: draws the preview bitmap over a checkerboard,
// or the layer type's icon, inside a bordered box.
@Composable
internal fun LayerThumbnail(
    layer: EditorLayer,
    preview: EditorPreview?,
    selected: Boolean
) {
    // The bitmap is converted once per preview object rather than on every recomposition.
    val bitmap = remember(preview) { preview?.toImageBitmap() }
    // The selected row's thumbnail gets the primary colour border.
    val borderColor = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(MaterialTheme.shapes.extraSmall)
            .border(1.dp, borderColor, MaterialTheme.shapes.extraSmall),
        contentAlignment = Alignment.Center
    ) {
        if (bitmap != null) {
            // A checkerboard of 8-pixel cells is drawn first, so transparent parts of the preview
            // show against it.
            Canvas(
                modifier = Modifier.fillMaxSize(),
                onDraw = {
                    var y = 0f
                    while (y < size.height) {
                        var x = 0f
                        while (x < size.width) {
                            // x and y step by 8, so this is column plus row; for example the cell
                            // at x=8, y=0 has index 1 and takes the second colour.
                            val cellIndex = ((x / 8f).toInt() + (y / 8f).toInt())
                            // Cells at the right and bottom edges may reach past the canvas; the
                            // Box clip trims them.
                            drawRect(
                                color = if (cellIndex % 2 == 0) Color(0xFFF2F2F2) else Color(0xFFE8E8E8),
                                topLeft = Offset(x, y),
                                size = Size(8f, 8f)
                            )
                            x += 8f
                        }
                        y += 8f
                    }
                }
            )
            // Fit keeps the preview's aspect ratio, and the 1 dp padding keeps the image off the
            // border.
            Image(
                bitmap = bitmap,
                contentDescription = layer.name,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(1.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            // Without a preview the layer type icon is shown instead.
            Icon(
                imageVector = layerIcon(layer.type),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

// Context menu items for a layer; the entries depend on lock state, sibling order,
// grouping, masks, clipping and merge rules.
@Composable
fun LayerMenuItems(
    snapshot: EditorSnapshot,
    layer: EditorLayer,
    busy: Boolean,
    execute: (EditorCommand) -> Unit,
    onRename: () -> Unit,
    onEditText: ((EditorLayer) -> Unit)?,
    shortcuts: EditorShortcuts
) {
    // locked includes locks inherited from parent groups.
    val locked = editorLayerLocked(snapshot, layer)
    // Siblings are kept in snapshot order, so index 0 is the bottom of the stack and lastIndex is
    // the top; this order is the reverse of the list display.
    val siblings = snapshot.layers.filter { it.parentId == layer.parentId }
    // index is -1 if the layer is missing from its own parent's children; the reorder items test
    // for that.
    val index = siblings.indexOfFirst { it.id == layer.id }
    // Locked layers get a disabled status line and a way out first: a locked parent can be jumped
    // to, and a layer's own lock can be removed.
    if (locked) {
        val ancestor = editorLockedAncestor(snapshot, layer)
        DropdownMenuItem(text = {
            Text(if (ancestor == null) "图层已锁定" else "位于已锁定分组内", color = EditorMuted, fontSize = 11.sp)
        }, onClick = {}, enabled = false)
        if (ancestor != null) {
            // mutates = false, so this stays enabled even though the layer counts as locked.
            DropdownMenuItem(text = { Text("定位到锁定分组") }, onClick = { execute(EditorCommands.selectLayer(ancestor.id)) }, enabled = allowed(busy, snapshot, locked, "select_layer", false))
        } else {
            // Unlocking also passes mutates = false; otherwise a locked layer could never be
            // unlocked from this menu.
            DropdownMenuItem(text = { Text("解锁") }, onClick = { execute(editorCommand("set_locked", "layerId" to layer.id, "locked" to false)) }, enabled = allowed(busy, snapshot, locked, "set_locked", false))
        }
        HorizontalDivider()
    }
    // Text editing needs both text content on the layer and a callback from the caller.
    if (layer.text != null && onEditText != null) {
        DropdownMenuItem(text = { Text("编辑文字") }, onClick = { onEditText(layer) }, enabled = allowed(busy, snapshot, locked, "set_text"))
    }
    DropdownMenuItem(text = { Text("重命名") }, onClick = onRename, enabled = allowed(busy, snapshot, locked, "rename_layer"), trailingIcon = { Text(shortcuts.rename, color = EditorMuted, fontSize = 11.sp) })
    // Duplicating does not change the source, so it is allowed on locked layers.
    DropdownMenuItem(text = { Text("复制") }, onClick = { execute(EditorCommands.duplicateLayer(layer.id)) }, enabled = allowed(busy, snapshot, locked, "duplicate_layer", false), trailingIcon = { Text(shortcuts.duplicate, color = EditorMuted, fontSize = 11.sp) })
    if (snapshot.supports("reorder_layer")) {
        // Moving up raises the sibling index by one; with 3 siblings, index 1 goes to 2, and the
        // top layer (lastIndex) cannot move up.
        DropdownMenuItem(text = { Text("上移") }, onClick = { execute(EditorCommands.reorderLayer(layer.id, index + 1)) }, enabled = allowed(busy, snapshot, locked, "reorder_layer") && index >= 0 && index < siblings.lastIndex)
        // Moving down lowers the index by one and is disabled at index 0 and at -1.
        DropdownMenuItem(text = { Text("下移") }, onClick = { execute(EditorCommands.reorderLayer(layer.id, index - 1)) }, enabled = allowed(busy, snapshot, locked, "reorder_layer") && index > 0)
        // To top sends lastIndex, to bottom sends 0; both are disabled when the layer is already
        // there.
        DropdownMenuItem(text = { Text("置顶") }, onClick = { execute(EditorCommands.reorderLayer(layer.id, siblings.lastIndex)) }, enabled = allowed(busy, snapshot, locked, "reorder_layer") && index >= 0 && index < siblings.lastIndex)
        DropdownMenuItem(text = { Text("置底") }, onClick = { execute(EditorCommands.reorderLayer(layer.id, 0)) }, enabled = allowed(busy, snapshot, locked, "reorder_layer") && index > 0)
    }
    if (snapshot.supports("move_to_group")) {
        // Target groups exclude the layer itself, its current parent and any group nested inside
        // it, so a move can never put a group inside its own subtree.
        for (group in snapshot.layers.filter { it.type == "group" && it.id != layer.id && it.id != layer.parentId && !isDescendant(layer, snapshot, it) }) {
            // Locked target groups are still listed, marked as locked and disabled.
            val targetLocked = editorLayerLocked(snapshot, group)
            DropdownMenuItem(text = {
                Text(if (targetLocked) "移入「${group.name}」(已锁定)" else "移入「${group.name}」")
            }, onClick = { execute(editorCommand("move_to_group", "layerId" to layer.id, "parentId" to group.id)) }, enabled = allowed(busy, snapshot, locked, "move_to_group") && !targetLocked)
        }
        // Moving to the root is offered only for nested layers and sends a null parentId.
        if (layer.parentId != null) {
            DropdownMenuItem(text = { Text("移出到根目录") }, onClick = { execute(editorCommand("move_to_group", "layerId" to layer.id, "parentId" to null)) }, enabled = allowed(busy, snapshot, locked, "move_to_group"))
        }
    }
    // Ungrouping is offered only on groups and is blocked by locks.
    if (layer.type == "group") {
        DropdownMenuItem(text = { Text("解散分组") }, onClick = { execute(editorCommand("ungroup_layer", "layerId" to layer.id)) }, enabled = allowed(busy, snapshot, locked, "ungroup_layer"))
    }

    // 蒙版
    HorizontalDivider()
    // A layer without a mask can get one; with a mask it can be enabled or disabled, inverted or
    // removed.
    if (!layer.mask) {
        DropdownMenuItem(text = { Text("添加蒙版") }, onClick = { execute(EditorCommands.addMask(layer.id)) }, enabled = allowed(busy, snapshot, locked, "add_mask"))
    } else {
        DropdownMenuItem(text = { Text(if (layer.maskEnabled) "禁用蒙版" else "启用蒙版") }, onClick = { execute(editorCommand("set_mask_enabled", "layerId" to layer.id, "enabled" to !layer.maskEnabled)) }, enabled = allowed(busy, snapshot, locked, "set_mask_enabled"))
        DropdownMenuItem(text = { Text("反转蒙版") }, onClick = { execute(EditorCommands.invertMask(layer.id)) }, enabled = allowed(busy, snapshot, locked, "invert_mask"))
        DropdownMenuItem(text = { Text("删除蒙版") }, onClick = { execute(EditorCommands.removeMask(layer.id)) }, enabled = allowed(busy, snapshot, locked, "remove_mask"))
    }

    // 剪贴蒙版：仅当其下最近的非剪贴图层属于可剪贴类型时可建立。
    val clippingBase = siblings.take(index.coerceAtLeast(0)).lastOrNull { !it.clipping }
    // Groups never get the clipping item. Releasing is always allowed when unlocked; creating
    // needs a lower non-clipping sibling of a listed type, so the bottom layer, whose take(0) is
    // empty, cannot create one.
    if (layer.type != "group") {
        DropdownMenuItem(text = {
            Text(if (layer.clipping) "移除剪贴蒙版" else "建立剪贴蒙版")
        }, onClick = { execute(editorCommand("set_clipping", "layerId" to layer.id, "clipping" to !layer.clipping)) }, enabled = allowed(busy, snapshot, locked, "set_clipping") && (layer.clipping || clippingBase?.type in setOf("pixel", "text", "vector", "smartObject", "group")))
    }

    // Only text, vector and smart-object layers can be rasterized here.
    if (layer.type in listOf("text", "vector", "smartObject")) {
        DropdownMenuItem(text = { Text("栅格化") }, onClick = { execute(editorCommand("rasterize_layer", "layerId" to layer.id)) }, enabled = allowed(busy, snapshot, locked, "rasterize_layer"))
    }
    if (layer.type == "pixel") {
        DropdownMenuItem(text = { Text("智能对象") }, onClick = { execute(editorCommand("convert_smart_object", "layerId" to layer.id)) }, enabled = allowed(busy, snapshot, locked, "convert_smart_object"))
        // The sibling directly below; getOrNull turns index 0 or -1 into null.
        val lower = siblings.getOrNull(index - 1)
        // Merging needs an unlocked lower layer that is neither a group nor an adjustment, no
        // clipping on either layer, and normal blend on both.
        val canMerge = lower != null && !editorLayerLocked(snapshot, lower) && lower.type !in setOf("group", "adjustment") && !layer.clipping && !lower.clipping && layer.blendMode == "normal" && lower.blendMode == "normal"
        DropdownMenuItem(text = { Text("向下合并") }, onClick = { execute(editorCommand("merge_down", "layerId" to layer.id)) }, enabled = allowed(busy, snapshot, locked, "merge_down") && canMerge)
    }
    HorizontalDivider()
    // Delete is placed last, after a divider, and drawn in the danger colour.
    DropdownMenuItem(text = { Text("删除", color = EditorDanger) }, onClick = { execute(EditorCommands.deleteLayer(layer.id)) }, enabled = allowed(busy, snapshot, locked, "delete_layer"))
}
/**
 * Card with a title row, an optional actions slot and content, optionally limited to maxHeight.
 */
@Composable
private fun PanelCard(title: String, modifier: Modifier = Modifier, maxHeight: Dp? = null, actions: @Composable RowScope.() -> Unit = {}, content: @Composable ColumnScope.() -> Unit) {
    // The height limit is added only when maxHeight is given, otherwise the modifier passes
    // through unchanged.
    Card(modifier.then(if (maxHeight != null) Modifier.heightIn(max = maxHeight) else Modifier), colors = CardDefaults.cardColors(containerColor = EditorPanel), border = BorderStroke(1.dp, EditorBorder), shape = RoundedCornerShape(8.dp)) {
        Column(Modifier.fillMaxSize().padding(8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = EditorText, fontSize = 12.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                actions()
            }
            Spacer(Modifier.height(6.dp))
            content()
        }
    }
}
/**
 * Numeric text field holding its own text draft. Typing forwards in-domain values to onChange;
 * Enter or Done commits through handleCommit; Up and Down change the value by step, Page Up and
 * Page Down by ten steps.
 */
@Composable
private fun LabeledNumberField(
    label: String,
    value: Double,
    onChange: (Double) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    irregular: Boolean = false,
    step: Double = 1.0,
    onCommit: ((Double) -> Unit)? = null,
) {
    // The draft is recreated whenever the parent passes a new value; in irregular mode a negative
    // value is shown as an empty field.
    var text by remember(value) { mutableStateOf(if (irregular && value < 0) "" else formatNumericValue(value)) }
    // Unparsable text is an error, except empty text in irregular mode; parsable text is an error
    // only outside editorNumberInDomain.
    val isError = text.toDoubleOrNull()?.let { !editorNumberInDomain(it, label, irregular) } ?: if (irregular) text.isNotEmpty() else true
    // Committing either restores the last value from the parent or normalises the new one to three
    // decimals before calling onCommit.
    val handleCommit = {
        val next = text.toDoubleOrNull()
        if (next == null || !editorNumberInDomain(next, label, irregular)) {
            // Invalid input is discarded and the field shows the parent's value again, with no
            // callback.
            text = formatNumericValue(value, refreshing = true)
        } else {
            text = formatNumericValue(next, refreshing = true)
            onCommit?.invoke(next)
        }
    }
    Column(modifier) {
        Text(label, color = EditorSubtle, fontSize = 9.sp, modifier = Modifier.padding(bottom = 2.dp))
        // Each keystroke keeps the raw text even when it is invalid, so partial input like "1."
        // can be typed.
        OutlinedTextField(
            value = text,
            onValueChange = {
                text = it
                it.toDoubleOrNull()?.let { n -> if (editorNumberInDomain(n, label, irregular)) onChange(n) }
            },
            enabled = enabled,
            isError = isError,
            singleLine = true,
            textStyle = androidx.compose.ui.text.TextStyle(color = EditorText, fontSize = 11.sp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            keyboardActions = KeyboardActions(onDone = { handleCommit() }),
            modifier = Modifier.fillMaxWidth().height(50.dp).onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyUp) return@onPreviewKeyEvent false
                when (event.key) {
                    Key.Enter -> { handleCommit(); false }
                }
                // Only the arrow and page keys change the value; any other key is passed on.
                val delta = when (event.key) {
                    Key.DirectionUp -> step
                    Key.DirectionDown -> -step
                    Key.PageUp -> step * 10
                    Key.PageDown -> -step * 10
                    else -> return@onPreviewKeyEvent false
                }
                // Text that does not parse swallows the key without changing anything.
                val current = text.toDoubleOrNull() ?: return@onPreviewKeyEvent true
                // Irregular fields stop at 0: 0.5 minus a step of 1 gives 0.0. Other fields step
                // with no domain check.
                val next = (current + delta).let { if (irregular) maxOf(0.0, it) else it }
                // A keyboard step counts as both a change and a commit.
                text = formatNumericValue(next, refreshing = true)
                onChange(next)
                onCommit?.invoke(next)
                true
            }.semantics {
                // The step size is exposed to accessibility services as the state description.
                stateDescription = "键盘增减精度: ${formatNumericValue(step)}"
            },
        )
    }
}
/**
 * Labelled text field used in forms; multiline turns off single-line mode and asks for at least
 * three lines.
 */
@Composable
private fun FormField(label: String, value: String, imeAction: ImeAction, isError: Boolean = false, keyboardType: KeyboardType = KeyboardType.Text, placeholder: String? = null, multiline: Boolean = false, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, modifier = Modifier.fillMaxWidth(), singleLine = !multiline, minLines = if (multiline) 3 else 1, isError = isError, label = { Text(label) }, placeholder = placeholder?.let { { Text(it) } }, keyboardOptions = KeyboardOptions(imeAction = imeAction, keyboardType = keyboardType), textStyle = androidx.compose.ui.text.TextStyle(color = EditorText, fontSize = 14.sp), colors = OutlinedTextFieldDefaults.colors(focusedTextColor = EditorText, unfocusedTextColor = EditorText, focusedBorderColor = Color(0xFF60A5FA), unfocusedBorderColor = Color(0xFF334155), focusedLabelColor = Color(0xFF93C5FD), unfocusedLabelColor = EditorMuted))
}
/**
 * Font size display with decrease and increase buttons; decrease is disabled at 1 pt or below so
 * the size cannot go under 1 with it.
 */
@Composable
private fun FontSizeStepper(fontSize: Double, enabled: Boolean, onIncrease: () -> Unit, onDecrease: () -> Unit) {
    Column {
        Text("字号", color = EditorMuted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
        Surface(shape = RoundedCornerShape(6.dp), color = Color(0xFF172033)) {
            Row(Modifier.height(72.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onDecrease, enabled = enabled && fontSize > 1) { Text("A-", fontSize = 16.sp) }
                Text("${formatLayerNumber(fontSize)} pt", Modifier.width(96.dp), color = EditorText, textAlign = TextAlign.Center, fontWeight = FontWeight.SemiBold)
                TextButton(onClick = onIncrease, enabled = enabled) { Text("A+", fontSize = 18.sp) }
            }
        }
    }
}
/**
 * Square toggle button whose background and text colours show the selected state.
 */
@Composable
private fun FontStyleToggle(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick, enabled = enabled, modifier = Modifier.size(38.dp), shape = RoundedCornerShape(6.dp), colors = ButtonDefaults.textButtonColors(containerColor = if (selected) Color(0xFF2563EB) else Color(0xFF172033), contentColor = if (selected) Color.White else EditorSubtle)) { Text(label, fontWeight = FontWeight.Bold, fontSize = 15.sp) }
}
/**
 * Unknown types come back with only the first letter upper-cased, e.g. "mask" gives "Mask".
 */
private fun layerTypeLabel(type: String) = when(type) { "pixel" -> "Pixel"; "text" -> "Text"; "vector" -> "Vector Graphics"; "smartObject" -> "Smart Object"; "group" -> "Group"; "adjustment" -> "Adjustment Layer"; else -> type.replaceFirstChar { it.uppercase() } }
/**
 * Each channel is scaled from 0..1 to 0..255 and rounded; alpha is left out, so the result is
 * always #RRGGBB.
 */
private fun Color.hex() = "#%02X%02X%02X".format((red*255).roundToInt(), (green*255).roundToInt(), (blue*255).roundToInt())
/**
 * Whole numbers print as integers; others get one decimal, half up. BigDecimal(value) takes the
 * exact binary value, so 0.15 prints as 0.1 and 12.04 prints as 12.
 */
private fun formatLayerNumber(value: Double) = if (value % 1.0 == 0.0) value.toInt().toString() else BigDecimal(value).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
/**
 * Accepts an optional minus followed by digits with an optional fraction, or by a fraction alone:
 * "12", "12.", ".5", "-3.25" match; "+1" and "1e3" do not.
 */
private val numberRegex = Regex("^-?(?:\\d+(?:\\.\\d*)?|\\.\\d+)$")
/**
 * Returns the trimmed text if it is an acceptable partial number, otherwise the previous draft, so
 * an invalid keystroke simply does not appear.
 */
private fun editorNumberFieldDraft(previous: String, requested: String): String {
    val value = requested.trim()
    // The lone "", "-", "." and "-." stay allowed so a number can be typed from scratch.
    return if (value in setOf("", "-", ".", "-.") || (numberRegex.matches(value) && value.count { it == '.' } <= 1)) value else previous
}
/**
 * The domain check keys on the label text: 宽, 高 and 字号 must be positive, 不透明度 must be 0..100, and
 * a label not listed accepts any finite value. Example: "不透明度" with 120 is out of domain.
 */
private fun editorNumberInDomain(value: Double, label: String, irregular: Boolean = false) = value.isFinite() && (!irregular || value >= 0) && when (label) { "宽", "高" -> value > 0; "不透明度" -> value in 0.0..100.0; "字距", "行距", "弧度", "扭曲" -> value in -100.0..100.0; "字号" -> value > 0; "文字比例", "基线" -> value in 0.0..2000.0; "缩进" -> value >= 0; "基线偏移" -> value in 0.0..10.0; else -> true }
/**
 * Rounds half up to three decimals and drops trailing zeros without exponent form: 1.23456 gives
 * "1.235", 2.5 gives "2.5", 100.0 gives "100".
 */
private fun formatNumericValueUnrounded(value: Double) =
    BigDecimal(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString().let { if (it == "-0") "0" else it }
/**
 * Example: 1.0 shows as "1.0" while typing and as "1" after a commit.
 */
private fun formatNumericValue(value: Double, refreshing: Boolean = false): String =
    // 显式提交或外部状态刷新时按三位小数规范化显示，否则保留完整精度。
    if (refreshing || !value.isFinite()) formatNumericValueUnrounded(value) else value.toString()

/**
 * Properties panel with three tabs: layer properties, colour and adjustments. Dialogs for image
 * size, layer scale, adjustments and filters are composed after the column and are opened by local
 * flags or target layer ids.
 */
@Composable
internal fun EditorPropertiesPanel(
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
    // Everything in the properties tab reads the active layer once per composition.
    val layer = snapshot.activeLayer
    val layerLocked = layer?.let { editorLayerLocked(snapshot, it) } ?: false
    val lockedParent = layer?.let { editorLockedAncestor(snapshot, it) }
    // Tab ids are plain strings; anything other than "color" or "adjust" shows the properties tab.
    var tab by remember { mutableStateOf("properties") }
    var showResize by remember { mutableStateOf(false) }
    var showLayerScale by remember { mutableStateOf(false) }
    // A non-null id opens the matching dialog for that layer; the dialog's close callback sets it
    // back to null.
    var adjustingLayerId by remember { mutableStateOf<String?>(null) }
    var filteringLayerId by remember { mutableStateOf<String?>(null) }
    Column(modifier.background(MaterialTheme.colorScheme.surface)) {
        Row(
            Modifier.fillMaxWidth().height(34.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The selected tab is shown only by its text colour.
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
                    // Adjust and filter both need an unlocked pixel layer and their own backend
                    // command.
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
                    // The hint explains the first reason that applies, in priority order: locked
                    // parent, locked layer, a usable pixel layer, a layer that must be rasterized
                    // first, then no suitable layer.
                    Text(
                        when {
                            lockedParent != null -> "请先解锁父组“${lockedParent.name}”。"
                            layerLocked -> "请先解锁当前图层。"
                            layer?.type == "pixel" -> "支持临时预览，确定后可撤销。"
                            layer?.type in setOf("text", "vector", "smartObject") -> "右键图层并选择“栅格化图层”后可调整。"
                            else -> "选择像素图层后可使用色彩调整和滤镜。"
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                else -> {
                    // Properties of the active layer; with none, only a short hint and the canvas
                    // row are shown.
                    if (layer != null) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            Icon(layerIcon(layer.type), null, Modifier.size(15.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                            Spacer(Modifier.width(6.dp))
                            Text(layerTypeName(layer.type), style = MaterialTheme.typography.labelMedium)
                            Spacer(Modifier.weight(1f))
                            if (layerLocked) Icon(Icons.Outlined.Lock, "图层或父组已锁定", Modifier.size(13.dp))
                        }
                        if (layerLocked) Text(
                            if (lockedParent != null) "父组“${lockedParent.name}”已锁定" else "图层已锁定",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            // X and Y each send move_layer with the other coordinate unchanged;
                            // groups cannot be moved here.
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
                        // Layer size as text followed by scale and flip buttons.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("W ${layer.width}   H ${layer.height} px", modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            // Scaling is offered for pixel layers and transformable smart objects
                            // but disabled for masked layers, and the label points to image resize
                            // instead.
                            if (layer.type == "pixel" || layer.smartObject?.transformable == true) EditorIconButton(
                                Icons.Outlined.AspectRatio,
                                if (layer.mask) "带蒙版图层请使用图像尺寸调整" else "缩放图层",
                                { showLayerScale = true },
                                !busy && !layerLocked && !layer.mask && snapshot.supports("scale_layer"),
                                modifier = Modifier.size(28.dp),
                            )
                            // Flips are offered only on pixel layers.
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
                        // The text button opens the caller's text editor and needs set_text
                        // support.
                        if (layer.text != null) TextButton(
                            onClick = onEditText,
                            modifier = Modifier.height(28.dp),
                            enabled = !busy && !layerLocked && snapshot.supports("set_text"),
                            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                        ) { Text("文字") }
                        // Smart objects show their source size when transformable and a replace
                        // button when the caller supports replacing.
                        if (layer.type == "smartObject" && onReplaceSmartObject != null) {
                            layer.smartObject?.takeIf { it.transformable }?.let { smart ->
                                Text(
                                    "源图 ${smart.sourceWidth} × ${smart.sourceHeight} px · 缩放保留原始像素",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            // Replace is enabled only when the smart object says it is
                            // replaceable.
                            TextButton(
                                onClick = { onReplaceSmartObject(layer.id) },
                                modifier = Modifier.height(28.dp),
                                enabled = !busy && !layerLocked && layer.smartObject?.replaceable == true && snapshot.supports("replace_smart_object"),
                                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                            ) { Text("替换") }
                            // When it is not replaceable, its lockReason is shown, or a default
                            // text when there is none.
                            if (layer.smartObject?.replaceable != true) {
                                Text(
                                    layer.smartObject?.lockReason ?: "当前智能对象不支持替换内容。",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        // Mask row: the paint-mask toggle and an enable or disable button.
                        if (layer.mask) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Turning mask painting on also switches to the Brush tool; every
                                // click bumps focusCanvasRequest to ask for canvas focus.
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
                            // The note appears while painting the mask or while the mask is
                            // disabled, and its text depends on the enabled state.
                            if (tools.paintMask || !layer.maskEnabled) Text(
                                if (layer.maskEnabled) "正在绘制蒙版：黑色隐藏，白色显示。" else "蒙版已停用，启用后可见遮罩效果。",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    } else Text("选择图层以编辑位置与内容", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    HorizontalDivider()
                    // Canvas size with resize and rotate buttons; left rotation sends -90 and
                    // right rotation sends 90.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("画布 ${snapshot.width} × ${snapshot.height}", modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                        EditorIconButton(Icons.Outlined.PhotoSizeSelectLarge, "图像尺寸", { showResize = true }, !busy && snapshot.supports("resize"), modifier = Modifier.size(28.dp))
                        EditorIconButton(Icons.Outlined.RotateLeft, "画布左转 90°", { execute(EditorCommands.rotate(-90)) }, !busy && snapshot.supports("rotate"), modifier = Modifier.size(28.dp))
                        EditorIconButton(Icons.Outlined.RotateRight, "画布右转 90°", { execute(EditorCommands.rotate(90)) }, !busy && snapshot.supports("rotate"), modifier = Modifier.size(28.dp))
                    }
                }
            }
        }
    }
    // The size dialog closes before the command is sent.
    if (showResize) {
        EditorSizeDialog("调整图像尺寸", snapshot.width, snapshot.height, { showResize = false }) { width, height ->
            showResize = false
            execute(editorCommand("resize", "width" to width, "height" to height))
        }
    }
    // The layer scale dialog also needs an active layer, so it is dropped if the layer disappears.
    if (showLayerScale && layer != null) {
        EditorSizeDialog("缩放图层", layer.width, layer.height, { showLayerScale = false }) { width, height ->
            showLayerScale = false
            execute(editorCommand("scale_layer", "layerId" to layer.id, "width" to width, "height" to height))
        }
    }
    // The adjustment dialog receives the whole snapshot as well as the target id; the filter
    // dialog receives only the target.
    adjustingLayerId?.let { target ->
        EditorAdjustmentDialog(snapshot, target, busy, applyEffect, { adjustingLayerId = null }, onPreview, onClearPreview)
    }
    filteringLayerId?.let { target ->
        EditorFilterDialog(target, busy, applyEffect, { filteringLayerId = null }, onPreview, onClearPreview)
    }
}

// Ancestor lookup, lock checks and the grouping of layers into indented display rows.
private fun editorAncestors(snapshot: EditorSnapshot, layer: EditorLayer): List<EditorLayer> {
    // Parents are looked up through an id map, so each step is a constant-time lookup.
    val byId = snapshot.layers.associateBy { it.id }
    // The layer's own id starts in the set, so a parent chain that loops back to the layer also
    // stops.
    val seen = mutableSetOf(layer.id)
    val result = mutableListOf<EditorLayer>()
    var current = layer.parentId?.let(byId::get)
    // Walk up the parent chain; the seen set stops on cycles.
    while (current != null && seen.add(current.id)) {
        result.add(current)
        current = current.parentId?.let(byId::get)
    }
    // Nearest parent first: for C inside B inside A the result is [B, A].
    return result
}

/**
 * lastOrNull picks the outermost locked group; with B and A both locked, A is returned.
 */
private fun editorLockedAncestor(snapshot: EditorSnapshot, layer: EditorLayer): EditorLayer? =
    editorAncestors(snapshot, layer).lastOrNull(EditorLayer::locked)

/**
 * A layer counts as locked if its own flag is set or if any group above it is locked.
 */
internal fun editorLayerLocked(snapshot: EditorSnapshot, layer: EditorLayer): Boolean =
    layer.locked || editorLockedAncestor(snapshot, layer) != null

/**
 * Turns the flat layer list into display rows of (layer, depth), starting at the root with depth
 * 0.
 */
private fun editorLayerRows(
    layers: List<EditorLayer>,
    collapsed: Set<String>
): List<Pair<EditorLayer, Int>> {
    // groupBy keeps snapshot order inside each sibling list, which appendEditorLayerRows then
    // reverses.
    val children = layers.groupBy(EditorLayer::parentId)
    val rows = mutableListOf<Pair<EditorLayer, Int>>()
    // The visited set means no layer can be added twice, even with a cyclic parent link.
    val visited = linkedSetOf<String>()
    appendEditorLayerRows(children, visited, rows, collapsed, null, 0)
    return rows
}

/**
 * Colour tab: foreground and background swatches, a HEX field, swap and reset buttons, and an R,
 * G, B and A slider and number field each. Every edit writes a canonical value back to
 * tools.colorHex.
 */
@Composable
private fun EditorColorPanel(
    tools: EditorToolState,
    busy: Boolean,
    shortcuts: EditorShortcuts,
) {
    // The text the user is typing, and the last colour value pushed into that text from the tools.
    var hex by remember { mutableStateOf(tools.colorHex) }
    var publishedHex by remember { mutableStateOf(tools.colorHex) }
    // The tool colour replaces the draft only when it differs from the last value this panel
    // published, so a change made elsewhere shows up while a draft being typed here is kept.
    LaunchedEffect(tools.colorHex) {
        if (tools.colorHex != publishedHex) {
            publishedHex = tools.colorHex
            hex = tools.colorHex
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The background swatch sits bottom-right; the foreground is drawn after it, top-left, so
        // it overlaps on top.
        Box(modifier = Modifier.size(34.dp)) {
            Surface(
                modifier = Modifier
                    .size(24.dp)
                    .align(Alignment.BottomEnd),
                shape = MaterialTheme.shapes.extraSmall,
                color = tools.backgroundColor,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            ) {}
            Surface(
                modifier = Modifier
                    .size(24.dp)
                    .align(Alignment.TopStart),
                shape = MaterialTheme.shapes.extraSmall,
                color = tools.color,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            ) {}
        }
        // The draft always follows the keyboard; the tool colour changes only when the text
        // parses, and otherwise the field shows an error.
        EditorCompactField(
            value = hex,
            onValueChange = { value ->
                hex = value
                parseEditorColor(value)?.let { parsed ->
                    tools.colorHex = canonicalEditorColor(parsed)
                    // Recording the published value keeps the effect above from overwriting the
                    // typed text with its canonical form.
                    publishedHex = tools.colorHex
                }
            },
            modifier = Modifier.weight(1f),
            enabled = !busy,
            label = "HEX",
            isError = parseEditorColor(hex) == null,
        )
        EditorIconButton(
            icon = Icons.Outlined.SwapHoriz,
            label = shortcuts.title("\u4ea4\u6362\u524d\u666f / \u80cc\u666f\u8272", EditorShortcutAction.SwapColors),
            onClick = { tools.swapColors() },
            enabled = !busy,
            modifier = Modifier.size(28.dp),
        )
        EditorIconButton(
            icon = Icons.Outlined.RestartAlt,
            label = shortcuts.title("\u9ed8\u8ba4\u9ed1\u767d\u8272", EditorShortcutAction.ResetColors),
            onClick = { tools.resetColors() },
            enabled = !busy,
            modifier = Modifier.size(28.dp),
        )
    }
    // The colour is read once; the channel callbacks rebuild it from this value and replace only
    // their own channel.
    val color = tools.color
    Text(
        text = "HEX：#RRGGBB / #RRGGBBAA",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
    // The list index picks which entry of the rgb array a row writes: 0 red, 1 green, 2 blue.
    listOf(
        "R" to color.red,
        "G" to color.green,
        "B" to color.blue,
    ).forEachIndexed { index, (label, value) ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                modifier = Modifier.width(12.dp),
                style = MaterialTheme.typography.labelSmall,
            )
            // The slider works in 0..1, the same scale as the colour channel; alpha is kept.
            EditorCompactSlider(
                value = value,
                onValueChange = { next ->
                    val rgb = floatArrayOf(color.red, color.green, color.blue)
                    rgb[index] = next
                    tools.colorHex = canonicalEditorColor(Color(rgb[0], rgb[1], rgb[2], color.alpha))
                },
                modifier = Modifier.weight(1f),
                enabled = !busy,
            )
            // The number field shows 0..255: entering 128 stores 128/255, about 0.502.
            EditorNumericField(
                label = "",
                value = value * 255,
                onValueChange = { next ->
                    val rgb = floatArrayOf(color.red, color.green, color.blue)
                    rgb[index] = next / 255f
                    tools.colorHex = canonicalEditorColor(Color(rgb[0], rgb[1], rgb[2], color.alpha))
                },
                modifier = Modifier.width(43.dp),
                enabled = !busy,
                range = 0f..255f,
                onCommit = tools::requestCanvasFocus,
            )
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "A",
            modifier = Modifier.width(12.dp),
            style = MaterialTheme.typography.labelSmall,
        )
        // Alpha slider in 0..1; the colour channels stay as they are.
        EditorCompactSlider(
            value = color.alpha,
            onValueChange = {
                tools.colorHex = canonicalEditorColor(Color(color.red, color.green, color.blue, it))
            },
            modifier = Modifier.weight(1f),
            enabled = !busy,
        )
        // Alpha as a percentage: 50 becomes 0.5.
        EditorNumericField(
            label = "",
            value = color.alpha * 100,
            onValueChange = {
                tools.colorHex = canonicalEditorColor(Color(color.red, color.green, color.blue, it / 100f))
            },
            modifier = Modifier.width(55.dp),
            enabled = !busy,
            range = 0f..100f,
            suffix = "%",
            onCommit = tools::requestCanvasFocus,
        )
    }
}

/**
 * Every type not listed, pixel included, is shown as a pixel layer.
 */
fun layerTypeName(type: String): String = when (type) {
    "text" -> "文字"; "vector" -> "形状"; "group" -> "图层组"; "adjustment" -> "调整图层"; "smartObject" -> "智能对象"; else -> "像素图层"
}

/**
 * Unknown types get the image icon, the same as pixel layers.
 */
private fun layerIcon(type: String): ImageVector = when (type) {
    "text" -> Icons.Outlined.Title
    "vector" -> Icons.Outlined.CropSquare
    "group" -> Icons.Outlined.Folder
    "adjustment" -> Icons.Outlined.Tune
    "smartObject" -> Icons.Outlined.Layers
    else -> Icons.Outlined.Image
}

/**
 * Focus goes to the list first so arrow keys work right after a click; a select command is sent
 * only for a layer that is not already selected.
 */
internal fun selectLayer(listFocus: FocusRequester, selected: Boolean, snapshot: EditorSnapshot, execute: (EditorCommand) -> Unit, layer: EditorLayer) {
    listFocus.requestFocus()
    if (!selected && snapshot.supports("select_layer")) execute(EditorCommands.selectLayer(layer.id))
}

/**
 * Rechecks everything against the current snapshot before renaming: not busy, the dialog still
 * targets this layer, the layer still exists and is unlocked, the backend supports renaming, and
 * the draft is not blank.
 */
internal fun confirmRename(snapshot: EditorSnapshot, busy: Boolean, layer: EditorLayer, execute: (EditorCommand) -> Unit, renaming: MutableState<EditorLayer?>, name: MutableState<String>, restoreListFocus: MutableState<Boolean>, notifyRenameDialog: State<(Boolean) -> Unit>) {
    val current = snapshot.layers.firstOrNull { it.id == layer.id }
    if (
        !busy &&
        renaming.value?.id == layer.id &&
        current != null &&
        !editorLayerLocked(snapshot, current) &&
        snapshot.supports("rename_layer") &&
        name.value.isNotBlank()
    ) {
        // The name is trimmed before the dialog closes and is compared with the stored name.
        val nextName = name.value.trim()
        dismissRename(renaming, restoreListFocus, notifyRenameDialog)
        // A trimmed name equal to the current one sends nothing: "  Sky " for a layer called "Sky"
        // only closes the dialog.
        if (nextName != current.name) {
            execute(EditorCommands.renameLayer(layer.id, nextName))
        }
    }
}

/**
 * Same three steps as the local dismissRename in EditorLayerPanel, working on shared state
 * objects.
 */
internal fun dismissRename(renaming: MutableState<EditorLayer?>, restoreListFocus: MutableState<Boolean>, notifyRenameDialog: State<(Boolean) -> Unit>) {
    renaming.value = null
    restoreListFocus.value = true
    notifyRenameDialog.value(false)
}

// Locked layers only block operations that change them.
private fun allowed(busy: Boolean, snapshot: EditorSnapshot, locked: Boolean, operation: String, mutates: Boolean = true): Boolean =
    !busy && snapshot.supports(operation) && (!mutates || !locked)

// Walks up the parent chain of candidate; seen guards against cyclic parent links.
private fun isDescendant(layer: EditorLayer, snapshot: EditorSnapshot, candidate: EditorLayer): Boolean {
    // Walks upward from candidate; reaching layer's id means candidate lies somewhere inside
    // layer.
    var parent = candidate.parentId
    val seen = linkedSetOf<String>()
    while (parent != null && seen.add(parent)) {
        if (parent == layer.id) return true
        // Each step is a linear search through the layer list.
        parent = snapshot.layers.firstOrNull { it.id == parent }?.parentId
    }
    return false
}

// Adds children top-most first and skips the contents of collapsed layers.
private fun appendEditorLayerRows(children: Map<String?, List<EditorLayer>>, visited: MutableSet<String>, rows: MutableList<Pair<EditorLayer, Int>>, collapsed: Set<String>, parentId: String?, depth: Int) {
    (children[parentId] ?: emptyList()).asReversed().forEach { layer ->
        if (visited.add(layer.id)) {
            // A layer is listed even when it is collapsed; only its children are skipped.
            rows += layer to depth
            // Example: root [Bg, G] with T inside G gives G at 0, T at 1, then Bg at 0; with G
            // collapsed, only G and Bg.
            if (layer.id !in collapsed) appendEditorLayerRows(children, visited, rows, collapsed, layer.id, depth + 1)
        }
    }
}

/**
 * Rebuilds the colour from three channels, keeps the alpha of rgb, and stores the canonical form.
 */
private fun updateColor(tools: EditorToolState, rgb: Color, red: Float, green: Float, blue: Float) {
    tools.colorHex = canonicalEditorColor(Color(red = red, green = green, blue = blue, alpha = rgb.alpha))
}

// Confirm button of the rename dialog; only enabled while the layer still exists and is not locked.
@Composable
private fun EditorRenameLayerConfirmButton(
    snapshot: EditorSnapshot,
    layer: EditorLayer,
    busy: Boolean,
    draftName: String,
    onConfirm: () -> Unit,
) {
    // The lock is checked on the snapshot's current copy of the layer; if the layer is gone the
    // comparison with true disables the button.
    TextButton(
        onClick = onConfirm,
        enabled = !busy && draftName.isNotBlank() && snapshot.supports("rename_layer") &&
            snapshot.layers.firstOrNull { it.id == layer.id }?.let { !editorLayerLocked(snapshot, it) } == true,
    ) {
        Text("重命名")
    }
}

@Composable
private fun EditorRenameLayerCancelButton(
    onCancel: () -> Unit,
) {
    // Plain cancel button that only calls onCancel.
    TextButton(
        onClick = onCancel,
    ) {
        Text("取消")
    }
}

@Composable
private fun EditorRenameLayerControls(
    layer: EditorLayer,
    nameState: MutableState<String>,
    renameFocus: FocusRequester,
    renameFieldFocused: MutableState<Boolean>,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // The draft lives in the caller's state object, so the confirm button sees the same text.
    var draftName by nameState
    // Enter confirms and Escape cancels; a blank name shows an error message under the field.
    EditorCompactField(
        value = draftName,
        onValueChange = { draftName = it },
        modifier = Modifier.fillMaxWidth().focusRequester(renameFocus)
            .onFocusChanged { renameFieldFocused.value = it.isFocused },
        isError = draftName.isBlank(),
        onEnter = onConfirm,
        onEscape = onCancel,
        error = if (draftName.isBlank()) "图层名称不能为空" else null,
    )
    // Focus moves into the field once for each layer being renamed.
    LaunchedEffect(layer.id) { renameFocus.requestFocus() }
}

// Checkerboard backdrop drawn behind layer thumbnails.
private fun DrawScope.drawThumbnailChecker() {
    // Cells are 4 dp converted to pixels, so the pattern keeps its size on screens of any density.
    val cell = 4.dp.toPx()
    val rows = (size.height / cell).toInt()
    val columns = (size.width / cell).toInt()
    // The ranges include rows and columns, so a partial last cell is covered: a 30 px height with
    // 8 px cells gives rows 0..3, reaching 32 px.
    for (row in 0..rows) for (column in 0..columns) {
        drawRect(
            color = if ((row + column) % 2 == 0) Color(0xFF4C4C4C) else Color(0xFF595959),
            topLeft = Offset(column * cell, row * cell),
            size = Size(cell, cell),
        )
    }
}

// Label texts for the layer menu items, and the small callbacks that the
// property and colour controls use to update state.
@Composable
private fun LayerMenuLockedLabel(ancestor: EditorLayer?) {
    // Names the locked parent when there is one, otherwise says the layer itself is locked.
    Text(if (ancestor != null) "父组“${ancestor.name}”已锁定" else "图层已锁定")
}

@Composable
private fun RenameShortcutLabel(shortcuts: EditorShortcuts) {
    // Shows the rename shortcut label in the muted label style.
    Text(
        shortcuts.label(EditorShortcutAction.RenameLayer),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall
    )
}

@Composable
private fun DuplicateShortcutLabel(shortcuts: EditorShortcuts) {
    // Shows the duplicate shortcut label in the muted label style.
    Text(
        shortcuts.label(EditorShortcutAction.DuplicateLayer),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall
    )
}

@Composable
private fun MoveTargetLabel(group: EditorLayer, targetLocked: Boolean) {
    // Adds a locked suffix after the group name when the target group is locked.
    Text("移入 ${group.name}${if (targetLocked) "（已锁定）" else ""}")
}

@Composable
private fun MaskFromSelectionLabel(snapshot: EditorSnapshot) {
    // The label depends only on whether a selection exists.
    Text(if (snapshot.selection != null) "从选区添加图层蒙版" else "添加图层蒙版")
}

@Composable
private fun MaskToggleLabel(layer: EditorLayer) {
    // Chooses between the enable and disable text from the mask's current state.
    Text(if (layer.maskEnabled) "停用图层蒙版" else "启用图层蒙版")
}

@Composable
private fun ClippingLabel(layer: EditorLayer) {
    // Chooses between release and create from the layer's current clipping flag.
    Text(if (layer.clipping) "释放剪贴蒙版" else "创建剪贴蒙版")
}

private fun ignoreCommand(command: EditorCommand) = Unit

/**
 * Stores the tab id in the given state object.
 */
private fun selectTab(id: String, tab: MutableState<String>) {
    tab.value = id
}

@Composable
private fun RowScope.TextButtonLabel(title: String) {
    Text(title, style = MaterialTheme.typography.labelMedium)
}

/**
 * A null layer clears the target, which leaves the adjustment dialog closed.
 */
private fun selectAdjustmentTarget(
    layer: EditorLayer?,
    adjustmentTarget: MutableState<String?>
) {
    adjustmentTarget.value = layer?.id
}

/**
 * A null layer clears the target, which leaves the filter dialog closed.
 */
private fun selectFilterTarget(
    layer: EditorLayer?,
    filterTarget: MutableState<String?>
) {
    filterTarget.value = layer?.id
}

/**
 * Moves horizontally only: the layer's current y is sent unchanged.
 */
private fun moveLayerX(
    execute: (EditorCommand) -> Unit,
    layer: EditorLayer,
    x: Float
) {
    execute(EditorCommands.moveLayer(layer.id, x, layer.y))
}

/**
 * Moves vertically only: the layer's current x is sent unchanged.
 */
private fun moveLayerY(
    execute: (EditorCommand) -> Unit,
    layer: EditorLayer,
    y: Float
) {
    execute(EditorCommands.moveLayer(layer.id, layer.x, y))
}

@Composable
private fun RowScope.MaskEditLabel(tools: EditorToolState) {
    // Icon followed by text that starts with a space, since the Row has no spacing of its own.
    Icon(Icons.Outlined.CropSquare, null, modifier = Modifier.size(16.dp))
    Text(if (tools.paintMask) " 退出蒙版编辑" else " 编辑蒙版")
}

/**
 * Closes the size dialog and then sends the resize command.
 */
private fun applyResize(
    execute: (EditorCommand) -> Unit,
    showResize: MutableState<Boolean>,
    width: Int,
    height: Int
) {
    showResize.value = false
    execute(EditorCommands.resize(width, height))
}

/**
 * Closes the layer scale dialog and then sends scale_layer with the new size.
 */
private fun applyLayerScale(
    execute: (EditorCommand) -> Unit,
    layer: EditorLayer,
    showLayerScale: MutableState<Boolean>,
    width: Int,
    height: Int
) {
    showLayerScale.value = false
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
    // The draft always takes the typed text, even when it does not parse.
    draft.value = text
    parseEditorColor(text)?.let {
        // The published value is set before the tool colour, so an effect comparing them finds
        // them equal and leaves the draft alone.
        published.value = canonicalEditorColor(it)
        tools.colorHex = published.value
    }
}

/**
 * index 0, 1 or 2 picks red, green or blue; the other channels and alpha come from rgb. Example:
 * index 1 with 0.2 sets only green.
 */
private fun setColorChannel(
    index: Int,
    rgb: Color,
    tools: EditorToolState,
    changed: Float
) {
    updateColor(
        tools,
        rgb,
        if (index == 0) changed else rgb.red,
        if (index == 1) changed else rgb.green,
        if (index == 2) changed else rgb.blue
    )
}

/**
 * Same as setColorChannel with the new value on a 0..255 scale: 51 becomes 0.2.
 */
private fun setColorChannelFraction(
    index: Int,
    rgb: Color,
    tools: EditorToolState,
    changed: Float
) {
    updateColor(
        tools,
        rgb,
        if (index == 0) changed / 255f else rgb.red,
        if (index == 1) changed / 255f else rgb.green,
        if (index == 2) changed / 255f else rgb.blue
    )
}

/**
 * Replaces only the alpha of rgb, taking the value as 0..1.
 */
private fun setAlpha(tools: EditorToolState, rgb: Color, it: Float) {
    tools.colorHex = canonicalEditorColor(rgb.copy(alpha = it))
}

/**
 * Takes alpha as a percentage: 25 becomes 0.25.
 */
private fun setAlphaPercent(tools: EditorToolState, rgb: Color, it: Float) {
    tools.colorHex = canonicalEditorColor(rgb.copy(alpha = it / 100f))
}
