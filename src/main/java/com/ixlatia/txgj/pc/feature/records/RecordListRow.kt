/*
 * Draws one processing record as a list row with a feature icon, title, time label and, for any
 * status other than Success, a status line, plus a context menu opened by a secondary-button press
 * or Shift+F10. A click toggles the checkbox through onCheckedChange in multi-select mode and
 * calls onClick otherwise. Opening the menu snapshots contextDeleteIds and whether this row is a
 * checked row in multi-select mode, so the delete item acts on the ids captured at that moment.
 * Every piece of per-row state is keyed on record.id, so it resets when the same slot shows a
 * different record.
 */
package com.ixlatia.txgj.pc.feature.records

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.record.ProcessingRecord
import com.ixlatia.txgj.pc.core.record.RecordStatus
import com.ixlatia.txgj.pc.foundation.time.AppDateTimeFormats
import com.ixlatia.txgj.pc.ui.feature.presentation

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import org.jetbrains.compose.resources.painterResource

/**
 * Applies only to records created on today's local date; any other day falls back to
 * AppDateTimeFormats.shortDateTime.
 */
private val RecordListTimeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * The opt-in covers the experimental onPointerEvent API used to catch the secondary-button press.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun CompactRecordRow(
    record: ProcessingRecord,
    selected: Boolean,
    compact: Boolean,
    multiSelectMode: Boolean,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    contextDeleteIds: Set<Long>,
    onDeleteRequested: (Set<Long>) -> Unit,
    onMultiSelectClick: () -> Unit,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val density = LocalDensity.current
    // Keyed on record.id, so hover tracking starts fresh when this slot is reused for another
    // record.
    val interactionSource = remember(record.id) { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Together with the next three values, this is menu state that exists only while this row's
    // record id stays the same.
    var menuExpanded by remember(record.id) { mutableStateOf(false) }
    var menuOffset by remember(record.id) { mutableStateOf(DpOffset.Zero) }
    var menuDeleteIds by remember(record.id) { mutableStateOf<Set<Long>>(emptySet()) }
    var menuDeletesSelection by remember(record.id) { mutableStateOf(false) }
    // Row height in pixels, used to turn a pointer y into an offset from the bottom edge: with a
    // 64 px row and a press at y 20, the menu y offset is 20 - 64 = -44 px, converted to dp.
    var rowSize by remember(record.id) { mutableStateOf(IntSize.Zero) }

    // Copies contextDeleteIds when the menu opens, so changes to that parameter while the menu is
    // showing do not change what the delete item removes; menuDeletesSelection is true only for a
    // checked row in multi-select mode.
    val openMenu: (DpOffset) -> Unit = { offset ->
        menuOffset = offset
        menuDeleteIds = contextDeleteIds.toSet()
        menuDeletesSelection = multiSelectMode && checked
        menuExpanded = true
    }
    // The row stays highlighted while its menu is open, even if it is neither selected nor
    // checked.
    val effectiveSelected = if (menuExpanded) true else (if (multiSelectMode) checked else selected)
    val handleClick = if (multiSelectMode) {
        // Keyed on checked so the lambda is rebuilt after each toggle and always passes the
        // inverse of the current value.
        remember(onCheckedChange, checked) { { onCheckedChange(!checked) } }
    } else {
        onClick
    }
    val contentColor = if (effectiveSelected) colors.onPrimaryContainer else colors.onSurface
    // Looks the feature up by product id first and falls back to the feature code; a null result
    // shows the History icon instead.
    val feature = remember(record.productId, record.featureId) {
        AppFeature.findByProductId(record.productId) ?: AppFeature.findByCode(record.featureId)
    }
    // Converts to the system zone before comparing with LocalDate.now(). For example, a record
    // from 09:05 today shows "09:05", while one from yesterday uses the short date-time format.
    val localCreatedAt = record.createdAt.atZone(ZoneId.systemDefault())
    val timeLabel = localCreatedAt.format(
        if (localCreatedAt.toLocalDate() == LocalDate.now()) RecordListTimeFormat else AppDateTimeFormats.shortDateTime,
    )

    // The outer Box records the row size and serves as the anchor for the context menu declared
    // after the Surface.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .onSizeChanged { rowSize = it },
        contentAlignment = Alignment.TopStart,
    ) {
        // Clicks are ignored while the menu is open, so a click that dismisses the menu does not
        // also select or toggle the row.
        Surface(
            onClick = { if (!menuExpanded) handleClick() },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) { event ->
                    if (event.buttons.isSecondaryPressed) {
                        // Menu offsets are measured from the row's bottom edge.
                        event.changes.firstOrNull()?.let { change ->
                            openMenu(
                                DpOffset(
                                    x = with(density) { change.position.x.toDp() },
                                    y = with(density) { (change.position.y - rowSize.height.toFloat()).toDp() },
                                ),
                            )
                        }
                        // Consumed in the Initial pass, so handlers running in later passes see
                        // this press as already handled.
                        event.changes.forEach { it.consume() }
                    }
                }
                .onPreviewKeyEvent { event ->
                    // Shift+F10 opens the context menu from the keyboard.
                    if (event.key == Key.F10 && event.isShiftPressed) {
                        // Only KeyDown opens the menu, but both the down and up events of
                        // Shift+F10 return true, so neither event reaches other handlers.
                        if (event.type == KeyEventType.KeyDown) {
                            // Places the menu 8 dp from the left and halfway up the row; a 48 px
                            // row gives a y offset of -24 px.
                            openMenu(DpOffset(8.dp, with(density) { (-rowSize.height.toFloat() / 2f).toDp() }))
                        }
                        true
                    } else {
                        // All other keys pass through to the normal handling.
                        false
                    }
                }
                .semantics(mergeDescendants = true) {
                    // Accessibility reports a checkbox in multi-select mode and a button
                    // otherwise.
                    role = if (multiSelectMode) Role.Checkbox else Role.Button
                    // The fixed prefix is followed by the record status label.
                    stateDescription = "\u72b6\u6001 ${record.status.label}"
                    if (multiSelectMode) {
                        // In multi-select mode the checked flag is exposed as the toggle state;
                        // otherwise the raw selected flag is used, not effectiveSelected, so an
                        // open menu does not mark the row as selected.
                        toggleableState = if (checked) ToggleableState.On else ToggleableState.Off
                    } else {
                        this.selected = selected
                    }
                },
            shape = MaterialTheme.shapes.small,
            color = if (effectiveSelected) colors.primaryContainer else if (isHovered) colors.surfaceContainerHigh else Color.Transparent,
            contentColor = contentColor,
            interactionSource = interactionSource,
        ) {
            // Compact mode narrows only the horizontal padding; the vertical padding stays at 8
            // dp.
            Row(
                modifier = Modifier.padding(horizontal = if (compact) 8.dp else 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (multiSelectMode) {
                    // A null onCheckedChange leaves the checkbox as a display only; toggling
                    // happens through the Surface click.
                    Checkbox(
                        checked = checked,
                        onCheckedChange = null,
                        modifier = Modifier.size(20.dp),
                    )
                }
                // Both icon branches use the same size and tint, so only the image differs between
                // a known and an unknown feature.
                if (feature != null) {
                    Icon(
                        painter = painterResource(feature.presentation.iconRes),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = if (effectiveSelected) colors.primary else colors.onSurfaceVariant,
                    )
                } else {
                    Icon(
                        imageVector = Icons.Outlined.History,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = if (effectiveSelected) colors.primary else colors.onSurfaceVariant,
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The title takes the remaining width and ends in an ellipsis, while the time
                    // label never wraps and keeps its full width.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = record.featureTitle,
                            modifier = Modifier.weight(1f),
                            color = if (effectiveSelected) colors.onPrimaryContainer else colors.onSurface,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Text(
                            text = timeLabel,
                            style = MaterialTheme.typography.labelSmall,
                            color = colors.onSurfaceVariant,
                            maxLines = 1,
                            softWrap = false,
                        )
                    }
                    // Successful records show no status line, so their rows consist of the title
                    // line alone.
                    if (record.status != RecordStatus.Success) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                imageVector = when {
                                    // isIssue is checked first, so an issue status gets the error
                                    // icon regardless of any other property; active statuses fall
                                    // through to the Schedule icon.
                                    record.status.isIssue -> Icons.Outlined.ErrorOutline
                                    record.status == RecordStatus.Canceled -> Icons.Outlined.Cancel
                                    else -> Icons.Outlined.Schedule
                                },
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = when {
                                    // The tint uses the same order as the label colour below:
                                    // error for issues, primary for active statuses, otherwise the
                                    // muted variant.
                                    record.status.isIssue -> colors.error
                                    record.status.isActive -> colors.primary
                                    else -> colors.onSurfaceVariant
                                },
                            )
                            Text(
                                text = record.status.label,
                                style = MaterialTheme.typography.labelSmall,
                                color = when {
                                    record.status.isIssue -> colors.error
                                    record.status.isActive -> colors.primary
                                    else -> colors.onSurfaceVariant
                                },
                            )
                        }
                    }
                }
            }
        }

        // Shown inside the Box, so menuOffset is applied relative to this row; dismissing only
        // closes the menu and leaves the snapshot in place for the next opening to overwrite.
        RecordContextMenu(
            expanded = menuExpanded,
            onDismissRequest = { menuExpanded = false },
            offset = menuOffset,
        ) {
            // The title depends on the snapshot taken when the menu opened. The ids are read
            // before the menu closes, and an empty snapshot closes the menu without calling
            // onDeleteRequested.
            RecordContextMenuItem(
                title = if (menuDeletesSelection) {
                    "\u5220\u9664\u6240\u9009\u8bb0\u5f55"
                } else {
                    "\u5220\u9664\u8bb0\u5f55"
                },
                onClick = {
                    val deleteItems = menuDeleteIds
                    menuExpanded = false
                    if (deleteItems.isNotEmpty()) onDeleteRequested(deleteItems)
                },
                icon = Icons.Outlined.DeleteOutline,
            )
            // The title and icon reflect the current mode; the callback receives no argument, so
            // switching the mode is left to the caller.
            RecordContextMenuItem(
                title = if (multiSelectMode) "\u9000\u51fa\u591a\u9009" else "\u591a\u9009\u8bb0\u5f55",
                onClick = {
                    menuExpanded = false
                    onMultiSelectClick()
                },
                icon = if (multiSelectMode) Icons.Outlined.Close else Icons.Outlined.Checklist,
            )
        }
    }
}
