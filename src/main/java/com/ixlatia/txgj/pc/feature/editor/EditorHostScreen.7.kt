package com.ixlatia.txgj.pc.feature.editor

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixlatia.txgj.editor.EditorSession
import com.ixlatia.txgj.pc.appshell.RecordsDependencies
import com.ixlatia.txgj.pc.appshell.WorkbenchDependencies
import com.ixlatia.txgj.pc.core.session.SessionState
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSessionGuard
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchBillingHint
import com.ixlatia.txgj.pc.feature.mine.LoginDialogHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppOverlayState
import com.ixlatia.txgj.pc.ui.components.ImageResourceManagerSelectionMode
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The editor host's menu actions, exit guard registration, document selection and AI enhancement start.
// Members used here and declared elsewhere in this file:
//   currentActiveId(activeId: MutableState<String?>): String?
//   setActiveId(activeId: MutableState<String?>, id: String)
//   snapshotOf(snapshot: State<EditorSnapshot>): EditorSnapshot
//   accountOf(account: State<SessionState>): SessionState
//   isPickerOpen(pickerOpen: MutableState<Boolean>): Boolean
//   setPickerOpen(pickerOpen: MutableState<Boolean>, value: Boolean)
//   confirmationOf(confirmation: MutableState<EditorConfirmation?>): EditorConfirmation?
//   setConfirmation(confirmation: MutableState<EditorConfirmation?>, value: EditorConfirmation?)
//   closeRequestOf(closeRequest: MutableState<EditorCloseRequest?>): EditorCloseRequest?
//   isCloseQueueActive(closeQueueActive: MutableState<Boolean>): Boolean
//   isLocalDialogActive(localDialogActive: MutableState<Boolean>): Boolean
//   setLocalDialogActive(localDialogActive: MutableState<Boolean>, value: Boolean)
//   isExportDialogOpen(exportDialog: MutableState<Boolean>): Boolean
//   setExportDialogOpen(exportDialog: MutableState<Boolean>, value: Boolean)
//   aiJobOf(aiJob: MutableState<Job?>): Job?
//   preparedAiOf(preparedAi: MutableState<EditorAiPreparedResult?>): EditorAiPreparedResult?
//   isBusy(documents: SnapshotStateList<EditorDocument>, working: MutableState<Boolean>): Boolean
//   latestExitGuardOf(latestExitGuard: State<(() -> Unit) -> Unit>): (() -> Unit) -> Unit
//   canStart(scope: CoroutineScope, localDialogActive: MutableState<Boolean>, messages: AppMessageHostState, documents: SnapshotStateList<EditorDocument>, working: MutableState<Boolean>, pickerOpen: MutableState<Boolean>, confirmation: MutableState<EditorConfirmation?>, closeRequest: MutableState<EditorCloseRequest?>, exportDialog: MutableState<Boolean>, closeQueueActive: MutableState<Boolean>): Boolean
//   chooseAiPlacement(documents: SnapshotStateList<EditorDocument>, scope: CoroutineScope, aiOrigin: MutableState<EditorDocument?>, document: EditorDocument, activeId: MutableState<String?>, preparedAi: MutableState<EditorAiPreparedResult?>, aiStatus: MutableState<String>, confirmation: MutableState<EditorConfirmation?>, localDialogActive: MutableState<Boolean>, messages: AppMessageHostState, working: MutableState<Boolean>, pickerOpen: MutableState<Boolean>, closeRequest: MutableState<EditorCloseRequest?>, exportDialog: MutableState<Boolean>, closeQueueActive: MutableState<Boolean>, result: EditorAiPreparedResult)
//   guardExit(documents: SnapshotStateList<EditorDocument>, scope: CoroutineScope, localDialogActive: MutableState<Boolean>, messages: AppMessageHostState, working: MutableState<Boolean>, pickerOpen: MutableState<Boolean>, confirmation: MutableState<EditorConfirmation?>, closeRequest: MutableState<EditorCloseRequest?>, exportDialog: MutableState<Boolean>, closeQueueActive: MutableState<Boolean>, activeId: MutableState<String?>, onBusyChange: (Boolean) -> Unit, allSessions: ConcurrentHashMap.KeySetView<EditorSession, Boolean>, aiOrigin: MutableState<EditorDocument?>, aiJob: MutableState<Job?>, preparedAi: MutableState<EditorAiPreparedResult?>, aiStatus: MutableState<String>, recoveryDirectory: File, onBack: () -> Unit)
//   hasPendingEdit(documents: SnapshotStateList<EditorDocument>): Boolean
//   runStartAi(origin: EditorDocument, scope: CoroutineScope, aiOrigin: MutableState<EditorDocument?>, dependencies: WorkbenchDependencies, records: RecordsDependencies, aiStatus: MutableState<String>, preparedAi: MutableState<EditorAiPreparedResult?>, documents: SnapshotStateList<EditorDocument>, aiJob: MutableState<Job?>, document: EditorDocument, activeId: MutableState<String?>, confirmation: MutableState<EditorConfirmation?>, messages: AppMessageHostState, localDialogActive: MutableState<Boolean>, working: MutableState<Boolean>, pickerOpen: MutableState<Boolean>, closeRequest: MutableState<EditorCloseRequest?>, exportDialog: MutableState<Boolean>, closeQueueActive: MutableState<Boolean>)

private fun startAi(
    dependencies: WorkbenchDependencies,
    login: LoginDialogHostState,
    document: EditorDocument,
    aiEnhancementScore: Int,
    scope: CoroutineScope,
    account: State<SessionState>,
    records: RecordsDependencies,
    documents: SnapshotStateList<EditorDocument>,
    pickerOpen: MutableState<Boolean>,
    confirmation: MutableState<EditorConfirmation?>,
    closeRequest: MutableState<EditorCloseRequest?>,
    exportDialog: MutableState<Boolean>,
    closeQueueActive: MutableState<Boolean>,
    localDialogActive: MutableState<Boolean>,
    working: MutableState<Boolean>,
    aiJob: MutableState<Job?>,
    preparedAi: MutableState<EditorAiPreparedResult?>,
    aiOrigin: MutableState<EditorDocument?>,
    activeId: MutableState<String?>,
    aiStatus: MutableState<String>,
    messages: AppMessageHostState,
) {
    // canStart is checked before the session check, so a refused start never brings up the login
    // prompt or the confirmation dialog.
    if (!canStart(scope, localDialogActive, messages, documents, working, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive)) return
    // The cloud feature needs a signed-in session; otherwise ask the user to log in.
    val guard = ImageWorkbenchSessionGuard.capture(
        accountOf(account),
        dependencies.sessionService,
        true,
    ) ?: run {
        // Without a session the user only sees the login dialog and the enhancement is not queued,
        // so it has to be chosen again after signing in.
        login.show()
        return
    }
    val origin = document
    setConfirmation(
        confirmation,
        EditorConfirmation(
            "高清修复 · 云端处理",
            "本地图片编辑免费。此云端功能需登录，每次消耗 $aiEnhancementScore 积分。停止等待不会撤销已提交任务，可在处理记录中查看。",
            {
                // Nothing runs until the user accepts this confirmation. The score in its text is
                // the same aiEnhancementScore that the menu's billing hint shows.
                runStartAi(origin, scope, aiOrigin, dependencies, records, aiStatus, preparedAi, documents, aiJob, document, activeId, confirmation, messages, localDialogActive, working, pickerOpen, closeRequest, exportDialog, closeQueueActive)
            },
        ),
    )
}

/**
 * Registers the host's exit guard while this effect is active and withdraws it on dispose.
 */
private fun DisposableEffectScope.registerExitGuard(
    latestExitGuard: State<(() -> Unit) -> Unit>,
    onExitGuardChange: (((() -> Unit) -> Unit)?) -> Unit,
    onBusyChange: (Boolean) -> Unit,
): DisposableEffectResult {
    // The registered lambda reads latestExitGuard on each call, so it always runs the newest guard
    // without being registered again after recomposition.
    onExitGuardChange { action -> latestExitGuardOf(latestExitGuard)(action) }
    // On dispose the guard is cleared and busy is reset to false, so the host keeps no guard
    // pointing at a disposed editor and is not left marked busy.
    return onDispose {
        onExitGuardChange(null)
        onBusyChange(false)
    }
}

private fun requestExport(
    scope: CoroutineScope,
    documents: SnapshotStateList<EditorDocument>,
    pickerOpen: MutableState<Boolean>,
    confirmation: MutableState<EditorConfirmation?>,
    closeRequest: MutableState<EditorCloseRequest?>,
    exportDialog: MutableState<Boolean>,
    closeQueueActive: MutableState<Boolean>,
    localDialogActive: MutableState<Boolean>,
    working: MutableState<Boolean>,
    messages: AppMessageHostState,
) {
    // Export opens only the dialog here; canStart keeps it from opening while another operation,
    // picker or dialog is active.
    if (!canStart(scope, localDialogActive, messages, documents, working, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive)) return
    setExportDialogOpen(exportDialog, true)
}

private fun requestClose(
    onBack: () -> Unit,
    documents: SnapshotStateList<EditorDocument>,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    onBusyChange: (Boolean) -> Unit,
    allSessions: ConcurrentHashMap.KeySetView<EditorSession, Boolean>,
    aiJob: MutableState<Job?>,
    preparedAi: MutableState<EditorAiPreparedResult?>,
    aiOrigin: MutableState<EditorDocument?>,
    activeId: MutableState<String?>,
    aiStatus: MutableState<String>,
    pickerOpen: MutableState<Boolean>,
    confirmation: MutableState<EditorConfirmation?>,
    closeRequest: MutableState<EditorCloseRequest?>,
    exportDialog: MutableState<Boolean>,
    closeQueueActive: MutableState<Boolean>,
    localDialogActive: MutableState<Boolean>,
    recoveryDirectory: File,
    messages: AppMessageHostState,
) {
    // Closing always goes through guardExit, which receives the AI job, the sessions and the
    // recovery directory along with onBack.
    guardExit(documents, scope, localDialogActive, messages, working, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive, activeId, onBusyChange, allSessions, aiOrigin, aiJob, preparedAi, aiStatus, recoveryDirectory, onBack)
}

private fun runFileReplacement(
    target: EditorDocument,
    layerId: String,
    file: File,
    scope: CoroutineScope,
    messages: AppMessageHostState,
) {
    // The replacement runs on Dispatchers.Default so the UI thread is not blocked. The result is
    // reported back on Dispatchers.Main.
    scope.launch {
        val result = withContext(Dispatchers.Default) {
            target.session.replaceFileObject(layerId, file)
        }
        withContext(Dispatchers.Main) {
            // exceptionOrNull()?.message may be null, so showError can receive no detail text.
            if (result.isFailure) messages.showError("替换对象失败", result.exceptionOrNull()?.message)
            else messages.showSuccess("对象文件已替换")
        }
    }
}

private fun replaceAiObject(
    document: EditorDocument,
    overlay: AppOverlayState,
    scope: CoroutineScope,
    documents: SnapshotStateList<EditorDocument>,
    pickerOpen: MutableState<Boolean>,
    confirmation: MutableState<EditorConfirmation?>,
    closeRequest: MutableState<EditorCloseRequest?>,
    exportDialog: MutableState<Boolean>,
    closeQueueActive: MutableState<Boolean>,
    localDialogActive: MutableState<Boolean>,
    working: MutableState<Boolean>,
    messages: AppMessageHostState,
    layerId: String,
) {
    // target is captured before the picker opens, so the picked file is applied to this document
    // even if another document becomes active in the meantime.
    if (!canStart(scope, localDialogActive, messages, documents, working, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive)) return
    val target = document
    // pickerOpen is set before the resource manager is shown, so the menu's ready check and
    // canStart block other actions while the picker is up. Both dismiss and pick reset it.
    setPickerOpen(pickerOpen, true)
    // Only the first picked file is used. An empty selection clears pickerOpen and replaces
    // nothing.
    overlay.showResourceManager(
        title = "替换智能对象",
        selectionMode = ImageResourceManagerSelectionMode.SingleImage,
        onDismiss = { setPickerOpen(pickerOpen, false) },
        onPicked = { files ->
            setPickerOpen(pickerOpen, false)
            files.firstOrNull()?.let { file -> runFileReplacement(target, layerId, file, scope, messages) }
        },
    )
}

@Composable
private fun billingHintContent(aiEnhancementScore: Int) {
    ImageWorkbenchBillingHint("消耗 $aiEnhancementScore 积分/次")
}

@Composable
private fun ColumnScope.aiMenu(
    close: () -> Unit,
    scope: CoroutineScope,
    messages: AppMessageHostState,
    account: State<SessionState>,
    dependencies: WorkbenchDependencies,
    login: LoginDialogHostState,
    document: EditorDocument,
    aiEnhancementScore: Int,
    records: RecordsDependencies,
    snapshot: State<EditorSnapshot>,
    working: MutableState<Boolean>,
    aiJob: MutableState<Job?>,
    preparedAi: MutableState<EditorAiPreparedResult?>,
    aiOrigin: MutableState<EditorDocument?>,
    activeId: MutableState<String?>,
    aiStatus: MutableState<String>,
    pickerOpen: MutableState<Boolean>,
    confirmation: MutableState<EditorConfirmation?>,
    closeRequest: MutableState<EditorCloseRequest?>,
    exportDialog: MutableState<Boolean>,
    closeQueueActive: MutableState<Boolean>,
    localDialogActive: MutableState<Boolean>,
    documents: SnapshotStateList<EditorDocument>,
) {
    // AI actions are only offered while nothing else is running or waiting for the user.
    val ready = !isBusy(documents, working) && !isPickerOpen(pickerOpen) && confirmationOf(confirmation) == null && closeRequestOf(closeRequest) == null && !isExportDialogOpen(exportDialog) && !isCloseQueueActive(closeQueueActive) && !isLocalDialogActive(localDialogActive) && !hasPendingEdit(documents)
    // The branch order sets priority. A running job shows only stop, a prepared result shows only
    // placement, and otherwise the start item is shown.
    when {
        // Stop is deliberately left enabled even when not ready. cancel() ends only the local
        // wait, and the confirmation text tells the user that a submitted task is not withdrawn.
        aiJobOf(aiJob) != null -> DropdownMenuItem(text = { Text("停止等待") }, onClick = remember(close) { { close(); aiJobOf(aiJob)?.cancel() } })
        // Placement needs the same ready state as starting, and it reads preparedAi again at click
        // time in case the result was cleared after the menu was built.
        preparedAiOf(preparedAi) != null -> DropdownMenuItem(text = { Text("放置到可见位置") }, onClick = remember(close) { { close(); preparedAiOf(preparedAi)?.let { result -> chooseAiPlacement(documents, scope, aiOrigin, document, activeId, preparedAi, aiStatus, confirmation, localDialogActive, messages, working, pickerOpen, closeRequest, exportDialog, closeQueueActive, result) } } }, enabled = ready)
        else -> DropdownMenuItem(text = { Text("高清修复") }, onClick = remember(close, scope, messages, account, dependencies, login, document, aiEnhancementScore, records) { { close(); startAi(dependencies, login, document, aiEnhancementScore, scope, account, records, documents, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive, localDialogActive, working, aiJob, preparedAi, aiOrigin, activeId, aiStatus, messages) } }, trailingIcon = { billingHintContent(aiEnhancementScore) }, enabled = ready && snapshotOf(snapshot).hasDocument)
    }
}

private fun onLocalDialogActiveChange(localDialogActive: MutableState<Boolean>, active: Boolean) {
    setLocalDialogActive(localDialogActive, active)
}

private fun selectDocument(
    session: EditorSession,
    activeId: MutableState<String?>,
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
    id: String,
) {
    // Selecting the document that is already active does nothing and skips canStart. A switch is
    // allowed only when canStart passes.
    if (id != currentActiveId(activeId) && canStart(scope, localDialogActive, messages, documents, working, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive)) {
        // Drop any live preview before switching to another document.
        session.clearTransientPreview()
        // The transient preview is cleared before activeId changes, so the preview is not left on
        // this session once another document becomes active.
        setActiveId(activeId, id)
    }
}
