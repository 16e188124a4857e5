/*
 * Builds toolbar entries for the image workbench canvas: a fixed group of four transform buttons
 * and a general icon-plus-label button. The group passes one shared enabled flag to every button
 * and hands each callback through unchanged. It emits the buttons straight into the caller's
 * layout scope, with no container of its own. The general item takes its height, padding and
 * icon-text gap from the size values at the end, and its colors from the Material theme and the
 * app tokens.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.RotateLeft
import androidx.compose.material.icons.automirrored.outlined.RotateRight
import androidx.compose.material.icons.outlined.Flip
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

/**
 * Emits rotate left, rotate right, horizontal flip and reset in that fixed order; with no wrapping
 * Row or Column, the calling composable decides how they are arranged.
 */
@Composable
internal fun ImageWorkbenchTransformToolItems(
    enabled: Boolean,
    onRotateLeft: () -> Unit,
    onRotateRight: () -> Unit,
    onFlipHorizontal: () -> Unit,
    onReset: () -> Unit
) {
    CropTransformIconButton(
        icon = Icons.AutoMirrored.Outlined.RotateLeft,
        label = "向左旋转 90°",
        enabled = enabled,
        onClick = onRotateLeft
    )
    CropTransformIconButton(
        icon = Icons.AutoMirrored.Outlined.RotateRight,
        label = "向右旋转 90°",
        enabled = enabled,
        onClick = onRotateRight
    )
    CropTransformIconButton(
        icon = Icons.Outlined.Flip,
        label = "水平翻转",
        enabled = enabled,
        onClick = onFlipHorizontal
    )
    CropTransformIconButton(
        icon = Icons.Outlined.RestartAlt,
        label = "复位裁剪",
        enabled = enabled,
        onClick = onReset
    )
}

/**
 * Content color resolves in order: an explicit contentColor wins, otherwise active gives the theme
 * primary and inactive gives onSurface; when disabled, onSurfaceVariant faded by the token alpha
 * is used instead.
 */
@Composable
internal fun ImageWorkbenchToolItem(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    active: Boolean = false,
    contentColor: Color? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme

    TextButton(
        onClick = onClick,
        modifier = modifier.height(CanvasToolbarItemHeight),
        enabled = enabled,
        shape = MaterialTheme.shapes.small,
        colors = ButtonDefaults.textButtonColors(
            contentColor = contentColor ?: if (active) colors.primary else colors.onSurface,
            disabledContentColor = colors.onSurfaceVariant.copy(alpha = tokens.state.disabledContentAlpha)
        ),
        contentPadding = PaddingValues(horizontal = CanvasToolbarItemHorizontalPadding)
    ) {
        // The label doubles as the icon's content description, so accessibility services read the
        // same text that is shown.
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(tokens.layout.navigationIconSize)
        )
        Spacer(Modifier.width(CanvasToolbarIconTextGap))
        // Held to one line with an ellipsis, so a long label is cut short instead of wrapping
        // inside the fixed-height button.
        Text(
            text = label,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/**
 * Internal so other code in the module can match this item's height; the two private values below
 * only shape the item's inside.
 */
internal val CanvasToolbarItemHeight = 32.dp
internal val CanvasToolbarItemGap = 8.dp
private val CanvasToolbarItemHorizontalPadding = 10.dp
private val CanvasToolbarIconTextGap = 6.dp
