/*
 * Acts as a semantics lambda that sets the accessibility content description used while a shortcut
 * is being recorded, built from the action's title.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

private class CaptureDescription(
    private val action: EditorShortcutAction,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "正在录入${action.title}的快捷键，Esc 取消"
    }
}
