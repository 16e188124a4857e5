/*
 * Runs a record rename and turns its outcome into state and a message. On success renameFile is
 * cleared; on failure the error text goes into renameError. Either way busy is reset before the
 * message is shown.
 */
package com.ixlatia.txgj.pc.feature.records

import androidx.compose.runtime.MutableState
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import java.io.File
import java.nio.file.Path
import kotlinx.coroutines.sync.Mutex

// Releases the operation lock and clears the busy flag once the rename finishes.
internal suspend fun renameRecordFileAction(
    source: Path,
    target: Path,
    originals: List<Path>,
    updateRecord: suspend (Path, Path) -> Unit,
    operationMutex: Mutex,
    renameFile: MutableState<File?>,
    renameError: MutableState<String?>,
    busy: MutableState<Boolean>,
    messageHost: AppMessageHostState
) {
    val feedback = try {
        renameRecordResultFile(source, target, originals, updateRecord)
        // This runs only after the rename and the record update both succeed.
        renameFile.value = null
        RecordFileFeedback("已重命名", AppMessageType.Success)
    } catch (error: Exception) {
        // Cancellation propagates instead of showing as a rename error, but finally still unlocks.
        rethrowIfCancellation(error)
        val message = error.localizedMessage ?: "重命名失败"
        renameError.value = message
        RecordFileFeedback(message, AppMessageType.Error)
    } finally {
        busy.value = false
        // The caller must already hold operationMutex, since unlocking an unlocked Mutex throws.
        operationMutex.unlock()
    }
    // The message is shown only after the lock is released.
    messageHost.showMessage(feedback.message, feedback.type)
}
