/*
 * Requests canvas focus by bumping a counter on the tool state, but only when a document is open,
 * the host dialog is closed and none of the nine passed panel flags is set.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState

/** 只有无其它弹层时才给画布焦点。 */
internal suspend fun focusCanvasIfIdle(
    hasDocument: Boolean,
    hostDialogOpen: Boolean,
    tools: EditorToolState,
    editText: MutableState<Boolean>,
    showColor: MutableState<Boolean>,
    showNew: MutableState<Boolean>,
    showHelp: MutableState<Boolean>,
    showWarnings: MutableState<Boolean>,
    showAdjustment: MutableState<Boolean>,
    showFilter: MutableState<Boolean>,
    showShortcutSettings: MutableState<Boolean>,
    showDisplaySettings: MutableState<Boolean>,
) {
    // Incrementing gives each request a new value, so a repeated request is still a change.
    if (hasDocument && !hostDialogOpen && !editText.value && !showColor.value && !showNew.value && !showHelp.value && !showWarnings.value && !showAdjustment.value && !showFilter.value && !showShortcutSettings.value && !showDisplaySettings.value) tools.focusCanvasRequest++
}
