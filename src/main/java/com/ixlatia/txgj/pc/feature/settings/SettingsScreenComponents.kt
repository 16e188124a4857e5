/*
 * Builds the settings screen's theme-mode control and its menu tab strip in Compose.
 * ThemeModeSettingRow measures its own width and places a three-segment ThemeModeSwitch either in
 * the SettingRowShell's trailing slot or on its own line below it. SettingsMenuPanel draws one
 * scrollable tab per SettingsMenu entry. Neither holds state: the current selection arrives as a
 * parameter and changes leave through the callbacks, so the UI moves only when the caller passes
 * the new value back in.
 */
package com.ixlatia.txgj.pc.feature.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SecondaryScrollableTabRow
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.foundation.preferences.AppThemeMode
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

/**
 * The order here sets the left-to-right order of the segments and which segment gets the first or
 * last corner shape.
 */
private val ThemeModeOptions = listOf(
    AppThemeMode.System,
    AppThemeMode.Light,
    AppThemeMode.Dark,
)

@Composable
private fun ThemeModeSwitch(
    selectedMode: AppThemeMode,
    onModeChange: (AppThemeMode) -> Unit,
) {
    // The fixed 252 by 36 dp is split across the segments, about 84 dp each for three modes, so
    // adding a mode narrows every label.
    SingleChoiceSegmentedButtonRow(
        modifier = Modifier
            .width(252.dp)
            .height(36.dp),
    ) {
        // Passing the index and the total count to itemShape rounds only the outer ends. For
        // example, index 0 of 3 is rounded on the start side, and index 1 is square.
        ThemeModeOptions.forEachIndexed { index, mode ->
            SegmentedButton(
                selected = mode == selectedMode,
                onClick = { onModeChange(mode) },
                shape = SegmentedButtonDefaults.itemShape(
                    index = index,
                    count = ThemeModeOptions.size,
                ),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                // No check mark in front of the selected label
                icon = {},
                label = {
                    Text(
                        text = mode.displayName,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium,
                    )
                },
            )
        }
    }
}

@Composable
fun ThemeModeSettingRow(
    isDarkTheme: Boolean,
    themeMode: AppThemeMode,
    onThemeModeChange: (AppThemeMode) -> Unit,
) {
    val layout = txgjPcTokens().layout
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // The switch sits inline once the row is at least as wide as the token; a width exactly
        // equal to the breakpoint still counts as wide.
        val showInlineSwitch = maxWidth >= layout.settingsInlineControlBreakpoint

        Column(modifier = Modifier.fillMaxWidth()) {
            // The subtitle is always empty and the icon follows the resolved dark flag, not the
            // chosen mode. So with System selected, the icon shows whichever theme is actually in
            // effect.
            SettingRowShell(
                title = "外观模式",
                subtitle = "",
                icon = if (isDarkTheme) Icons.Outlined.DarkMode else Icons.Outlined.LightMode,
                trailingContent = if (showInlineSwitch) {
                    {
                        ThemeModeSwitch(
                            selectedMode = themeMode,
                            onModeChange = onThemeModeChange,
                        )
                    }
                } else {
                    // With no trailing content, the shell draws no control of its own, and the
                    // block below draws the switch instead. Only one of the two placements renders
                    // at a time.
                    null
                },
            )

            if (!showInlineSwitch) {
                // Aligned to the end of the Column, with side and bottom spacing taken from the
                // layout tokens rather than fixed dp values.
                Box(
                    modifier = Modifier
                        .align(Alignment.End)
                        .padding(
                            start = layout.editorInspectorSectionGap,
                            end = layout.editorInspectorSectionGap,
                            bottom = layout.featureCardVerticalPadding,
                        ),
                ) {
                    ThemeModeSwitch(
                        selectedMode = themeMode,
                        onModeChange = onThemeModeChange,
                    )
                }
            }
        }
    }
}

@Composable
fun SettingsMenuPanel(
    selectedMenu: SettingsMenu,
    onSelectedMenuChange: (SettingsMenu) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colorScheme = MaterialTheme.colorScheme

    SecondaryScrollableTabRow(
        selectedTabIndex = SettingsMenu.entries.indexOf(selectedMenu),
        edgePadding = 0.dp,
        modifier = modifier.fillMaxWidth(),
        containerColor = colorScheme.background,
        contentColor = colorScheme.primary,
        minTabWidth = 90.dp,
    ) {
        // Tapping the already selected tab still calls onSelectedMenuChange with the same menu.
        SettingsMenu.entries.forEach { menu ->
            Tab(
                selected = menu == selectedMenu,
                onClick = { onSelectedMenuChange(menu) },
                modifier = Modifier.height(40.dp),
                selectedContentColor = colorScheme.primary,
                unselectedContentColor = colorScheme.onSurfaceVariant,
                text = {
                    Text(
                        text = menu.title,
                        softWrap = false,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelLarge,
                    )
                },
            )
        }
    }
}
