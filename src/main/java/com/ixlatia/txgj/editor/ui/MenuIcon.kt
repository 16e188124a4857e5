/*
 * Draws a 16 dp vertical-dots icon that opens one action's shortcut options, with a content
 * description built from the action's title so screen readers can name the menu.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class MenuIcon(
    private val action: EditorShortcutAction,
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Outlined.MoreVert,
            contentDescription = "${action.title}的快捷键选项",
            modifier = Modifier.size(16.dp),
        )
    }
}
