/*
 * Replaces a smart-object layer's content from a file through the document's session.
 */
package com.ixlatia.txgj.pc.feature.editor

import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal suspend fun replaceSmartObject(
    target: EditorDocument,
    layerId: String,
    file: File,
    scope: CoroutineScope,
    messages: AppMessageHostState,
) {
    // Any exception is passed to showError with the scope and message host, so the caller returns
    // normally.
    try {
        target.session.replaceSmartObject(layerId, file)
    } catch (failure: Exception) {
        showError(scope, messages, failure)
    }
}
