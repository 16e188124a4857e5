package com.ixlatia.txgj.pc.feature.editor

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppOverlayState
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// This excerpt holds part of the editor host's top-level helpers: the close requests for
// documents, the close-all and close-others actions, the export buttons, and the confirmation
// and close-request dialog content. Members used here but declared in other parts of the file:
//   private fun setConfirmation(confirmation: MutableState<EditorConfirmation?>, value: EditorConfirmation?)
//   private fun setCloseRequest(closeRequest: MutableState<EditorCloseRequest?>, value: EditorCloseRequest?)
//   private fun setExportDialog(exportDialog: MutableState<Boolean>, value: Boolean)
//   requestClose, closeDocuments, saveAs

private fun requestCloseTab(
    documents: SnapshotStateList<EditorDocument>,
    scope: CoroutineScope,
    pickerOpen: MutableState<Boolean>,
    confirmation: MutableState<EditorConfirmation?>,
    closeRequest: MutableState<EditorCloseRequest?>,
    closeQueueActive: MutableState<Boolean>,
    activeId: MutableState<String?>,
    allSessions: ConcurrentHashMap.KeySetView<*, *>,
    aiOrigin: MutableState<*>,
    aiJob: MutableState<Job?>,
    preparedAi: MutableState<*>,
    aiStatus: MutableState<*>,
    recoveryDirectory: File,
    localDialogActive: MutableState<Boolean>,
    messages: AppMessageHostState,
    working: MutableState<Boolean>,
    document: EditorDocument
) {
    // Forwards unchanged to requestClose with the tab's document, so tab closes follow the same
    // confirmation and recovery path as other close requests.
    requestClose(
        documents,
        scope,
        pickerOpen,
        confirmation,
        closeRequest,
        closeQueueActive,
        activeId,
        allSessions,
        aiOrigin,
        aiJob,
        preparedAi,
        aiStatus,
        recoveryDirectory,
        localDialogActive,
        messages,
        working,
        document
    )
}

/**
 * An id not found among the open documents does nothing, with no message and no close request.
 */
private fun requestCloseDocument(
    id: String,
    documents: SnapshotStateList<EditorDocument>,
    scope: CoroutineScope,
    pickerOpen: MutableState<Boolean>,
    confirmation: MutableState<EditorConfirmation?>,
    closeRequest: MutableState<EditorCloseRequest?>,
    closeQueueActive: MutableState<Boolean>,
    activeId: MutableState<String?>,
    allSessions: ConcurrentHashMap.KeySetView<*, *>,
    aiOrigin: MutableState<*>,
    aiJob: MutableState<Job?>,
    preparedAi: MutableState<*>,
    aiStatus: MutableState<*>,
    recoveryDirectory: File,
    localDialogActive: MutableState<Boolean>,
    messages: AppMessageHostState,
    working: MutableState<Boolean>,
) { documents.firstOrNull { it.id == id }?.let { requestClose(documents, scope, pickerOpen, confirmation, closeRequest, closeQueueActive, activeId, allSessions, aiOrigin, aiJob, preparedAi, aiStatus, recoveryDirectory, localDialogActive, messages, working, it) } }
private fun closeOthers(
    targetId: String,
    documents: SnapshotStateList<EditorDocument>,
    scope: CoroutineScope,
    localDialogActive: MutableState<Boolean>,
    messages: AppMessageHostState,
    working: MutableState<Boolean>,
    pickerOpen: MutableState<Boolean>,
    confirmation: MutableState<EditorConfirmation?>,
    closeRequest: MutableState<EditorCloseRequest?>,
    exportDialog: MutableState<Boolean>,
    closeQueueActive: MutableState<Boolean>,
    activeId: MutableState<String?>,
    onBusyChange: (Boolean) -> Unit,
    allSessions: ConcurrentHashMap.KeySetView<*, *>,
    aiOrigin: MutableState<*>,
    aiJob: MutableState<Job?>,
    preparedAi: MutableState<*>,
    aiStatus: MutableState<*>,
    recoveryDirectory: File,
) {
    val targets = documents.filterNot { it.id == targetId }
    // An unknown targetId returns before anything closes, so a stale tab id never falls through to
    // closing every document. The targets list computed above is then unused.
    if (!documents.any { it.id == targetId }) return
    // The kept document's id goes to closeDocuments as the final argument, while targets holds
    // every other open document.
    closeDocuments(scope, localDialogActive, messages, documents, working, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive, activeId, onBusyChange, allSessions, aiOrigin, aiJob, preparedAi, aiStatus, recoveryDirectory, targets, targetId)
}

/**
 * Passes a toList() copy, so documents removed from the live list while closing do not change the
 * set being closed. An empty list is passed through as is.
 */
private fun closeAllDocuments(
    documents: SnapshotStateList<EditorDocument>,
    scope: CoroutineScope,
    localDialogActive: MutableState<Boolean>,
    messages: AppMessageHostState,
    working: MutableState<Boolean>,
    pickerOpen: MutableState<Boolean>,
    confirmation: MutableState<EditorConfirmation?>,
    closeRequest: MutableState<EditorCloseRequest?>,
    exportDialog: MutableState<Boolean>,
    closeQueueActive: MutableState<Boolean>,
    activeId: MutableState<String?>,
    onBusyChange: (Boolean) -> Unit,
    allSessions: ConcurrentHashMap.KeySetView<*, *>,
    aiOrigin: MutableState<*>,
    aiJob: MutableState<Job?>,
    preparedAi: MutableState<*>,
    aiStatus: MutableState<*>,
    recoveryDirectory: File,
) { closeDocuments(scope, localDialogActive, messages, documents, working, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive, activeId, onBusyChange, allSessions, aiOrigin, aiJob, preparedAi, aiStatus, recoveryDirectory, documents.toList()) }

@Composable
private fun ExportPngButton(document: EditorDocument, scope: CoroutineScope, messages: AppMessageHostState, overlay: AppOverlayState, recoveryDirectory: File, exportDialog: MutableState<Boolean>, documents: SnapshotStateList<EditorDocument>, pickerOpen: MutableState<Boolean>, working: MutableState<Boolean>, confirmation: MutableState<EditorConfirmation?>, localDialogActive: MutableState<Boolean>) {
    // The export dialog is cleared before saveAs starts. The format is fixed by the extension
    // string passed last.
    TextButton(onClick = { setExportDialog(exportDialog, false); saveAs(document, scope, documents, pickerOpen, overlay, working, recoveryDirectory, messages, confirmation, localDialogActive, "png") }) { Text(txgjString(Res.string.action_export_png)) }
}

@Composable
private fun ExportJpgButton(document: EditorDocument, scope: CoroutineScope, messages: AppMessageHostState, overlay: AppOverlayState, recoveryDirectory: File, exportDialog: MutableState<Boolean>, documents: SnapshotStateList<EditorDocument>, pickerOpen: MutableState<Boolean>, working: MutableState<Boolean>, confirmation: MutableState<EditorConfirmation?>, localDialogActive: MutableState<Boolean>) {
    // Same as the PNG button except for the "jpg" extension passed to saveAs.
    TextButton(onClick = { setExportDialog(exportDialog, false); saveAs(document, scope, documents, pickerOpen, overlay, working, recoveryDirectory, messages, confirmation, localDialogActive, "jpg") }) { Text(txgjString(Res.string.action_export_jpg)) }
}

/**
 * The state is cleared before the request's own cancel() runs. A callback that sets a new
 * confirmation therefore keeps it instead of having it wiped by the clear.
 */
private fun EditorConfirmation.cancel(confirmation: MutableState<EditorConfirmation?>) { setConfirmation(confirmation, null); cancel() }
@Composable
private fun ConfirmButton(request: EditorConfirmation, confirmation: MutableState<EditorConfirmation?>) { TextButton(onClick = { setConfirmation(confirmation, null); request.confirm() }) { Text(txgjString(Res.string.action_confirm)) } }
@Composable
private fun CancelButton(request: EditorConfirmation, confirmation: MutableState<EditorConfirmation?>) { TextButton(onClick = { setConfirmation(confirmation, null); request.cancel() }) { Text(txgjString(Res.string.action_cancel)) } }
@Composable
private fun ConfirmationTitle(request: EditorConfirmation) { Text(request.title) }
@Composable
private fun ConfirmationText(request: EditorConfirmation) { Text(request.text) }
/**
 * Clears the pending close request before its own cancel() runs, so a new request set by the
 * callback is not erased.
 */
private fun EditorCloseRequest.cancel(closeRequest: MutableState<EditorCloseRequest?>) { setCloseRequest(closeRequest, null); cancel() }
