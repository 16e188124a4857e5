package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Gradient
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchToolbarSection
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchTooltip
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

@Composable
private fun BackgroundAdditionalColors(
    customHex: String?,
    gradientSelected: Boolean,
    enabled: Boolean,
    onCustomColor: () -> Unit,
    onGradient: () -> Unit
) {
    val tokens = txgjPcTokens()
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(tokens.layout.editorOptionGridGap),
        verticalAlignment = Alignment.Top
    ) {
        // The custom button counts as selected whenever a custom hex exists. No separate flag
        // tracks this, so clearing the hex is what deselects it.
        BackgroundAdditionalColorButton(
            label = "自定义颜色",
            icon = Icons.Outlined.Palette,
            selected = customHex != null,
            enabled = enabled,
            onClick = onCustomColor,
            modifier = Modifier.weight(1f),
            previewHex = customHex
        )
        BackgroundAdditionalColorButton(
            label = "渐变",
            icon = Icons.Outlined.Gradient,
            selected = gradientSelected,
            enabled = enabled,
            onClick = onGradient,
            modifier = Modifier.weight(1f),
            previewHex = null
        )
    }
}

@Composable
private fun BackgroundAdditionalColorButton(label: String, icon: ImageVector, selected: Boolean, enabled: Boolean, onClick: () -> Unit, modifier: Modifier, previewHex: String? = null) {
    val tokens = txgjPcTokens()
    // The tooltip and button share one description, so a custom color shows its hex too, e.g.
    // "自定义颜色 · #FF8800".
    val description = if (previewHex == null) label else "$label · $previewHex"
    ImageWorkbenchTooltip(description, modifier) {
        backgroundAdditionalColorButtonLambda1(
            tokens = tokens,
            selected = selected,
            description = description,
            enabled = enabled,
            onClick = onClick,
            previewHex = previewHex,
            icon = icon,
            label = label
        )
    }
}

@Composable
private fun BackgroundGradientControls(state: PresetImageFeatureSession, enabled: Boolean, onEditColor: (AiBackgroundColorTarget) -> Unit) {
    val tokens = txgjPcTokens()
    // Both gradient ends are read once here and handed to the color section.
    val start = state.backgroundColor(AiBackgroundColorTarget.GradientStart)
    val end = state.backgroundColor(AiBackgroundColorTarget.GradientEnd)
    // With no stored direction, the controls show "vertical". Both sections below get this same
    // value, so they stay consistent in one composition.
    val direction = state.selectedValues["gradientDirection"] ?: "vertical"
    ImageWorkbenchToolbarSection("颜色", actions = {
        backgroundGradientControlsLambda0(
            state = state,
            tokens = tokens,
            enabled = enabled,
            scope = this
        )
    }) {
        backgroundGradientControlsLambda1(
            tokens = tokens,
            start = start,
            end = end,
            enabled = enabled,
            state = state,
            direction = direction,
            onEditColor = onEditColor
        )
    }
    ImageWorkbenchToolbarSection("方向") {
        backgroundGradientControlsLambda2(
            direction = direction,
            state = state,
            enabled = enabled
        )
    }
}

@Composable
private fun BackgroundColorField(label: String, hex: String, enabled: Boolean, onClick: () -> Unit) {
    val tokens = txgjPcTokens()
    // The tooltip names the field being edited, e.g. "编辑" followed by the label.
    ImageWorkbenchTooltip("编辑$label") {
        backgroundColorFieldLambda0(
            tokens = tokens,
            label = label,
            hex = hex,
            enabled = enabled,
            onClick = onClick
        )
    }
}

@Composable
private fun BackgroundGradientPresets(start: String, end: String, enabled: Boolean, onSelect: (String, String) -> Unit) {
    val tokens = txgjPcTokens()
    val gap = tokens.layout.featureCardDescriptionGap
    val swatchSize = tokens.layout.controlContainerHeight
    // BoxWithConstraints gives the swatch lambda its scope, so it can fit swatches of swatchSize
    // plus gap into the available width.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        backgroundGradientPresetsLambda0(
            swatchSize = swatchSize,
            gap = gap,
            start = start,
            end = end,
            enabled = enabled,
            onSelect = onSelect,
            tokens = tokens,
            scope = this
        )
    }
}
