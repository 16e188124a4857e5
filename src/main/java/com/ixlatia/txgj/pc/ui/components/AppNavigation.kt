/*
 * Builds a fixed-width vertical navigation rail with a column of menu items on top, one bottom
 * item under a short divider, and a full-height divider on the right edge. The public rail
 * composable passes selectedKey and onSelected down to both sections, so one callback serves menu
 * and bottom items alike. An item is highlighted when its key equals selectedKey, and a click
 * reports that item's spec back. No selection state is kept here; the caller owns it and
 * recomposes with a new key. Colors come from the Material color scheme, and sizes come from
 * txgjPcTokens.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

@Composable
/**
 * 处理 AppNavigationRail，保持 AppNavigation 的局部状态、交互回调与界面展示逻辑。
 */
fun AppNavigationRail(
    selectedKey: String,
    menuItems: List<AppNavigationItemSpec>,
    onSelected: (AppNavigationItemSpec) -> Unit,
    modifier: Modifier = Modifier,
    bottomItem: AppNavigationItemSpec,
) {
    val colors = MaterialTheme.colorScheme
    val tokens = txgjPcTokens()
    // One color serves both the right-edge vertical divider and the bottom horizontal divider:
    // outlineVariant faded by the token's weak-border alpha.
    val dividerColor = colors.outlineVariant.copy(alpha = tokens.state.weakBorderAlpha)

    Surface(
        modifier = modifier
            .width(tokens.layout.navigationRailWidth)
            .fillMaxHeight(),
        color = colors.surface,
        contentColor = colors.onSurfaceVariant,
        tonalElevation = 0.dp,
    ) {
        // The Box lets the vertical divider overlay the column at the end edge instead of taking
        // width beside it; it is declared after the column, so it draws on top.
        Box(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // weight(1f) gives the menu all height left over after the bottom section, which
                // pushes the bottom item to the foot of the rail.
                AppNavigationMenu(
                    selectedKey = selectedKey,
                    items = menuItems,
                    onSelected = onSelected,
                    modifier = Modifier.weight(1f),
                )

                AppNavigationBottom(
                    selectedKey = selectedKey,
                    item = bottomItem,
                    onSelected = onSelected,
                    dividerColor = dividerColor,
                )
            }

            VerticalDivider(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight(),
                color = dividerColor,
            )
        }
    }
}

@Composable
/**
 * 处理 AppNavigationMenu，保持 AppNavigation 的局部状态、交互回调与界面展示逻辑。
 */
private fun AppNavigationMenu(
    selectedKey: String,
    items: List<AppNavigationItemSpec>,
    onSelected: (AppNavigationItemSpec) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.padding(top = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 10dp spacer follows every item, including the last, so three items add 30dp below the
        // 18dp top padding.
        items.forEach { item ->
            val handleSelect = remember(onSelected, item) { { onSelected(item) } }
            // Selection is a plain key comparison. Items that share a key highlight together, and
            // when selectedKey names the bottom item, no menu item is highlighted.
            AppNavigationItem(
                item = item,
                selected = item.key == selectedKey,
                onClick = handleSelect,
            )
            Spacer(modifier = Modifier.height(10.dp))
        }
    }
}

@Composable
/**
 * 处理 AppNavigationBottom，保持 AppNavigation 的局部状态、交互回调与界面展示逻辑。
 */
private fun AppNavigationBottom(
    selectedKey: String,
    item: AppNavigationItemSpec,
    onSelected: (AppNavigationItemSpec) -> Unit,
    dividerColor: Color,
) {
    val tokens = txgjPcTokens()
    Column(
        modifier = Modifier.padding(bottom = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The divider is limited to the token's divider width instead of spanning the whole rail.
        HorizontalDivider(
            modifier = Modifier.width(tokens.layout.navigationDividerWidth),
            color = dividerColor,
        )
        Spacer(modifier = Modifier.height(12.dp))
        // The remember pattern matches the menu items, keeping onClick stable across
        // recompositions.
        val handleSelect = remember(onSelected, item) { { onSelected(item) } }
        AppNavigationItem(
            item = item,
            selected = item.key == selectedKey,
            onClick = handleSelect,
        )
    }
}

@Composable
/**
 * 处理 AppNavigationItem，保持 AppNavigation 的局部状态、交互回调与界面展示逻辑。
 */
private fun AppNavigationItem(
    item: AppNavigationItemSpec,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    // Selected items get a secondaryContainer indicator with onSecondaryContainer content.
    // Unselected items use onSurfaceVariant, which is the same as the rail Surface's contentColor.
    val navColors = NavigationRailItemDefaults.colors(
        selectedIconColor = colors.onSecondaryContainer,
        selectedTextColor = colors.onSecondaryContainer,
        indicatorColor = colors.secondaryContainer,
        unselectedIconColor = colors.onSurfaceVariant,
        unselectedTextColor = colors.onSurfaceVariant,
    )

    // alwaysShowLabel keeps titles visible on unselected items, and maxLines = 1 keeps every item
    // one line tall. The icon's contentDescription reuses the title, so assistive tools read the
    // same text as the label.
    NavigationRailItem(
        selected = selected,
        onClick = onClick,
        icon = {
            Icon(
                imageVector = item.icon,
                contentDescription = item.title,
                modifier = Modifier.size(tokens.layout.navigationIconSize),
            )
        },
        label = {
            Text(
                text = item.title,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        },
        colors = navColors,
        alwaysShowLabel = true,
        modifier = Modifier.width(tokens.layout.navigationItemWidth),
    )
}
