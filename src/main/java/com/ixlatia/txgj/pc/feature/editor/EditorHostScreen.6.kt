package com.ixlatia.txgj.pc.feature.editor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun requestClose(
    documents: SnapshotStateList<EditorDocument>,
    scope: CoroutineScope,
    pickerOpen: MutableState<Boolean>,
    confirmation: MutableState<EditorConfirmation?>,
    closeRequest: MutableState<EditorCloseRequest?>,
    closeQueueActive: MutableState<Boolean>,
    activeId: MutableState<String>,
    allSessions: ConcurrentHashMap.KeySetView<EditorDocument, Boolean>,
    aiOrigin: MutableState<EditorDocument?>,
    aiJob: MutableState<Job?>,
    preparedAi: MutableState<EditorAiPreparedResult?>,
    aiStatus: MutableState<String>,
    recoveryDirectory: File,
    localDialogActive: MutableState<Boolean>,
    messages: AppMessageHostState,
    working: MutableState<Boolean>,
    closing: EditorDocument,
    after: () -> Unit = {},
    onCancelled: () -> Unit = {},
    fromQueue: Boolean = false
) {
    // A document that is already gone counts as closed, so the continuation still runs and a queue
    // moves on to its next entry.
    if (!documents.contains(closing)) {
        after()
        return
    }
    if (!requireClosedLocalDialog(scope, localDialogActive, messages)) {
        onCancelled()
        return
    }
    if (!requireConfirmedEdit(scope, documents, messages)) {
        onCancelled()
        return
    }
    // && binds tighter than ||, so an active close queue blocks only closes that did not come from
    // the queue itself; the queue's own steps pass.
    if (busy(documents, working) || pickerOpen.value || confirmation.value != null ||
        closeRequest.value != null || closeQueueActive.value && !fromQueue
    ) {
        onCancelled()
        return
    }
    val current = closing.session.snapshot.value
    if (current.dirty) {
        // A dirty document becomes active so the prompt refers to the visible tab; the old id is
        // kept so cancelling can restore it.
        val previousActiveId = activeId.value
        activeId.value = closing.id
        closeRequest.value = EditorCloseRequest(
            closing,
            after,
            {
                // Return to the previously active document when closing is cancelled.
                if (documents.any { it.id == previousActiveId }) {
                    activeId.value = previousActiveId
                }
                onCancelled()
            }
        )
    } else {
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
            closing,
            after
        )
    }
}

private fun closeDocuments(
    scope: CoroutineScope,
    localDialogActive: MutableState<Boolean>,
    messages: AppMessageHostState,
    documents: SnapshotStateList<EditorDocument>,
    working: MutableState<Boolean>,
    pickerOpen: MutableState<Boolean>,
    confirmation: MutableState<EditorConfirmation?>,
    closeRequest: MutableState<EditorCloseRequest?>,
    exportDialog: MutableState<Boolean>,
    closeQueueActive: MutableState<Boolean>,
    activeId: MutableState<String>,
    onBusyChange: (Boolean) -> Unit,
    allSessions: ConcurrentHashMap.KeySetView<EditorDocument, Boolean>,
    aiOrigin: MutableState<EditorDocument?>,
    aiJob: MutableState<Job?>,
    preparedAi: MutableState<EditorAiPreparedResult?>,
    aiStatus: MutableState<String>,
    recoveryDirectory: File,
    candidates: List<EditorDocument>,
    keepId: String? = null,
    after: () -> Unit = {}
) {
    if (!canStart(
            scope,
            localDialogActive,
            messages,
            documents,
            working,
            pickerOpen,
            confirmation,
            closeRequest,
            exportDialog,
            closeQueueActive
        )
    ) return
    // Set before the queue is built so that any other close or start request is refused until the
    // queue finishes.
    closeQueueActive.value = true
    // Entries without a loaded document are skipped. This is a separate list, so removing
    // documents while the queue runs leaves it unchanged.
    val queue = candidates.filter { it.session.snapshot.value.hasDocument }.toList()
    // Mutable holders shared across the queue's callbacks, which keep the position and completion
    // state between steps.
    val index = Ref.IntRef().apply { element = 0 }
    val finished = Ref.BooleanRef().apply { element = false }
    next(
        finished,
        index,
        queue,
        documents,
        keepId,
        after,
        closeQueueActive,
        activeId,
        onBusyChange,
        localDialogActive,
        scope,
        pickerOpen,
        confirmation,
        closeRequest,
        allSessions,
        aiOrigin,
        aiJob,
        preparedAi,
        aiStatus,
        recoveryDirectory,
        working,
        messages
    )
}

// Closes every open document before running the given action.
private fun guardExit(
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
    activeId: MutableState<String>,
    onBusyChange: (Boolean) -> Unit,
    allSessions: ConcurrentHashMap.KeySetView<EditorDocument, Boolean>,
    aiOrigin: MutableState<EditorDocument?>,
    aiJob: MutableState<Job?>,
    preparedAi: MutableState<EditorAiPreparedResult?>,
    aiStatus: MutableState<String>,
    recoveryDirectory: File,
    action: () -> Unit
) {
    // A copy of the open documents is queued, and the action runs as the queue's final
    // continuation.
    closeDocuments(
        scope,
        localDialogActive,
        messages,
        documents,
        working,
        pickerOpen,
        confirmation,
        closeRequest,
        exportDialog,
        closeQueueActive,
        activeId,
        onBusyChange,
        allSessions,
        aiOrigin,
        aiJob,
        preparedAi,
        aiStatus,
        recoveryDirectory,
        documents.toList(),
        after = action
    )
}

private fun applyAi(
    document: EditorDocument,
    scope: CoroutineScope,
    aiOrigin: MutableState<EditorDocument?>,
    documents: SnapshotStateList<EditorDocument>,
    activeId: MutableState<String>,
    preparedAi: MutableState<EditorAiPreparedResult?>,
    aiStatus: MutableState<String>,
    localDialogActive: MutableState<Boolean>,
    messages: AppMessageHostState,
    working: MutableState<Boolean>,
    pickerOpen: MutableState<Boolean>,
    confirmation: MutableState<EditorConfirmation?>,
    closeRequest: MutableState<EditorCloseRequest?>,
    exportDialog: MutableState<Boolean>,
    closeQueueActive: MutableState<Boolean>,
    prepared: EditorAiPreparedResult,
    target: EditorDocument = aiOrigin.value ?: document,
    useCurrent: Boolean = false
) {
    if (!canStart(
            scope,
            localDialogActive,
            messages,
            documents,
            working,
            pickerOpen,
            confirmation,
            closeRequest,
            exportDialog,
            closeQueueActive
        )
    ) return
    scope.launch {
        try {
            prepared.sessionGuard.ensureCurrent()
            // canStart was checked before launching, but the target may close before this
            // coroutine runs, so it is checked again here.
            check(documents.contains(target)) { "原文档已关闭，请重新运行修复。" }
            // With useCurrent the result goes onto the target's present state, because the
            // prepared context belongs to an earlier state.
            val context = if (useCurrent) target.session.captureExtensionContext() else prepared.context
            target.session.submitExtensionResult(context, prepared.result)
            // Makes the document that received the new layer the active one.
            activeId.value = target.id
            // Cleared only after a successful submit. A failed check or submit goes to showError
            // and leaves the prepared result in place.
            preparedAi.value = null
            aiStatus.value = "高清修复已新增为结果图层，可撤销。"
        } catch (failure: Exception) {
            showError(scope, messages, failure)
        }
    }
}

private fun chooseAiPlacement(
    documents: SnapshotStateList<EditorDocument>,
    scope: CoroutineScope,
    aiOrigin: MutableState<EditorDocument?>,
    document: EditorDocument,
    activeId: MutableState<String>,
    preparedAi: MutableState<EditorAiPreparedResult?>,
    aiStatus: MutableState<String>,
    confirmation: MutableState<EditorConfirmation?>,
    localDialogActive: MutableState<Boolean>,
    messages: AppMessageHostState,
    working: MutableState<Boolean>,
    pickerOpen: MutableState<Boolean>,
    closeRequest: MutableState<EditorCloseRequest?>,
    exportDialog: MutableState<Boolean>,
    closeQueueActive: MutableState<Boolean>,
    prepared: EditorAiPreparedResult
) {
    if (!canStart(
            scope,
            localDialogActive,
            messages,
            documents,
            working,
            pickerOpen,
            confirmation,
            closeRequest,
            exportDialog,
            closeQueueActive
        )
    ) return
    val origin = aiOrigin.value
    // Asks the user when the originating document is unset, closed, or has changed since the
    // result was prepared. Otherwise the result goes straight to the origin.
    if (origin == null || origin !in documents || !origin.session.isCurrent(prepared.context)) {
        confirmation.value = EditorConfirmation(
            "选择 AI 结果位置",
            "原文档已变化，是否将结果放在当前文档的新图层中？",
            {
                // Place the result in a new layer of the current document.
                applyAi(
                    document,
                    scope,
                    aiOrigin,
                    documents,
                    activeId,
                    preparedAi,
                    aiStatus,
                    localDialogActive,
                    messages,
                    working,
                    pickerOpen,
                    confirmation,
                    closeRequest,
                    exportDialog,
                    closeQueueActive,
                    prepared,
                    document,
                    true
                )
            }
        )
        return
    }
    // origin is non-null and still current here, so the result is applied to its prepared context.
    applyAi(
        document,
        scope,
        aiOrigin,
        documents,
        activeId,
        preparedAi,
        aiStatus,
        localDialogActive,
        messages,
        working,
        pickerOpen,
        confirmation,
        closeRequest,
        exportDialog,
        closeQueueActive,
        prepared,
        origin
    )
}
