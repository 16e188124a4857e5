package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchPhase
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchColorOptions
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOption
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchToolbarSection
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

/**
 * Option values double as selection ids; solid chips use their hex and "transparent" matches the
 * id chosen for transparent mode.
 */
private val BackgroundQuickColors = listOf(
    ImageWorkbenchOption("#FF0000", "红色", swatchHex = "#FF0000"),
    ImageWorkbenchOption("#FFFFFF", "白色", swatchHex = "#FFFFFF"),
    ImageWorkbenchOption("#438EDB", "蓝色", swatchHex = "#438EDB"),
    ImageWorkbenchOption("transparent", "透明"),
)

/**
 * Three directions get short labels. Every direction keeps its own label as the description.
 */
private val BackgroundDirections: List<ImageWorkbenchOption> = CloudBackgroundGradientDirection.entries.map { direction ->
    ImageWorkbenchOption(
        id = direction.value,
        title = when (direction) {
            CloudBackgroundGradientDirection.DiagonalDown -> "右下"
            CloudBackgroundGradientDirection.DiagonalUp -> "右上"
            CloudBackgroundGradientDirection.Radial -> "径向"
            else -> direction.label
        },
        description = direction.label,
    )
}

/**
 * Each entry is a label, a start colour and an end colour. Each pair also appears reversed.
 */
private val BackgroundGradientColors = listOf(
    Triple("蓝白", "#2196F3", "#FFFFFF"),
    Triple("白蓝", "#FFFFFF", "#2196F3"),
    Triple("红白", "#FF0000", "#FFFFFF"),
    Triple("白红", "#FFFFFF", "#FF0000"),
    Triple("灰白", "#9B9B9B", "#FFFFFF"),
    Triple("白灰", "#FFFFFF", "#9B9B9B"),
    Triple("绿白", "#00FF00", "#FFFFFF"),
    Triple("白绿", "#FFFFFF", "#00FF00"),
)

@Composable
internal fun AiBackgroundColorInspector(
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    val enabled = context.phase == ImageWorkbenchPhase.Editing && !context.isExecuting && context.hasSelectedImage
    val mode = state.backgroundMode()
    // Keyed on state, so switching to another session drops any pending colour target.
    var colorTarget by remember(state) { mutableStateOf<AiBackgroundColorTarget?>(null) }

    // Close the colour dialog as soon as editing is no longer possible.
    LaunchedEffect(enabled) {
        if (!enabled) {
            colorTarget = null
        }
    }

    val solidHex = state.backgroundColor(AiBackgroundColorTarget.Solid)
    // Quick colour chip that matches the current background mode.
    val quickColorId = when (mode) {
        "solid" -> solidHex
        "transparent" -> "transparent"
        else -> ""
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(tokens.layout.editorInspectorSectionGap),
    ) {
        ImageWorkbenchToolbarSection(title = "背景颜色") {
            ImageWorkbenchColorOptions(
                options = BackgroundQuickColors,
                selectedId = quickColorId,
                enabled = enabled,
                customColorHex = solidHex.takeIf { mode == "solid" },
                spacing = tokens.layout.editorInspectorSectionGap,
                onSelect = { optionId -> selectBackgroundQuickColor(state, optionId) },
                onCustomColor = { colorTarget = AiBackgroundColorTarget.Solid },
            )
        }
        if (mode == "gradient") {
            BackgroundGradientControls(state, enabled, onEditColor = { colorTarget = it })
        }
    }

    // The dialog is gated on enabled here as well, because the effect that clears colorTarget runs
    // only after composition. Without this check, the dialog could appear for one frame after
    // editing stops.
    colorTarget?.takeIf { enabled }?.let { target ->
        AiBackgroundColorDialog(
            state.backgroundColor(target),
            { hex ->
                state.setBackgroundColor(target, hex)
                // Confirming writes the colour to the target it was opened for, then closes the
                // dialog.
                colorTarget = null
            },
            { colorTarget = null },
        )
    }
}
