/*
 * Draws a compact record context menu and the item and divider composables placed inside its
 * content lambda. The caller owns the open state: it passes `expanded` and closes the menu from
 * `onDismissRequest`. The wrapper lowers the minimum interactive size, so items keep a fixed 32dp
 * height. Each item shows one line of title, a 16dp icon and optional shortcut text. The divider
 * fades its color with a theme-token alpha.
 */
package com.ixlatia.txgj.pc.feature.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

@Composable
fun RecordContextMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset.Zero,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The 32dp minimum applies only inside this provider, so it matches the item height; menu
    // items used outside this wrapper keep the default minimum.
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 32.dp) {
        // The caller's modifier comes first, then the width is clamped to 200–248dp; shadow
        // elevation, not tonal tint, sets the menu apart from the surface behind it.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismissRequest,
            modifier = modifier.widthIn(min = 200.dp, max = 248.dp),
            offset = offset,
            shape = MaterialTheme.shapes.small,
            containerColor = MaterialTheme.colorScheme.surfaceContainer,
            tonalElevation = 0.dp,
            shadowElevation = 4.dp,
            content = content,
        )
    }
}

/**
 * Only the enabled colors are overridden, so a disabled item falls back to the theme's default
 * disabled colors.
 */
@Composable
fun RecordContextMenuItem(
    title: String,
    icon: ImageVector,
    onClick: () -> Unit,
    enabled: Boolean = true,
    shortcut: String? = null,
) {
    // Titles never wrap, so a long title is cut off on one line within the menu's maximum width.
    DropdownMenuItem(
        text = {
            Text(
                text = title,
                softWrap = false,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall,
            )
        },
        onClick = onClick,
        modifier = Modifier.height(32.dp),
        leadingIcon = {
            Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp))
        },
        trailingIcon = shortcut?.let {
            {
                // This slot exists only when shortcut is non-null; a null shortcut leaves
                // trailingIcon null.
                Text(
                    text = it,
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        },
        enabled = enabled,
        colors = MenuDefaults.itemColors(
            textColor = MaterialTheme.colorScheme.onSurface,
            leadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
            trailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ),
        contentPadding = PaddingValues(horizontal = 12.dp),
    )
}

@Composable
fun RecordContextMenuDivider() {
    // The alpha comes from the app's theme tokens and is applied on top of outlineVariant.
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outlineVariant.copy(
            alpha = txgjPcTokens().state.weakBorderAlpha,
        ),
    )
}
