package com.ixlatia.txgj.pc.feature.editor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixlatia.txgj.editor.EditorException
import com.ixlatia.txgj.editor.EditorSnapshot
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppOverlayState
import com.ixlatia.txgj.pc.ui.components.ImageResourceManagerSelectionMode
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun chooseOpen(
    document: EditorDocument,
    overlay: AppOverlayState,
    scope: CoroutineScope,
    pickerOpen: MutableState<Boolean>,
    localDialogActive: MutableState<Boolean>,
    messages: AppMessageHostState,
    documents: SnapshotStateList<EditorDocument>,
    working: MutableState<Boolean>,
    confirmation: MutableState<EditorConfirmation>,
    closeRequest: MutableState<EditorCloseRequest>,
    exportDialog: MutableState<Boolean>,
    closeQueueActive: MutableState<Boolean>,
    activeId: MutableState<String>,
    allSessions: ConcurrentHashMap.KeySetView<EditorDocument, Boolean>,
    place: Boolean,
) {
    if (!canStart(scope, localDialogActive, messages, documents, working, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive)) return
    // Both dismissing and picking clear the picker flag, so it never stays set once the resource
    // manager closes.
    setPickerOpen(pickerOpen, true)
    // The limit of 16 matches the cap on open documents in createDocument.
    overlay.showResourceManager(if (place) "置入图片图层" else "图片编辑", ImageResourceManagerSelectionMode.EditorDocument, 16, document.source?.parentFile, onDismiss = {
        setPickerOpen(pickerOpen, false)
    },) { files ->
        setPickerOpen(pickerOpen, false)
        openFiles(document, scope, working, documents, activeId, allSessions, localDialogActive, messages, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive, files, place)
    }
}

private fun createDocument(
    documents: SnapshotStateList<EditorDocument>,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    untitledIndex: MutableIntState,
    allSessions: ConcurrentHashMap.KeySetView<EditorDocument, Boolean>,
    localDialogActive: MutableState<Boolean>,
    messages: AppMessageHostState,
    pickerOpen: MutableState<Boolean>,
    confirmation: MutableState<EditorConfirmation>,
    closeRequest: MutableState<EditorCloseRequest>,
    exportDialog: MutableState<Boolean>,
    closeQueueActive: MutableState<Boolean>,
    activeId: MutableState<String>,
    width: Int,
    height: Int,
) {
    if (!canStart(scope, localDialogActive, messages, documents, working, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive)) return
    // At most 16 documents with content may be open at once.
    if (documents.count { it.session.snapshot.value.hasDocument } >= 16) { showError(scope, messages, EditorException("已打开16个文档，请关闭部分文档后继续。")); return }
    setWorking(working, true)
    scope.launch {
        val document = EditorDocument()
        try {
            var failure: Exception? = null
            try {
                document.session.newDocument(width, height)
                // The untitled number is only used up after newDocument succeeds: index 3 names
                // "未命名-3" and the next is 4.
                val index = untitledIndexValue(untitledIndex); setUntitledIndex(untitledIndex, index + 1); document.name = "未命名-$index"
                addDocument(documents, allSessions, activeId, scope, document)
            } catch (error: Exception) { failure = error }
            // A document that failed to open is released before the error is shown.
            failure?.let { document.session.dispose(); showError(scope, messages, it) }
        } finally {
            // Working is cleared whether the document opened or failed.
            setWorking(working, false)
        }
    }
}

private fun saveAs(
    document: EditorDocument,
    scope: CoroutineScope,
    documents: SnapshotStateList<EditorDocument>,
    pickerOpen: MutableState<Boolean>,
    overlay: AppOverlayState,
    working: MutableState<Boolean>,
    recoveryDirectory: File,
    messages: AppMessageHostState,
    confirmation: MutableState<EditorConfirmation>,
    localDialogActive: MutableState<Boolean>,
    extension: String,
    targetDocument: EditorDocument = document,
    onSaved: (() -> Unit)? = null,
    onCancelled: (() -> Unit)? = null,
) {
    // Every early exit calls onCancelled, so a caller waiting on this save can go on.
    if (!requireClosedLocalDialog(scope, localDialogActive, messages)) { onCancelled?.invoke(); return }
    if (!requireConfirmedEdit(scope, documents, messages)) { onCancelled?.invoke(); return }
    if (busy(documents, working) || isPickerOpen(pickerOpen) || !targetDocument.session.snapshot.value.hasDocument) { onCancelled?.invoke(); return }
    val session = targetDocument.session
    val companion = extension == "psd" || extension == "psb"
    fun go() {
        // Path separators and colons become '-', so the suggested name stays one file name:
        // "a/b:c" with "png" gives "a-b-c.png".
        overlay.showResourceManager(if (companion) "导出完整分层文档" else "导出图片文件", ImageResourceManagerSelectionMode.EditorFile, 1, targetDocument.source?.parentFile, suggestedName = (targetDocument.source?.nameWithoutExtension ?: "未命名").replace('/', '-').replace('\\', '-').replace(':', '-') + ".$extension", extension = extension, onDismiss = { setPickerOpen(pickerOpen, false); onCancelled?.invoke() },) { paths ->
            setPickerOpen(pickerOpen, false)
            setWorking(working, true)
            scope.launch {
                val recoveryFile = runCatching { recoveryFile(recoveryDirectory, targetDocument) }
                // Without a recovery file nothing is saved. Working is cleared here because the
                // finally below is never reached.
                if (recoveryFile.isFailure) { setWorking(working, false); showError(scope, messages, recoveryFile.exceptionOrNull()!!); return@launch }
                try { session.saveAs(paths.first(), recoveryText = EditorRecoveryStore.currentString(recoveryFile.getOrThrow())) }
                catch (error: Exception) { showError(scope, messages, error); return@launch }
                finally { setWorking(working, false) }
                targetDocument.recoveryJournal = recoveryFile.getOrThrow()
                targetDocument.recoveredUpdatedAtEpochMillis = 0L
                // The saved generation and fingerprint only move when the snapshot is Ready;
                // otherwise the previous values stay.
                targetDocument.savedGeneration = (session.snapshot.value as? EditorSnapshot.Ready)?.generation ?: targetDocument.savedGeneration
                targetDocument.savedMutationFingerprint = (session.snapshot.value as? EditorSnapshot.Ready)?.mutationFingerprint ?: targetDocument.savedMutationFingerprint
                targetDocument.name = paths.first().name
                messages.show("已导出：${paths.first().name}", "${if (companion) "分层文档" else "图片文件"}已添加到最近文档")
                onSaved?.invoke()
            }
        }
    }
    // JPEG drops transparency and layers, so it always asks for confirmation.
    val warnings = session.snapshot.value.warnings + if (extension == "jpg") listOf("JPEG 不保留透明背景和图层，将导出合成图片。") else emptyList()
    // With warnings, export waits for the user to confirm; declining counts as cancelled.
    if (warnings.isNotEmpty()) setConfirmation(confirmation, EditorConfirmation("保存兼容性检查", warnings.joinToString("\n") + "\n\n本地保存免费，无需登录。", ::go) { onCancelled?.invoke() }) else go()
}

private fun closeNow(
    documents: SnapshotStateList<EditorDocument>,
    allSessions: ConcurrentHashMap.KeySetView<EditorDocument, Boolean>,
    scope: CoroutineScope,
    activeId: MutableState<String>,
    aiOrigin: MutableState<EditorDocument?>,
    aiJob: MutableState<Job?>,
    preparedAi: MutableState<EditorAiPreparedResult?>,
    aiStatus: MutableState<String?>,
    recoveryDirectory: File,
    document: EditorDocument,
    onClosed: () -> Unit,
) {
    // An unknown document still reports closed, so a caller waiting on onClosed is not left
    // hanging.
    val index = documents.indexOf(document); if (index < 0) { onClosed(); return }
    val active = activeIdValue(activeId) == document.id
    document.discarded = true
    documents.remove(document)
    // Keep one empty tab open so the editor always has a document.
    if (documents.isEmpty()) EditorDocument().also { documents += it; allSessions += it }
    // When another tab was active, selection only moves if that tab is gone. When the closed tab
    // was active, its neighbour at the same index takes over, clamped to the end: closing index 2
    // of 3 selects index 1.
    if (!active) { if (documents.none { it.id == activeIdValue(activeId) }) setActiveId(activeId, documents[index.coerceAtMost(documents.lastIndex)].id) } else setActiveId(activeId, documents[index.coerceAtMost(documents.lastIndex)].id)
    // Pending AI work that started from this document is cancelled and its result and status
    // cleared.
    if (aiOriginValue(aiOrigin) === document) { aiJobValue(aiJob)?.cancel(); setPreparedAi(preparedAi, null); setAiOrigin(aiOrigin, null); setAiStatus(aiStatus, null) }
    // Release runs under NonCancellable, so the closed document is still cleaned up if the scope
    // is cancelled right after closing.
    scope.launch { withContext(NonCancellable) { releaseClosedDocument(document, allSessions, recoveryDirectory) } }
    onClosed()
}
