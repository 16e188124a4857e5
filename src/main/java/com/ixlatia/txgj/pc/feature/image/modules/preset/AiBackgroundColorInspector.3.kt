/*
 * Builds the background-color controls for the AI background preset: a grid of quick swatches, a
 * row of extra colour choices and a bordered fill preview. Selections write into the shared
 * PresetImageFeatureSession through selectBackgroundMode or setBackgroundColor. Picking a custom
 * colour only sets the shared colorTarget state to Solid, leaving the colour unchanged.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchColorSwatchGrid
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOption
import com.ixlatia.txgj.pc.ui.theme.TxgjPcTokens

/**
 * The first entry is the transparent option, which switches the mode instead of setting a colour.
 * Every other entry uses its hex string as its id, and that id is the value passed back on
 * selection.
 */
private val BackgroundQuickColors = listOf(
    ImageWorkbenchOption("transparent", Icons.Outlined.TransparentSurface, ColorRole.Neutral),
    ImageWorkbenchOption("#FFFFFF", color = Color(0xFFFFFFFF)),
    ImageWorkbenchOption("#EFEAE3", color = Color(0xFFEFEAE3)),
    ImageWorkbenchOption("#E8EEE8", color = Color(0xFFE8EEE8)),
    ImageWorkbenchOption("#EEF4FB", color = Color(0xFFEEF4FB)),
    ImageWorkbenchOption("#DCE6F2", color = Color(0xFFDCE6F2)),
    ImageWorkbenchOption("#E8E5EF", color = Color(0xFFE8E5EF)),
)

@Composable
fun AiBackgroundFillPreview(
    start: String,
    end: String? = null,
    direction: String = "vertical",
    modifier: Modifier,
    shape: Shape = MaterialTheme.shapes.extraSmall,
) {
    // The start, end and direction values go unchanged to the preview content, framed by a 1dp
    // outlineVariant border at 60% alpha.
    Surface(
        modifier = modifier,
        shape = shape,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.60f)),
    ) {
        AiBackgroundFillPreviewContent(start = start, end = end, direction = direction)
    }
}

// Falls back to white when the hex cannot be normalized or parsed.
private fun backgroundComposeColor(hex: String): Color {
    // For example, "#EFEAE3" drops its leading character to "EFEAE3", which parses as 0xEFEAE3.
    // The fallback 0x00FFFFFF gives white.
    val value = hex.normalizeCloudBackgroundHex()?.drop(1)?.toLongOrNull(16) ?: 0x00FFFFFFL
    // OR-ing with 0xFF000000 forces full opacity, so 0xEFEAE3 becomes 0xFFEFEAE3.
    return Color((0xFF000000L or value))
}

@Composable
private fun AiBackgroundQuickColors(
    tokens: TxgjPcTokens,
    state: PresetImageFeatureSession,
    selectedColorId: String,
    enabled: Boolean,
) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The grid switches to two columns below eight control widths. With a 40dp
        // controlContainerWidth, the threshold is 320dp, so a 300dp panel shows 2 columns.
        val compact = maxWidth < tokens.layout.controlContainerWidth * 8
        val columns = if (compact) 2 else 4
        ImageWorkbenchColorSwatchGrid(
            options = BackgroundQuickColors,
            selectedValue = selectedColorId,
            columns = columns,
            enabled = enabled,
            wrapEdgeSelectionRing = true,
            onSelected = { value ->
                if (value == "transparent") {
                    selectBackgroundMode(state, "transparent")
                } else {
                    // Any non-transparent id is a hex colour from the quick list and is applied as
                    // the solid colour.
                    setBackgroundColor(state, AiBackgroundColorTarget.Solid, value)
                }
            },
            modifier = Modifier.selectableGroup(),
        )
    }
}

@Composable
private fun AiBackgroundColorColumn(
    tokens: TxgjPcTokens,
    state: PresetImageFeatureSession,
    solidHex: String,
    mode: String,
    enabled: Boolean,
    colorTarget: MutableState<AiBackgroundColorTarget?>,
    selectedColorId: String,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(tokens.layout.editorOptionGridGap),
        horizontalAlignment = Alignment.Start,
    ) {
        AiBackgroundQuickColors(
            tokens = tokens,
            state = state,
            selectedColorId = selectedColorId,
            enabled = enabled,
        )
        // A custom hex is passed only while backgroundColor is "custom", and is null otherwise.
        // The gradient flag follows the current mode.
        BackgroundAdditionalColors(
            customHex = solidHex.takeIf { state.selectedValues["backgroundColor"] == "custom" },
            gradientSelected = mode == "gradient",
            enabled = enabled,
            onCustomColor = { colorTarget.value = AiBackgroundColorTarget.Solid },
            onGradient = { selectBackgroundMode(state, "gradient") },
        )
    }
}
