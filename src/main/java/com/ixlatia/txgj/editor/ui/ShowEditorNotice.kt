/*
 * Shows any pending notice in the snackbar, then clears it on the session. The notice is cleared
 * only after showSnackbar returns. A null notice does nothing.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State

import com.ixlatia.txgj.editor.EditorSession

internal suspend fun showEditorNotice(notice: State<String?>, snackbar: SnackbarHostState, session: EditorSession) {
    val message = notice.value ?: return
    snackbar.showSnackbar(message)
    session.clearNotice()
}
