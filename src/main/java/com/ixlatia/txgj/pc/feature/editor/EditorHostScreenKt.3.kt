package com.ixlatia.txgj.pc.feature.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppOverlayState
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Close dialog of the editor host screen: save, cancel and close buttons for a pending close request.
// Members used here but declared elsewhere in the class:
//   private fun setCloseRequest(closeRequest: MutableState<EditorCloseRequest?>, request: EditorCloseRequest?)
//   private fun closeNow(documents: SnapshotStateList<EditorDocument>, allSessions: ConcurrentHashMap.KeySetView<*, *>, scope: CoroutineScope, activeId: MutableState<*>, aiOrigin: MutableState<*>, aiJob: MutableState<*>, preparedAi: MutableState<*>, aiStatus: MutableState<*>, recoveryDirectory: File, document: EditorDocument, after: () -> Unit)
//   private fun saveAs(document: EditorDocument, scope: CoroutineScope, documents: SnapshotStateList<EditorDocument>, pickerOpen: MutableState<Boolean>, overlay: AppOverlayState, working: MutableState<Boolean>, recoveryDirectory: File, messages: AppMessageHostState, confirmation: MutableState<*>, localDialogActive: MutableState<Boolean>, format: String, sourceDocument: EditorDocument, onSaved: () -> Unit, onCancel: () -> Unit)

@Composable
fun EditorCloseRequestDialogs(
    closeRequest: MutableState<EditorCloseRequest?>,
    document: EditorDocument,
    documents: SnapshotStateList<EditorDocument>,
    pickerOpen: MutableState<Boolean>,
    activeId: MutableState<String>,
    aiOrigin: MutableState<AssistantInvocationOrigin?>,
    aiJob: MutableState<Job?>,
    preparedAi: MutableState<AppliedAiHistory?>,
    aiStatus: MutableState<String>,
    scope: CoroutineScope,
    overlay: AppOverlayState,
    working: MutableState<Boolean>,
    recoveryDirectory: File,
    allSessions: ConcurrentHashMap.KeySetView<*, *>,
    localDialogActive: MutableState<Boolean>,
    messages: AppMessageHostState,
    confirmation: MutableState<*>,
) {
    val closeButtons = @Composable { request: EditorCloseRequest ->
        val onCancel = remember(request) { {
            // The dialog is cleared before request.cancel runs, so any state the cancel callback
            // sets is not hidden behind this dialog.
            setCloseRequest(closeRequest, null)
            request.cancel()
        } }
        TextButton(onClick = onCancel) { Text("取消") }
        val onClose = remember(allSessions, scope, recoveryDirectory, request) {
            {
            // Choosing close discards unsaved changes: closeNow runs with no save, then
            // request.after.
            setCloseRequest(closeRequest, null)
            closeNow(
                documents, allSessions, scope, activeId, aiOrigin, aiJob,
                preparedAi, aiStatus, recoveryDirectory, request.document, request.after
            )
            }
        }
        TextButton(onClick = onClose) { Text("关闭") }
    }

    val saveButton = @Composable {
            request: EditorCloseRequest,
            document: EditorDocument,
    ->
        val onSave = remember(request, document, scope, messages, overlay, recoveryDirectory, allSessions) {
            {
            // The request is cleared before saving starts, so the dialog leaves composition and
            // cannot trigger the save a second time.
            setCloseRequest(closeRequest, null)
            // Keep PSB when either the current file or the original source is PSB
            val format = when {
                // A null current file yields a null extension, which compares unequal, so the
                // check falls through to the source. The comparison ignores case: current "a.psd"
                // with source "b.PSB" still saves as "psb".
                request.document.session.currentFile.value?.extension.equals("psb", true) -> "psb"
                request.document.source?.extension.equals("psb", true) -> "psb"
                else -> "psd"
            }
            // The close only happens after a successful save; if the save is abandoned,
            // request.cancel runs and the document stays open.
            saveAs(
                document, scope, documents, pickerOpen, overlay, working,
                recoveryDirectory, messages, confirmation, localDialogActive, format, request.document,
                {
                    closeNow(
                        documents,
                        allSessions,
                        scope,
                        activeId,
                        aiOrigin,
                        aiJob,
                        preparedAi,
                        aiStatus,
                        recoveryDirectory,
                        request.document,
                        request.after,
                    )
                },
                request.cancel,
            )
            }
        }
        TextButton(onClick = onSave) {
            Text("保存")
        }
    }

    // The dialog is shown only while a close request is pending, and the empty onDismissRequest
    // means tapping outside or pressing back leaves it open; only a button ends it.
    closeRequest.value?.let { request ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text("保存“${request.document.name}”？") },
            text = { Text("“${request.document.name}”有尚未保存的修改。要先保存、放弃修改，还是取消关闭？") },
            confirmButton = { saveButton(request, document) },
            dismissButton = {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    closeButtons(request)
                }
            },
        )
    }

}
