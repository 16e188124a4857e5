package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp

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

internal fun SemanticsPropertyReceiver.selectionModeChoiceSemantics(
    tools: EditorToolState,
    mode: EditorSelectionMode
) {
    // Exactly the choice whose mode equals the current selectionMode reports selected. With the
    // RadioButton role, accessibility services announce the choices as mutually exclusive.
    selected = tools.selectionMode == mode
    role = Role.RadioButton
}

private fun onSizeChange(tools: EditorToolState, size: Float) {
    tools.setSize(size)
}

private fun onSizeValidityChange(tools: EditorToolState, parameterTool: EditorTool, valid: Boolean) {
    // Validity is recorded against the tool that was passed in, under the parameter name "size".
    tools.setToolParameterValidity("size", valid, parameterTool)
}

// The slider works in percent, the tool state keeps opacity as a fraction.
private fun onOpacityChange(tools: EditorToolState, percent: Float) {
    // Dividing by 100 maps 75 to 0.75. This function does not clamp, so whatever range the slider
    // sends is scaled as it is.
    tools.setOpacity(percent / 100)
}

private fun onOpacityValidityChange(tools: EditorToolState, parameterTool: EditorTool, valid: Boolean) {
    tools.setToolParameterValidity("opacity", valid, parameterTool)
}

private fun onSoftnessChange(tools: EditorToolState, softness: Float) {
    tools.setSoftness(softness)
}

private fun onSoftnessValidityChange(tools: EditorToolState, parameterTool: EditorTool, valid: Boolean) {
    tools.setToolParameterValidity("softness", valid, parameterTool)
}

@Composable
private fun CloneSourceLabel(tools: EditorToolState) {
    Text(
        text = tools.cloneSource?.let { "源点 ${it.x.toInt()}, ${it.y.toInt()}" } ?: "未设置源点",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}

private fun onToleranceChange(tools: EditorToolState, tolerance: Float) {
    tools.setTolerance(tolerance)
}

private fun onToleranceValidityChange(tools: EditorToolState, parameterTool: EditorTool, valid: Boolean) {
    tools.setToolParameterValidity("tolerance", valid, parameterTool)
}

private fun onContiguousChange(tools: EditorToolState, contiguous: Boolean) {
    tools.setContiguous(contiguous)
}

private fun onSampleMergedChange(tools: EditorToolState, sampleMerged: Boolean) {
    tools.setSampleMerged(sampleMerged)
}

@Composable
private fun PaintMaskCheckbox(tools: EditorToolState, busy: Boolean, selectedLayerLocked: Boolean) {
    EditorOptionCheckbox(
        label = "绘制蒙版",
        checked = tools.paintMask,
        onCheckedChange = remember(tools) { { paintMask -> tools.paintMask = paintMask } },
        enabled = !busy && !selectedLayerLocked
    )
}

@Composable
private fun AutoSelectLayerCheckbox(tools: EditorToolState, busy: Boolean) {
    EditorOptionCheckbox(
        label = "自动选择图层",
        checked = tools.autoSelectLayer,
        onCheckedChange = remember(tools) { { autoSelectLayer -> tools.autoSelectLayer = autoSelectLayer } },
        enabled = !busy
    )
}

@Composable
private fun ShowTransformControlsCheckbox(tools: EditorToolState, busy: Boolean) {
    EditorOptionCheckbox(
        label = "显示变换控件",
        checked = tools.showTransformControls,
        onCheckedChange = remember(tools) { { showTransformControls -> tools.showTransformControls = showTransformControls } },
        enabled = !busy
    )
}
