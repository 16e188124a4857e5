/*
 * Wraps the Material 3 dropdown menu and menu item in fixed styling. The menu sets the popup's
 * width, height cap, padding, shape, surface color and elevation. The item draws a one- or
 * two-line label with a check mark for the selected entry. Items go in the menu's ColumnScope
 * content lambda. The menu shows only while expanded is true, so the caller must set it false in
 * onDismissRequest.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties

/**
 * Pushes the popup 8dp below its anchor by default; callers can replace it through the offset
 * parameter.
 */
private val TxgjDropdownMenuOffset = DpOffset(0.dp, 8.dp)

private val TxgjDropdownMenuPadding = PaddingValues(vertical = 6.dp)

private val TxgjDropdownItemPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)

private val TxgjDropdownItemMinHeight = 44.dp

private val TxgjDropdownCheckSize = 18.dp

private val TxgjDropdownMenuMaxHeight = 320.dp

/**
 * Zero tonal elevation keeps the surface color untinted, so depth comes only from the 8dp shadow.
 */
private val TxgjDropdownMenuTonalElevation = 0.dp

private val TxgjDropdownMenuShadowElevation = 8.dp

@Composable
fun TxgjDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    width: Dp? = null,
    maxHeight: Dp = TxgjDropdownMenuMaxHeight,
    offset: DpOffset = TxgjDropdownMenuOffset,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A null width leaves sizing to the content. Because heightIn comes before padding, the 6dp
    // top and bottom padding counts toward the cap: with the default 320dp, the content gets at
    // most 308dp. A focusable popup takes key input, so a back press or an outside click reaches
    // onDismissRequest.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier
            .let { base ->
                if (width == null) base else base.width(width)
            }
            .heightIn(max = maxHeight)
            .padding(TxgjDropdownMenuPadding),
        offset = offset,
        properties = PopupProperties(focusable = true),
        shape = MaterialTheme.shapes.medium,
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = TxgjDropdownMenuTonalElevation,
        shadowElevation = TxgjDropdownMenuShadowElevation,
        content = content,
    )
}

@Composable
fun TxgjDropdownMenuItem(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    description: String? = null,
) {
    val colors = MaterialTheme.colorScheme
    // A null or blank description, such as "  ", gives the single bodyMedium line; otherwise a
    // titleSmall title sits above the description. The 1dp vertical padding comes before the 44dp
    // minimum, so each row takes at least 46dp.
    DropdownMenuItem(
        text = {
            if (description.isNullOrBlank()) {
                Text(
                    text = title,
                    color = if (selected) colors.primary else colors.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // A 2dp gap separates title and description; both are cut to one line with an
                // ellipsis.
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text = title,
                        color = if (selected) colors.primary else colors.onSurface,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        text = description,
                        color = colors.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        onClick = onClick,
        modifier = modifier
            .padding(vertical = 1.dp)
            .heightIn(min = TxgjDropdownItemMinHeight),
        contentPadding = TxgjDropdownItemPadding,
        leadingIcon = {
            if (selected) {
                // The check is decorative (null description); for sighted users, selection also
                // shows in the title's primary color.
                Icon(
                    imageVector = Icons.Outlined.Check,
                    contentDescription = null,
                    modifier = Modifier.size(TxgjDropdownCheckSize),
                    tint = colors.primary,
                )
            } else {
                // Keeps titles aligned with the selected item's check mark
                Spacer(modifier = Modifier.size(TxgjDropdownCheckSize))
            }
        },
    )
}
