/*
 * Saves an editor session to a new file, either layered through the session or as a flattened
 * JPEG/PNG export. It works out the output path, rejects the imported source and files open in
 * other documents, then saves and reports the result. Afterwards the session's dirty flag picks
 * which callback runs.
 */
package com.ixlatia.txgj.pc.feature.editor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixlatia.txgj.editor.EditorImageFormat
import com.ixlatia.txgj.editor.EditorSession
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun saveAs(
    layered: Boolean,
    target: File,
    format: String,
    targetDocument: EditorDocument,
    documents: SnapshotStateList<EditorDocument>,
    targetSession: EditorSession,
    scope: CoroutineScope,
    after: (() -> Unit)?,
    onCancelled: (() -> Unit)?,
    recoveryDirectory: File,
    messages: AppMessageHostState,
    working: MutableState<Boolean>
) {
    try {
        // A layered save keeps a psd or psb extension from the chosen file; otherwise the given
        // format wins, so layered to a.psb saves as psb.
        val saveFormat = if (layered && target.extension.lowercase() in setOf("psd", "psb")) {
            target.extension.lowercase()
        } else {
            format
        }
        // When the extension differs, the format is appended: photo.png saved as jpg becomes
        // photo.png.jpg.
        val output = if (target.extension.equals(saveFormat, true)) target else File(target.parentFile, target.name + "." + saveFormat)
        // Canonical files are compared so that a differently spelled path to the imported source
        // is still rejected.
        require(output.canonicalFile != targetDocument.source?.canonicalFile) { "请另存为新文件，保留导入原图。" }
        // No other open document may already point at the output file.
        require(documents.none { it !== targetDocument && (it.source?.canonicalFile == output.canonicalFile || it.session.currentFile.value?.canonicalFile == output.canonicalFile) }) { "此文件已在其他文档中打开，请选择新的保存位置。" }
        if (layered) {
            // The second argument selects the psb variant.
            targetSession.savePsd(output, saveFormat == "psb", true)
            targetDocument.name = output.name
            withContext(Dispatchers.IO) { clearSaveRecovery(targetDocument, recoveryDirectory) }
        } else {
            targetSession.exportImage(output, if (format == "jpg") EditorImageFormat.Jpeg else EditorImageFormat.Png)
        }
        scope.launch { showSavedMessage(messages, output) }
        working.value = false
        // Only a session left clean by the save runs the follow-up; a still-dirty session runs the
        // cancel callback instead.
        if (!targetSession.snapshot.value.dirty) after?.invoke() else onCancelled?.invoke()
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the generic handler below does not report it as an error.
        throw cancelled
    } catch (failure: Exception) {
        showError(scope, messages, failure)
        onCancelled?.invoke()
    } finally {
        working.value = false
    }
}
