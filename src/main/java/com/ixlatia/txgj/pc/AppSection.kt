/*
 * Defines the three shell sections, each with the title and outlined Material icon used for its
 * navigation item.
 */
package com.ixlatia.txgj.pc

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class AppSection(val title: String, val icon: ImageVector) {
    Home("首页", Icons.Outlined.Home),
    Records("记录", Icons.Outlined.History),
    Settings("设置", Icons.Outlined.Settings)
}
