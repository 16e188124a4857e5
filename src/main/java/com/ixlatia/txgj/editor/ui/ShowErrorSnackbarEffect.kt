package com.ixlatia.txgj.editor.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State

import com.ixlatia.txgj.editor.EditorSession

import kotlinx.coroutines.CoroutineScope

internal class ShowErrorSnackbarEffect(
    private val errorState: State<String?>,
    private val snackbarHostState: SnackbarHostState,
    private val session: EditorSession
) : suspend (CoroutineScope) -> Unit {
    // Shows the pending error message, then clears it once the snackbar is done.
    override suspend fun invoke(scope: CoroutineScope) {
        // A null error shows nothing and leaves the state untouched.
        errorState.value?.let {
            snackbarHostState.showSnackbar(it)
            // If showSnackbar is cancelled, this line is skipped and the error stays set.
            session.clearError()
        }
    }
}
