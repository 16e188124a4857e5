/*
 * Supplies the shared look and controls for the editor's desktop Compose UI: a compact theme, icon
 * and tool buttons, an option checkbox, a delayed hover tooltip and SVG tool glyphs. Every
 * interactive control here applies editorNonTextShortcuts, which tells the
 * EditorNonTextShortcutContext from LocalEditorNonTextShortcuts whether that control is focused
 * and passes its key events to the context. EditorTheme must wrap these controls so they read its
 * dark flag, display settings and 28 dp minimum interactive size. The buttons show their label in
 * a tooltip placed below the anchor.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadSvgPainter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.awt.event.KeyEvent as AwtKeyEvent

/**
 * Without a provider, callers get a dark theme.
 */
internal val LocalEditorDarkTheme = staticCompositionLocalOf { true }
/**
 * Without a provider, readers get a new default context instead of the editor's own one.
 */
internal val LocalEditorNonTextShortcuts = staticCompositionLocalOf { EditorNonTextShortcutContext() }

@Composable
internal fun Modifier.editorNonTextShortcuts(enabled: Boolean = true): Modifier {
    val shortcuts = LocalEditorNonTextShortcuts.current
    val latestShortcuts = rememberUpdatedState(shortcuts)
    // Identity object that survives recomposition, so the context can tell which control a focus
    // report comes from.
    val owner = remember { Any() }
    var interacting by remember { mutableStateOf(false) }
    // Runs after each applied recomposition, so a change to enabled is reported even when focus
    // does not change, for example a focused button becoming disabled.
    SideEffect {
        shortcuts.onFocusChanged(owner, enabled && interacting)
    }
    // Keyed on an owner that never changes, so this runs once for the modifier's lifetime. It
    // reads latestShortcuts so the context provided at disposal, not the one captured at start, is
    // told this owner has lost focus.
    DisposableEffect(owner) {
        onDispose { latestShortcuts.value.onFocusChanged(owner, false) }
    }
    // Focus changes are reported at once rather than waiting for the next SideEffect. The preview
    // handler returns true to consume an event: KEY_TYPED events are consumed without calling
    // onKeyEvent, and other keys are consumed only if onKeyEvent returns true. When disabled,
    // unfocused or while inputEnabled is false, nothing is consumed.
    return onFocusChanged { focusState ->
        interacting = focusState.isFocused
        shortcuts.onFocusChanged(owner, enabled && focusState.isFocused)
    }.onPreviewKeyEvent { event ->
        // Typed characters are swallowed; other keys go to the shortcut handler.
        enabled && interacting && shortcuts.inputEnabled &&
            (event.awtEventOrNull?.id == AwtKeyEvent.KEY_TYPED || shortcuts.onKeyEvent(event))
    }
}

/**
 * Both defaults read the current locals, so a nested EditorTheme keeps the outer values unless a
 * caller overrides them.
 */
@Composable
internal fun EditorTheme(
    isDarkTheme: Boolean = LocalEditorDarkTheme.current,
    displaySettings: EditorDisplaySettings = LocalEditorDisplaySettings.current,
    content: @Composable () -> Unit,
) {
    // Starts from the enclosing theme's typography so fonts and weights are kept and only size,
    // line height and spacing change.
    val base = MaterialTheme.typography
    MaterialTheme(
        typography = base.copy(
            titleMedium = base.titleMedium.copy(fontSize = 13.sp, lineHeight = 18.sp, letterSpacing = 0.sp),
            titleSmall = base.titleSmall.copy(fontSize = 12.sp, lineHeight = 18.sp, letterSpacing = 0.sp),
            bodyLarge = base.bodyLarge.copy(fontSize = 13.sp, lineHeight = 18.sp, letterSpacing = 0.sp),
            bodyMedium = base.bodyMedium.copy(fontSize = 12.sp, lineHeight = 17.sp, letterSpacing = 0.sp),
            bodySmall = base.bodySmall.copy(fontSize = 11.sp, lineHeight = 15.sp, letterSpacing = 0.sp),
            labelLarge = base.labelLarge.copy(fontSize = 12.sp, lineHeight = 16.sp, letterSpacing = 0.sp),
            labelMedium = base.labelMedium.copy(fontSize = 11.sp, lineHeight = 15.sp, letterSpacing = 0.sp),
            labelSmall = base.labelSmall.copy(fontSize = 10.sp, lineHeight = 13.sp, letterSpacing = 0.sp),
        ),
    ) {
        // A 28 dp minimum replaces Material's larger touch target, so the compact controls are not
        // padded out.
        CompositionLocalProvider(
            LocalMinimumInteractiveComponentSize provides 28.dp,
            LocalEditorDarkTheme provides isDarkTheme,
            LocalEditorDisplaySettings provides displaySettings,
            content = content,
        )
    }
}

@Composable
internal fun EditorIconButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    selected: Boolean = false,
    modifier: Modifier = Modifier,
    iconSize: Dp = 18.dp,
) {
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Below),
        tooltip = { PlainTooltip { Text(label) } },
        state = rememberTooltipState(),
    ) {
        // The caller's modifier comes first, then the shortcut hook, a fixed 36 dp size and a
        // rounded fill that appears only when selected.
        IconButton(
            onClick = onClick,
            modifier = modifier
                .editorNonTextShortcuts(enabled)
                .size(36.dp)
                .background(
                    color = if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent,
                    shape = RoundedCornerShape(5.dp),
                ),
            enabled = enabled,
            colors = IconButtonDefaults.iconButtonColors(
                contentColor = if (selected) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
            ),
        ) {
            // The label is both the icon's accessibility description and the tooltip text.
            Icon(icon, label, Modifier.size(iconSize))
        }
    }
}

@Composable
internal fun EditorOptionCheckbox(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // The same source drives the toggleable row and the focus border, so keyboard focus on the row
    // shows as a primary-colored outline.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val scheme = MaterialTheme.colorScheme
    // The whole row is the toggle target, and with indication null the border is its only focus
    // feedback.
    Row(
        modifier = modifier
            .editorNonTextShortcuts(enabled)
            .heightIn(min = 28.dp)
            .border(1.dp, if (focused) scheme.primary else Color.Transparent, MaterialTheme.shapes.extraSmall)
            .toggleable(
                value = checked,
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = onCheckedChange,
            )
            .padding(horizontal = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Removing the minimum size lets the Checkbox fit its 20 dp box at 0.7 scale instead of
        // being enlarged to the touch target.
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
            // A null onCheckedChange keeps the Checkbox out of input handling, so clicks reach the
            // row's toggleable and fire onCheckedChange once.
            Checkbox(
                checked = checked,
                onCheckedChange = null,
                modifier = Modifier.size(20.dp).scale(0.7f),
                enabled = enabled,
                colors = CheckboxDefaults.colors(
                    checkedColor = scheme.onSurfaceVariant,
                    uncheckedColor = scheme.onSurfaceVariant.copy(alpha = 0.6f),
                    checkmarkColor = scheme.surface,
                ),
            )
        }
        // At alpha 0.38 the label shows as disabled, matching the disabled Checkbox.
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = scheme.onSurfaceVariant.copy(alpha = if (enabled) 1f else 0.38f),
        )
    }
}

@Composable
internal fun EditorHoverHint(
    label: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Persistent, so the tooltip stays until this code dismisses it rather than timing out.
    val tooltipState = rememberTooltipState(isPersistent = true)
    // Leaving the area restarts the effect, which cancels a pending delay and dismisses the
    // tooltip. Hovering for 650 ms shows it, and a label change while hovered starts the wait
    // again.
    LaunchedEffect(hovered, label) {
        if (hovered) {
            delay(650)
            tooltipState.show()
        } else {
            tooltipState.dismiss()
        }
    }
    // Hides a tooltip still showing when this hint leaves the composition.
    DisposableEffect(tooltipState) {
        onDispose { tooltipState.dismiss() }
    }
    // Hover is tracked on the outer Box, and propagateMinConstraints passes the caller's minimum
    // size through to the content.
    Box(
        modifier = modifier.hoverable(interactionSource = interactionSource),
        propagateMinConstraints = true,
    ) {
        TooltipBox(
            positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Below),
            tooltip = { PlainTooltip { Text(label) } },
            state = tooltipState,
            content = content,
        )
    }
}

@Composable
internal fun EditorToolGlyph(
    tool: EditorTool,
    modifier: Modifier = Modifier.size(18.dp),
) {
    val density = LocalDensity.current
    // The tool is matched by its name string to a bundled SVG file name. Any name not listed,
    // including a renamed tool, falls back to the zoom-in icon.
    val iconName = when (tool.name) {
        "Move" -> "move"
        "RectangleSelect" -> "scan"
        "EllipseSelect" -> "circle-dashed"
        "Lasso" -> "lasso"
        "Wand" -> "wand-sparkles"
        "Crop" -> "crop"
        "Eyedropper" -> "pipette"
        "Brush" -> "brush"
        "Eraser" -> "eraser"
        "Clone" -> "stamp"
        "Heal" -> "bandage"
        "Rectangle" -> "square"
        "Ellipse" -> "circle"
        "Text" -> "type"
        "Hand" -> "hand"
        else -> "zoom-in"
    }
    // Loaded once for each icon name and density. A missing resource makes checkNotNull throw
    // IllegalStateException, and use closes the stream after parsing.
    val painter = remember(iconName, density) {
        checkNotNull(EditorTool::class.java.getResourceAsStream("/icons/$iconName.svg")).use { loadSvgPainter(it, density) }
    }
    // The glyph has no description of its own, and EditorToolIconButton adds one through
    // semantics.
    Icon(
        painter = painter,
        contentDescription = null,
        modifier = modifier,
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
internal fun EditorToolIconButton(
    tool: EditorTool,
    selected: Boolean,
    enabled: Boolean,
    shortcut: String,
    onClick: () -> Unit,
) {
    // A tool titled "Brush" with shortcut "B" gives "Brush (B)". An empty shortcut leaves just
    // "Brush".
    val label = tool.title + if (shortcut.isEmpty()) "" else " ($shortcut)"
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Below),
        tooltip = { PlainTooltip { Text(label) } },
        state = rememberTooltipState(),
    ) {
        IconButton(
            onClick = onClick,
            modifier = Modifier
                .editorNonTextShortcuts(enabled)
                .size(36.dp)
                .background(
                    color = if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent,
                    shape = RoundedCornerShape(5.dp),
                ),
            enabled = enabled,
            colors = IconButtonDefaults.iconButtonColors(
                contentColor = if (selected) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
            ),
        ) {
            // The label is set on the glyph's semantics because the glyph itself passes a null
            // content description.
            EditorToolGlyph(
                tool = tool,
                modifier = Modifier
                    .size(18.dp)
                    .semantics { contentDescription = label },
            )
        }
    }
}
