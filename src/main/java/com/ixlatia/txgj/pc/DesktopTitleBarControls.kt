/*
 * Composables for desktop title bar controls: icon buttons with hover tooltips, and buttons that
 * show an icon with a text label or shrink to an icon with a tooltip. Every control takes its
 * sizes and spacing from txgjPcTokens layout values. Each control overrides
 * LocalMinimumInteractiveComponentSize with the title bar control size, so Material's minimum
 * touch-target rule does not grow it past that size. TitleBarTooltip wraps both button kinds
 * whenever the label is not shown as text.
 */
package com.ixlatia.txgj.pc

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp

import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

/**
 * Anchors a plain text tooltip below its content. A fresh tooltip state is remembered for each
 * call site. focusable = false keeps the tooltip popup from taking focus away from the title bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TitleBarTooltip(label: String, content: @Composable () -> Unit) {
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Below),
        tooltip = { PlainTooltip { Text(label) } },
        state = rememberTooltipState(),
        focusable = false,
    ) { content() }
}

@Composable
fun TitleBarIconButton(
    icon: ImageVector,
    contentDescription: String,
    isClose: Boolean = false,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val tokens = txgjPcTokens()
    val colorScheme = MaterialTheme.colorScheme
    // The same remembered source is handed to IconButton below; without that, hover events would
    // never reach it and hovered would stay false.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Only the close button gets the error-coloured hover highlight
    val closeHovered = isClose && hovered
    // Lowers the Material minimum interactive size to the control size, so the enforced minimum
    // matches the explicit size modifier instead of padding the button larger.
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides tokens.layout.titleBarControlSize) {
        TitleBarTooltip(contentDescription) {
            IconButton(
                onClick = onClick,
                enabled = enabled,
                modifier = modifier.size(tokens.layout.titleBarControlSize),
                colors = IconButtonDefaults.iconButtonColors(
                    containerColor = if (closeHovered) colorScheme.errorContainer else Color.Transparent,
                    contentColor = if (closeHovered) colorScheme.onErrorContainer else colorScheme.onSurfaceVariant,
                ),
                interactionSource = interaction,
            ) {
                Icon(
                    icon,
                    contentDescription,
                    Modifier.size(tokens.layout.titleBarControlIconSize),
                )
            }
        }
    }
}

@Composable
fun TitleBarLabeledButton(
    icon: ImageVector,
    text: String,
    onClick: () -> Unit,
    showLabel: Boolean = true,
    iconSize: Dp = txgjPcTokens().layout.titleBarControlIconSize,
) {
    val tokens = txgjPcTokens()
    val colorScheme = MaterialTheme.colorScheme
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides tokens.layout.titleBarControlSize) {
        // When showLabel is true, the icon and text sit side by side in a TextButton. When it is
        // false, an IconButton is used and the label moves into a tooltip and the accessibility
        // description.
        if (showLabel) {
            TextButton(
                onClick = onClick,
                modifier = Modifier.height(tokens.layout.titleBarControlSize),
                colors = ButtonDefaults.textButtonColors(contentColor = colorScheme.onSurfaceVariant),
                contentPadding = PaddingValues(horizontal = tokens.layout.titleBarContentPadding),
            ) {
                // The description is null because the Text next to it already carries the label
                // for accessibility.
                Icon(icon, null, Modifier.size(iconSize))
                Spacer(Modifier.width(tokens.layout.titleBarActionGap))
                // A single line with ellipsis keeps long labels from growing the button past the
                // fixed control height.
                Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelMedium)
            }
        } else {
            // Icon-only variant shows the label as a tooltip instead
            TitleBarTooltip(text) {
                IconButton(
                    onClick = onClick,
                    modifier = Modifier.size(tokens.layout.titleBarControlSize),
                    colors = IconButtonDefaults.iconButtonColors(contentColor = colorScheme.onSurfaceVariant),
                ) {
                    // The label text becomes the icon's content description, since there is no
                    // visible Text in this branch.
                    Icon(icon, text, Modifier.size(iconSize))
                }
            }
        }
    }
}
