/*
 * Bundles an input-enabled flag with focus and key callbacks; by default input is off, focus
 * changes are ignored and no key is consumed.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.ui.input.key.KeyEvent

internal class EditorNonTextShortcutContext(
    val inputEnabled: Boolean = false,
    val onFocusChanged: (Any, Boolean) -> Unit = { _, _ -> },
    val onKeyEvent: (KeyEvent) -> Boolean = { false },
)
