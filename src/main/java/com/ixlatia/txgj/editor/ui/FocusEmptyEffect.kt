/*
 * A suspending effect that requests focus on emptyFocus only when neither the host dialog nor the
 * local dialog is open.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

internal class FocusEmptyEffect(
    private val hostDialogOpen: Boolean,
    private val localDialogOpen: Boolean,
    private val emptyFocus: FocusRequester
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Both dialog flags are fixed at construction and not read again.
        if (!hostDialogOpen && !localDialogOpen) {
            emptyFocus.requestFocus()
        }
    }
}
