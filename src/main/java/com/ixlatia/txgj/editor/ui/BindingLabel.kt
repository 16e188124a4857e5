/*
 * Renders the current binding of one shortcut action as single-line small text, looking it up in
 * the pending draft map through binding and formatting it with shortcuts.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow

private class BindingLabel(
    private val shortcuts: EditorShortcuts,
    private val action: EditorShortcutAction,
    private val draft: MutableState<Map<EditorShortcutAction, EditorKeyChord?>>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Any blank formatted result falls back to the fixed placeholder label, so the row never
        // shows empty text.
        val value = shortcuts.format(binding(shortcuts, draft, action)).ifBlank { "未设置" }
        Text(
            text = value,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
