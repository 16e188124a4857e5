package com.ixlatia.txgj.pc.feature.editor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixlatia.txgj.editor.EditorPreflightException
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Returns whether a new action may start; warns the user when another operation is still pending.
private fun canStart(
    scope: CoroutineScope,
    localDialogActive: MutableState<Boolean>,
    messages: AppMessageHostState,
    documents: SnapshotStateList<EditorDocument>,
    working: MutableState<Boolean>,
    pickerOpen: MutableState<Boolean>,
    confirmation: MutableState<EditorConfirmation?>,
    closeRequest: MutableState<EditorCloseRequest?>,
    exportDialog: MutableState<Boolean>,
    closeQueueActive: MutableState<Boolean>
): Boolean {
    if (!requireClosedLocalDialog(scope, localDialogActive, messages)) return false
    if (!requireConfirmedEdit(scope, documents, messages)) return false
    if (isBusy(documents, working) || isPickerOpen(pickerOpen) || getConfirmation(confirmation) != null || getCloseRequest(closeRequest) != null || isExportDialogOpen(exportDialog) || isCloseQueueActive(closeQueueActive)) {
        // The warning is shown asynchronously, and the function returns false without waiting for
        // it.
        scope.launch {
            messages.showMessage("请先完成当前操作。", AppMessageType.Warning)
        }
        return false
    }
    return true
}

// Adds the document and makes it active; documents that never had content are closed and disposed.
private fun addDocument(documents: SnapshotStateList<EditorDocument>, allSessions: ConcurrentHashMap.KeySetView<EditorDocument, Boolean>, activeId: MutableState<String>, scope: CoroutineScope, document: EditorDocument) {
    // Collected before the new document is added, so the new document is never removed here, even
    // if it has no content yet.
    val emptyDocuments = documents.filter { !it.session.snapshot.value.hasDocument }
    allSessions += document
    documents += document
    setActiveId(activeId, document.id)
    emptyDocuments.forEach { empty ->
        documents -= empty
        // The document leaves the visible list right away, but it stays in allSessions until
        // dispose finishes.
        scope.launch {
            empty.session.dispose()
            allSessions -= empty
        }
    }
}

private suspend fun ask(confirmation: MutableState<EditorConfirmation?>, title: String, message: String): Boolean {
    val result = CompletableDeferred<Boolean>()
    setConfirmation(confirmation, EditorConfirmation(
        title = title,
        message = message,
        onConfirm = { result.complete(true) },
        onCancel = { result.complete(false) }
    ))
    return try {
        result.await()
    } finally {
        setConfirmation(confirmation, null)
    }
}

// Opens the file in a fresh document; on a preflight report the user decides whether to continue.
// Returns null when the user declines; the session is disposed on any failure.
private suspend fun openCandidate(confirmation: MutableState<EditorConfirmation?>, file: File): EditorDocument? {
    val candidate = EditorDocument()
    try {
        try {
            candidate.session.open(file)
        } catch (error: EditorPreflightException) {
            val accepted = ask(
                confirmation,
                "导入兼容性报告 · ${file.name}",
                error.warnings.joinToString("\n") + "\n\n继续后仅编辑受支持内容，保存时会再次检查。"
            )
            if (!accepted) {
                candidate.session.dispose()
                return null
            }
            // Runs only after the user accepts the report.
            candidate.session.open(file, keepUnsupportedBaseline = true)
        }
        // Source and name are set only after an open succeeds.
        candidate.source = file
        candidate.name = file.name
        return candidate
    } catch (error: Exception) {
        candidate.session.dispose()
        throw error
    }
}
