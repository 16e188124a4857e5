/*
 * Draws one editor document tab: a Material Tab showing the title, a dirty marker, an optional
 * directory line and a close button, wrapped in a tooltip and a context menu. Remembered local
 * state for menu visibility, menu offset, hover and focus decides when the close button appears
 * and where the menu opens. Every action goes back to the caller through onSelect, onClose,
 * onCloseOthers and onCloseAll. The enabled flag gates hover, pointer and key handling, the Tab
 * itself and each menu item, and it closes an open menu when it turns false.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

/**
 * Passing null for onCloseOthers or onCloseAll leaves that item out of the context menu, while the
 * plain close item is always present.
 */
@Composable
fun EditorDocumentTabView(
    document: EditorDocumentTab,
    selected: Boolean,
    enabled: Boolean,
    onSelect: () -> Unit,
    onClose: () -> Unit,
    onCloseOthers: (() -> Unit)?,
    onCloseAll: (() -> Unit)?
) {
    // menuOpen and menuOffset are written by both the pointer and key handlers and read by the
    // DropdownMenu below; the offset is in dp relative to the tab box.
    var menuOpen by remember { mutableStateOf(false) }
    var menuOffset by remember { mutableStateOf(DpOffset.Zero) }
    val hoverInteraction = remember { MutableInteractionSource() }
    val hovered by hoverInteraction.collectIsHoveredAsState()
    // Set from the focus group, so this stays true while focus is on any child, such as the close
    // button itself, and the button stays reachable by keyboard.
    var hasFocus by remember { mutableStateOf(false) }
    // Example: with enabled true, the pointer gone and the menu open, the close button still
    // shows; with enabled false it never shows, whatever the hover or focus state.
    val showClose = enabled && (hovered || hasFocus || menuOpen)
    val density = LocalDensity.current
    // Keyed on enabled, so this reruns only when the flag flips; disabling closes an open menu,
    // while re-enabling never reopens it.
    LaunchedEffect(enabled) { if (!enabled) menuOpen = false }
    // The tooltip shows the title when there is no detail text. focusable = false keeps it from
    // taking focus away from the tab.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(
            TooltipAnchorPosition.Below
        ),
        tooltip = { PlainTooltip { Text(document.detail ?: document.title) } },
        state = rememberTooltipState(),
        focusable = false
    ) {
        // The tab width follows its content's maximum intrinsic width clamped to 96..176dp, so a
        // long title is ellipsized once the tab reaches 176dp.
        Box(
            modifier = Modifier
                .widthIn(min = 96.dp, max = 176.dp)
                .width(IntrinsicSize.Max)
                .hoverable(hoverInteraction, enabled = enabled)
                .onFocusChanged { hasFocus = it.hasFocus }
                .focusGroup()
                .onPointerEvent(PointerEventType.Press) { event ->
                    if (enabled && event.buttons.isSecondaryPressed) {
                        // Open the menu at the pointer, shifted up by the 30dp tab height.
                        val position = event.changes.firstOrNull()?.position
                        // Example: a press at (150px, 30px) with density 1.5 gives (100dp, 20dp)
                        // and so an offset of (100dp, -10dp); with no pointer change both axes
                        // fall back to 0dp.
                        menuOffset = DpOffset(
                            position?.x?.let { with(density) { it.toDp() } } ?: 0.dp,
                            (position?.y?.let { with(density) { it.toDp() } } ?: 30.dp) - 30.dp
                        )
                        menuOpen = true
                        // Marking every change consumed lets other pointer handlers that check
                        // consumption skip this secondary press.
                        event.changes.forEach { it.consume() }
                    }
                }
                .onKeyEvent { event ->
                    // Shift+F10 opens the context menu from the keyboard.
                    if (
                        enabled &&
                        event.type == KeyEventType.KeyDown &&
                        event.key == Key.F10 &&
                        event.isShiftPressed
                    ) {
                        // Reset to zero so a keyboard-opened menu appears at the tab's default
                        // anchor rather than at the last right-click point.
                        menuOffset = DpOffset.Zero
                        menuOpen = true
                        // Returning true consumes only Shift+F10 key-downs; every other key
                        // returns false and passes on to the Tab and other handlers.
                        true
                    } else {
                        false
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            Tab(selected = selected, onClick = onSelect, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(30.dp)
                        .background(
                            if (selected) {
                                MaterialTheme.colorScheme.surfaceContainerHigh
                            } else {
                                MaterialTheme.colorScheme.surfaceContainerLowest
                            }
                        )
                        .padding(start = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        modifier = Modifier.weight(1f)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = document.title,
                                modifier = Modifier.weight(1f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall
                            )
                            // The marker sits outside the weighted title, so the Row measures it
                            // first and it stays visible even when the title is ellipsized.
                            if (document.dirty) {
                                Text(" *", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        // With a null directoryLabel the column holds only the title row.
                        document.directoryLabel?.let {
                            Text(
                                text = it,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    // This fixed 28dp slot is kept even while the button is hidden, so the title's
                    // width does not change as hover or focus toggles.
                    Box(
                        modifier = Modifier.size(28.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        if (showClose) {
                            EditorIconButton(
                                icon = Icons.Outlined.Close,
                                label = "关闭 ${document.title}",
                                onClick = onClose,
                                enabled = enabled,
                                modifier = Modifier.size(24.dp),
                                iconSize = 14.dp
                            )
                        }
                    }
                }
            }
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { menuOpen = false },
                offset = menuOffset
            ) {
                // Each item first closes the menu and then acts only if enabled, so a click on a
                // disabled tab just dismisses the menu.
                DropdownMenuItem(
                    text = { Text("关闭") },
                    onClick = { menuOpen = false; if (enabled) onClose() },
                    enabled = enabled
                )
                // Rendered only when a close-others callback was given; it is invoked through the
                // captured non-null value.
                onCloseOthers?.let {
                    DropdownMenuItem(
                        text = { Text("关闭其他") },
                        onClick = { menuOpen = false; if (enabled) it() },
                        enabled = enabled
                    )
                }
                // Same rule as close-others: a null onCloseAll removes this item.
                onCloseAll?.let {
                    DropdownMenuItem(
                        text = { Text("关闭全部") },
                        onClick = { menuOpen = false; if (enabled) it() },
                        enabled = enabled
                    )
                }
            }
        }
    }
}
