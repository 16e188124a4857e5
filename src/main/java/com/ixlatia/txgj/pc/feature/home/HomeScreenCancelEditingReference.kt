/*
 * Wraps cancelEditing and the draft and save-error states into a no-argument callback.
 */
package com.ixlatia.txgj.pc.feature.home

import androidx.compose.runtime.MutableState

private class HomeScreenCancelEditingReference(
    private val favoriteDraftState: MutableState<List<String>>,
    private val saveErrorState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        cancelEditing(
            favoriteDraftState = favoriteDraftState,
            saveErrorState = saveErrorState,
        )
    }
}
