/*
 * Builds the shared pieces of the settings screen: a bordered, scrollable panel that reports its
 * title as an accessibility pane title, list rows, and an inset divider. SettingSwitchRow and
 * SettingActionRow both delegate layout to SettingRowShell, which wraps a Material 3 ListItem.
 * They differ only in the modifier they pass: the switch row makes the whole row toggleable, and
 * the action row makes it clickable. The action row also shares one interaction source between its
 * click handling and its hover and focus readers, so its colors follow pointer and keyboard focus.
 * All state comes from callers, apart from the remembered scroll and interaction state.
 */
package com.ixlatia.txgj.pc.feature.settings

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemColors
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.ixlatia.txgj.pc.ui.theme.txgjPcInteractiveSurfaceColors
import com.ixlatia.txgj.pc.ui.theme.txgjPcSettingsIconColor
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import com.ixlatia.txgj.pc.ui.theme.txgjPcWeakBorder

/** 设置主操作面板，统一圆角面板、窗格标题和滚动容器。 */
@Composable
internal fun SettingsSection(
    contentTitle: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The paneTitle semantics let accessibility services announce contentTitle when this panel
    // appears or changes, so callers should pass a title that reads on its own.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .semantics { paneTitle = contentTitle },
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        border = txgjPcWeakBorder(),
    ) {
        // The column scrolls by itself, so callers must give the section a bounded height; placing
        // it inside another vertical scroll makes Compose fail measurement with an infinite height
        // constraint. The scroll position is remembered per call site and resets when the section
        // leaves composition.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            content = { content() },
        )
    }
}

/** 设置 Switch 条目使用整行语义切换，避免只有开关可切换。 */
@Composable
internal fun SettingSwitchRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    checked: Boolean,
    switchColors: SwitchColors = SwitchDefaults.colors(),
    onCheckedChange: (Boolean) -> Unit,
) {
    // The row owns the toggle. A click calls onCheckedChange with the inverse of checked, and the
    // Switch gets a null callback, so it only displays state and adds no second click target. The
    // switch moves only after the caller passes the new checked value back. The 0.85 scale shrinks
    // how the switch is drawn but not the space it takes in layout.
    SettingRowShell(
        title = title,
        subtitle = subtitle,
        icon = icon,
        modifier = Modifier.toggleable(
            value = checked,
            role = Role.Switch,
            onValueChange = onCheckedChange,
        ),
        trailingContent = {
            Switch(
                checked = checked,
                onCheckedChange = null,
                modifier = Modifier.scale(0.85f),
                colors = switchColors,
            )
        },
    )
}

/**
 * Row that runs onAction on click or keyboard activation, with colors that react to hover and
 * focus, and an optional text label before the trailing icon.
 */
@Composable
internal fun SettingActionRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    actionText: String = "",
    trailingIcon: ImageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
    enabled: Boolean = true,
    onAction: () -> Unit,
) {
    val layout = txgjPcTokens().layout
    // One remembered source is shared by clickable and both collectors below; a fresh instance on
    // each recomposition would drop hover and focus state.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val focused by interactionSource.collectIsFocusedAsState()
    // Hover and focus count the same, so a keyboard-focused row gets the same highlight as a
    // hovered one.
    val colors = txgjPcInteractiveSurfaceColors(enabled, hovered || focused)
    // The fallback only feeds the accessibility click label. For example, title "缓存" with
    // actionText " " gives the label "缓存：打开" and shows no text.
    val label = actionText.ifBlank { "打开" }

    // These colors replace the shell's surface defaults. With enabled false, clickable ignores
    // clicks and the row is marked disabled.
    SettingRowShell(
        title = title,
        subtitle = subtitle,
        icon = icon,
        modifier = Modifier
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                enabled = enabled,
                onClickLabel = "$title：$label",
                role = Role.Button,
                onClick = onAction,
            ),
        colors = ListItemDefaults.colors(
            containerColor = colors.container,
            headlineColor = colors.content,
            leadingIconColor = txgjPcSettingsIconColor(enabled),
            supportingColor = colors.secondaryContent,
            trailingIconColor = colors.secondaryContent,
        ),
        trailingContent = {
            if (actionText.isNotBlank()) {
                // The text and the icon both go into the shell's trailing Row, spaced by
                // featureCardTitleGap.
                Text(
                    text = actionText,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                )
            }
            Icon(
                imageVector = trailingIcon,
                contentDescription = null,
                modifier = Modifier.size(layout.resourceManagerNavigationIconSize),
                tint = txgjPcSettingsIconColor(enabled),
            )
        },
    )
}

/**
 * Shared row layout. A null colors value falls back to surface colors, and a blank subtitle leaves
 * out the supporting slot entirely.
 */
@Composable
internal fun SettingRowShell(
    title: String,
    subtitle: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    colors: ListItemColors? = null,
    trailingContent: (@Composable () -> Unit)? = null,
) {
    val tokens = txgjPcTokens()
    // heightIn sets a floor of editorInspectorActionHeight, so rows with and without a subtitle
    // keep at least the same height.
    ListItem(
        headlineContent = {
            Text(
                text = title,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        supportingContent = subtitle.takeIf { it.isNotBlank() }?.let { text ->
            {
                // The subtitle may wrap to two lines before it is cut with an ellipsis, while the
                // title is kept to one line.
                Text(
                    text = text,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        },
        leadingContent = {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(tokens.layout.settingsIconSize),
            )
        },
        trailingContent = trailingContent?.let { content ->
            {
                // This Row lets trailing content emit several children side by side, centered
                // vertically, without its own layout.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(tokens.layout.featureCardTitleGap),
                    verticalAlignment = Alignment.CenterVertically,
                    content = { content() },
                )
            }
        },
        colors = colors ?: ListItemDefaults.colors(
            containerColor = MaterialTheme.colorScheme.surface,
            headlineColor = MaterialTheme.colorScheme.onSurface,
            leadingIconColor = txgjPcSettingsIconColor(),
            supportingColor = MaterialTheme.colorScheme.onSurfaceVariant,
            trailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ),
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = tokens.layout.editorInspectorActionHeight),
    )
}

/**
 * Thin separator between rows inside a SettingsSection, inset from both edges.
 */
@Composable
internal fun SectionDivider() {
    val tokens = txgjPcTokens()
    // The outline color is faded with the weakBorderAlpha token, so it matches the weak panel
    // border instead of the full outlineVariant color.
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = tokens.layout.editorInspectorSectionGap),
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = tokens.state.weakBorderAlpha),
    )
}
