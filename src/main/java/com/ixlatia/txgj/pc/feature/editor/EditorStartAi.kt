/*
 * Runs an AI enhancement for a document's session and hands the prepared result to the placement
 * step. Preparation streams progress text into aiStatus, and the result is stored in preparedAi
 * before chooseAiPlacement receives it together with the document list and dialog states.
 * Cancellation leaves an explanatory status and propagates. Any other failure puts its message in
 * the status and shows an error. The job reference is cleared on every exit.
 */
package com.ixlatia.txgj.pc.feature.editor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixlatia.txgj.pc.appshell.RecordsDependencies
import com.ixlatia.txgj.pc.appshell.WorkbenchDependencies
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun startAi(
    origin: EditorDocument,
    dependencies: WorkbenchDependencies,
    records: RecordsDependencies,
    aiStatus: MutableState<String?>,
    preparedAi: MutableState<EditorAiPreparedResult?>,
    documents: SnapshotStateList<EditorDocument>,
    scope: CoroutineScope,
    aiJob: MutableState<Job?>,
    aiOrigin: MutableState<EditorDocument?>,
    document: EditorDocument,
    activeId: MutableState<String>,
    confirmation: MutableState<EditorConfirmation?>,
    messages: AppMessageHostState,
    localDialogActive: MutableState<Boolean>,
    working: MutableState<Boolean>,
    pickerOpen: MutableState<Boolean>,
    closeRequest: MutableState<EditorCloseRequest?>,
    exportDialog: MutableState<Boolean>,
    closeQueueActive: MutableState<Boolean>
) {
    try {
        val session = origin.session
        // Each progress message from preparation replaces the current status text as it arrives.
        val prepared = prepareEditorAiEnhancement(
            session,
            dependencies,
            records,
            { aiStatus.value = it }
        )
        // The result is published before placement starts, because placement also receives this
        // state.
        preparedAi.value = prepared
        chooseAiPlacement(
            documents,
            scope,
            aiOrigin,
            document,
            activeId,
            preparedAi,
            aiStatus,
            confirmation,
            localDialogActive,
            messages,
            working,
            pickerOpen,
            closeRequest,
            exportDialog,
            closeQueueActive,
            prepared
        )
    } catch (cancelled: CancellationException) {
        // The status tells the user that waiting stopped while already submitted tasks remain
        // visible in the processing records.
        aiStatus.value = "已停止等待；已提交任务可在处理记录中查看。"
        throw cancelled
    } catch (failure: Exception) {
        aiStatus.value = failure.message
        showError(scope, messages, failure)
    } finally {
        // This runs after success, failure and cancellation alike, so the stored job never
        // outlives this call.
        aiJob.value = null
    }
}
