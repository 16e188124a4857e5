package com.ixlatia.txgj.editor.ui

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

// Effect body that moves focus into the rename text field.
internal class RequestRenameFocusAction(
    private val renameFocus: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope goes unused; the requester must already be attached to a focusable.
     */
    override suspend fun invoke(scope: CoroutineScope) { renameFocus.requestFocus() }
}
