/*
 * Draws a 44dp crop toolbar as three overlapping slots in a BoxWithConstraints: an optional cancel
 * button at the start, the transform tools in the centre while not previewing, and at the end
 * either a progress indicator while a preview is being prepared or the preview toggle action. The
 * measured width picks between an icon-only toggle and a labelled one, and decides whether the
 * progress text appears. CropTransformIconButton supplies the tooltip icon buttons used for cancel
 * and the compact toggle. All state comes from the caller's flags, and every action goes back
 * through the callbacks.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Crop
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

/**
 * Here enabled gates every control, transformEnabled further gates only the rotate, flip and reset
 * items, and preparingPreview disables cancel and the transforms and replaces the toggle. For
 * example, with enabled=true, transformEnabled=false and preparingPreview=false, the transforms
 * are disabled but the toggle stays clickable.
 */
@Composable
fun ImageWorkbenchCropToolbar(
    enabled: Boolean,
    previewing: Boolean,
    preparingPreview: Boolean,
    onRotateLeft: () -> Unit,
    onRotateRight: () -> Unit,
    onFlipHorizontal: () -> Unit,
    onReset: () -> Unit,
    onTogglePreview: () -> Unit,
    modifier: Modifier = Modifier,
    transformEnabled: Boolean = enabled,
    actionText: String? = null,
    actionIcon: ImageVector? = null,
    onCancel: (() -> Unit)? = null
) {
    val tokens = txgjPcTokens()
    BoxWithConstraints(
        modifier =
            modifier
                .height(44.dp)
                .background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = tokens.layout.featureCardTitleGap, vertical = 0.dp)
    ) {
        // Narrow toolbars show an icon-only action and hide the progress label.
        val compact = maxWidth < 420.dp
        // Caller-supplied text and icon win over the defaults; otherwise both follow previewing,
        // with the crop icon offered in preview mode and the visibility icon otherwise.
        val resolvedActionText = actionText ?: if (previewing) "重新调整" else "预览结果"
        val resolvedActionIcon = actionIcon ?: if (previewing) Icons.Outlined.Crop else Icons.Outlined.Visibility
        // The cancel slot is only composed when a callback is given, and it is disabled while a
        // preview is being prepared.
        if (onCancel != null) {
            Box(modifier = Modifier.align(Alignment.CenterStart)) {
                CropTransformIconButton(
                    icon = Icons.Outlined.Close,
                    label = "取消裁剪",
                    enabled = enabled && !preparingPreview,
                    onClick = onCancel
                )
            }
        }
        // While previewing, the transform tools are removed from the layout rather than just
        // disabled.
        if (!previewing) {
            Row(
                modifier = Modifier.align(Alignment.Center),
                horizontalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ImageWorkbenchTransformToolItems(
                    enabled = enabled && transformEnabled && !preparingPreview,
                    onRotateLeft = onRotateLeft,
                    onRotateRight = onRotateRight,
                    onFlipHorizontal = onFlipHorizontal,
                    onReset = onReset
                )
            }
        }
        // While preparing, this branch takes the end slot, so no toggle is composed and
        // onTogglePreview cannot fire until preparingPreview goes false.
        if (preparingPreview) {
            Row(
                modifier = Modifier.align(Alignment.CenterEnd),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(tokens.layout.resourceManagerNavigationIconSize),
                    strokeWidth = 2.dp
                )
                // With maxWidth at 400dp, 400 < 420 makes compact true, so only the spinner shows
                // without the label.
                if (!compact) {
                    Spacer(Modifier.width(CanvasToolbarItemGap))
                    Text(
                        text = "正在生成预览…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        } else if (compact) {
            // In compact mode the action text is not drawn and becomes the tooltip and content
            // description of a primary-coloured icon button.
            Box(modifier = Modifier.align(Alignment.CenterEnd)) {
                CropTransformIconButton(
                    icon = resolvedActionIcon,
                    label = resolvedActionText,
                    enabled = enabled,
                    onClick = onTogglePreview,
                    contentColor = MaterialTheme.colorScheme.primary
                )
            }
        } else {
            // Wide layouts show the labelled tool item, positioned through its own modifier
            // parameter.
            ImageWorkbenchToolItem(
                icon = resolvedActionIcon,
                label = resolvedActionText,
                enabled = enabled,
                contentColor = MaterialTheme.colorScheme.primary,
                modifier = Modifier.align(Alignment.CenterEnd),
                onClick = onTogglePreview
            )
        }
    }
}

/**
 * Wraps an IconButton in ImageWorkbenchTooltip so the same label serves as the hover text and the
 * icon's content description; the button uses the container size token and the icon uses the
 * smaller icon size token. contentColor defaults to onSurfaceVariant, and the toolbar passes
 * primary only for the preview toggle.
 */
@Composable
fun CropTransformIconButton(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    contentColor: Color = MaterialTheme.colorScheme.onSurfaceVariant
) {
    val tokens = txgjPcTokens()
    ImageWorkbenchTooltip(text = label) {
        IconButton(
            onClick = onClick,
            modifier = Modifier.size(tokens.layout.resourceManagerNavigationIconContainerSize),
            enabled = enabled,
            colors = IconButtonDefaults.iconButtonColors(contentColor = contentColor)
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(tokens.layout.resourceManagerNavigationIconSize)
            )
        }
    }
}
