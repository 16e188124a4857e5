/*
 * Asks the target document's session to cancel the pending edit by its token, and shows any
 * exception from that call as an error message instead of letting it propagate.
 */
package com.ixlatia.txgj.pc.feature.editor

import com.ixlatia.txgj.editor.EditorPendingEdit
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import kotlinx.coroutines.CoroutineScope

internal suspend fun cancelTargetPendingEdit(
    target: EditorDocument,
    pending: EditorPendingEdit,
    scope: CoroutineScope,
    messages: AppMessageHostState,
) {
    try {
        target.session.cancelPendingEdit(pending.token)
    } catch (error: Exception) {
        showError(scope, messages, error)
    }
}
