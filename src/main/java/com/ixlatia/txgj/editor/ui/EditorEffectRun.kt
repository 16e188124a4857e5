/*
 * Runs one editor command through the current execute callback and then the applied callback,
 * records an error message on failure, and always resets the applying flag.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.State
import com.ixlatia.txgj.editor.EditorCommand
import java.util.concurrent.CancellationException

internal suspend fun runEditorEffect(
    command: EditorCommand,
    state: EditorEffectSubmission,
    executeCallback: State<suspend (EditorCommand) -> Unit>,
    appliedCallback: State<() -> Unit>,
    clearCallback: State<() -> Unit>,
) {
    try {
        executeCallback.value(command)
        appliedCallback.value()
    } catch (exception: CancellationException) {
        clearCallback.value()
        throw exception
    } catch (exception: Exception) {
        // A null or blank message falls back to the fixed text.
        state.error = exception.message?.takeIf { it.isNotBlank() }
            ?: "\u5e94\u7528\u5931\u8d25\uff0c\u8bf7\u8c03\u6574\u53c2\u6570\u540e\u91cd\u8bd5\u3002"
        clearCallback.value()
    } finally {
        // Runs on success, failure and cancellation alike.
        state.applying = false
    }
}
