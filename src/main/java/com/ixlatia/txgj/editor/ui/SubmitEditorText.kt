/*
 * Applies a text spec through the session. On success it closes text editing and drops the pending
 * text position. On failure it records an error message.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState

import com.ixlatia.txgj.editor.EditorSession
import com.ixlatia.txgj.editor.EditorTextSpec

import java.util.concurrent.CancellationException

internal suspend fun submitEditorText(
    session: EditorSession,
    spec: EditorTextSpec,
    tools: EditorToolState,
    editText: MutableState<Boolean>,
    textSubmitError: MutableState<String?>,
    textSubmitting: MutableState<Boolean>
) {
    // Cancellation is rethrown so it never shows up as an error. Other failures leave editing open
    // with the exception's message or a fixed fallback. The submitting flag is cleared in every
    // case.
    try { session.addOrUpdateText(spec); editText.value = false; tools.textPosition = null }
    catch (error: CancellationException) { throw error }
    catch (error: Exception) { textSubmitError.value = error.message ?: "应用失败，请重试。" }
    finally { textSubmitting.value = false }
}
