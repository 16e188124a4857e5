/*
 * Composables for an image workbench's canvas toolbar: a crop cancel/complete pair, a one-button
 * stitch-direction toggle, an inline watermark-rotation slider and a collapsible tool group. They
 * hold no state of their own. The caller passes in enabled flags, the current direction, the
 * slider value and the expanded state, and gets user actions back through callbacks. Spacing comes
 * from CanvasToolbarItemGap, and the widths at the end size the rotation slider.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CropLandscape
import androidx.compose.material.icons.outlined.CropPortrait
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.ui.components.TxgjSoftSlider
import com.ixlatia.txgj.pc.ui.components.TxgjSoftSliderLayout
import kotlin.math.roundToInt

/**
 * The cancel item is left out of the row when cancelVisible is false, not shown disabled. The
 * complete item has three looks: preview, enabled, or disabled with a null colour so the item uses
 * its default. modifier has no default, so every caller must pass one.
 */
@Composable
internal fun ImageWorkbenchCropConfirmationActions(
    completeEnabled: Boolean,
    completeText: String = "完成",
    cancelVisible: Boolean,
    onCancel: () -> Unit,
    onComplete: () -> Unit,
    modifier: Modifier,
    completeIsPreview: Boolean = false
) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(CanvasToolbarItemGap),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (cancelVisible) {
            ImageWorkbenchToolItem(
                icon = Icons.Outlined.Close,
                label = "取消",
                enabled = true,
                contentColor = colors.onSurfaceVariant,
                onClick = onCancel
            )
        }
        ImageWorkbenchToolItem(
            icon = if (completeIsPreview) Icons.Outlined.Visibility else Icons.Outlined.Check,
            label = completeText,
            enabled = completeEnabled,
            active = completeEnabled && !completeIsPreview,
            contentColor = when {
                // Preview is checked first, so a disabled preview button is still tinted primary.
                // It is also never marked active.
                completeIsPreview -> colors.primary
                completeEnabled -> colors.tertiary
                else -> null
            },
            onClick = onComplete
        )
    }
}

@Composable
internal fun RowScope.ImageWorkbenchImageStitchDirectionTools(
    selectedDirection: String,
    enabled: Boolean,
    onDirectionSelected: (String) -> Unit
) {
    // The button shows the direction it will switch to, not the current one. Any value other than
    // "Horizontal", including unexpected strings, counts as vertical. So "Horizontal" shows
    // CropPortrait and sends "Vertical", while anything else sends "Horizontal".
    val switchingToVertical = selectedDirection == "Horizontal"
    val targetDirection = if (switchingToVertical) "Vertical" else "Horizontal"
    ImageWorkbenchToolItem(
        icon = if (switchingToVertical) Icons.Outlined.CropPortrait else Icons.Outlined.CropLandscape,
        label = if (switchingToVertical) "纵向" else "横向",
        enabled = enabled,
        active = true,
        onClick = { onDirectionSelected(targetDirection) }
    )
}

@Composable
internal fun RowScope.ImageWorkbenchWatermarkRotationTool(
    enabled: Boolean,
    value: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    onValueChange: (Float) -> Unit
) {
    val colors = MaterialTheme.colorScheme
    // The incoming value is clamped before the slider sees it, and the slider's output is clamped
    // again before it reaches the caller. The callback therefore only ever gets values inside
    // valueRange.
    val safeValue = value.coerceIn(valueRange.start, valueRange.endInclusive)
    // With steps = 23 the track has 24 equal intervals, so a range of -180..180 snaps to 15°
    // stops.
    TxgjSoftSlider(
        label = "角度",
        value = safeValue,
        onValueChange = { onValueChange(it.coerceIn(valueRange.start, valueRange.endInclusive)) },
        valueRange = valueRange,
        steps = 23,
        enabled = enabled,
        valueText = "${value.roundToInt()}°",
        layout = TxgjSoftSliderLayout.Inline,
        accentColor = colors.tertiary,
        inlineLabelWidth = CanvasToolbarRotationLabelWidth,
        inlineValueWidth = CanvasToolbarRotationValueWidth,
        inlineTrackWidth = CanvasToolbarRotationSliderWidth
    )
}

@Composable
internal fun ImageWorkbenchAccordionToolGroup(
    icon: ImageVector,
    text: String,
    enabled: Boolean,
    expanded: Boolean,
    onToggle: () -> Unit,
    content: @Composable RowScope.() -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(CanvasToolbarItemGap),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The two AnimatedVisibility blocks use opposite conditions, so when expanded flips, the
        // trigger shrinks toward the start while the content grows from it. For a moment both can
        // be on screen.
        AnimatedVisibility(
            visible = !expanded,
            enter = fadeIn() + expandHorizontally(expandFrom = Alignment.Start),
            exit = shrinkHorizontally(shrinkTowards = Alignment.Start) + fadeOut()
        ) {
            // active = expanded can only take effect while this trigger is animating out after
            // expanding.
            ImageWorkbenchToolItem(
                icon = icon,
                label = text,
                enabled = enabled,
                active = expanded,
                onClick = onToggle
            )
        }
        AnimatedVisibility(
            visible = expanded,
            enter = fadeIn() + expandHorizontally(expandFrom = Alignment.Start),
            exit = shrinkHorizontally(shrinkTowards = Alignment.Start) + fadeOut()
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(CanvasToolbarItemGap),
                verticalAlignment = Alignment.CenterVertically,
                content = content
            )
        }
    }
}

/**
 * Exposed to the module, unlike the rotation widths below.
 */
internal val CanvasToolbarSideActionReservedWidth = 184.dp
/**
 * Label, track and value widths add up to 230dp for the inline rotation slider, plus whatever
 * TxgjSoftSlider adds itself.
 */
private val CanvasToolbarRotationLabelWidth = 30.dp
private val CanvasToolbarRotationSliderWidth = 156.dp
private val CanvasToolbarRotationValueWidth = 44.dp
