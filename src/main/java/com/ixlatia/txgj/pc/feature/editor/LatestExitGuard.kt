/*
 * Binds the editor's shared state so that a guarded exit needs only one call with the exit action.
 * Every constructor argument is stored unchanged and forwarded on each invocation to guardExit,
 * together with the action, so the guard logic lives in guardExit while this class only holds its
 * inputs. Many arguments are mutable holders (Compose states, a snapshot list, a concurrent set),
 * and guardExit receives the holders themselves, so it sees their values at call time rather than
 * at construction.
 */
package com.ixlatia.txgj.pc.feature.editor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Because it implements this function type, an instance can be passed wherever an (() -> Unit) ->
 * Unit callback is expected.
 */
internal class LatestExitGuard(
    private val documents: SnapshotStateList<EditorDocument>,
    private val scope: CoroutineScope,
    private val localDialogActive: MutableState<Boolean>,
    private val messages: AppMessageHostState,
    private val working: MutableState<Boolean>,
    private val pickerOpen: MutableState<Boolean>,
    private val confirmation: MutableState<EditorConfirmation?>,
    private val closeRequest: MutableState<EditorCloseRequest?>,
    private val exportDialog: MutableState<Boolean>,
    private val closeQueueActive: MutableState<Boolean>,
    private val activeId: MutableState<String>,
    private val onBusyChange: (Boolean) -> Unit,
    private val allSessions: ConcurrentHashMap.KeySetView<EditorDocument, Boolean>,
    private val aiOrigin: MutableState<EditorDocument?>,
    private val aiJob: MutableState<Job?>,
    private val preparedAi: MutableState<EditorAiPreparedResult?>,
    private val aiStatus: MutableState<String?>,
    private val recoveryDirectory: File,
) : (() -> Unit) -> Unit {
    override fun invoke(onExit: () -> Unit) {
        guardExit(
            documents = documents,
            scope = scope,
            localDialogActive = localDialogActive,
            messages = messages,
            working = working,
            pickerOpen = pickerOpen,
            confirmation = confirmation,
            closeRequest = closeRequest,
            exportDialog = exportDialog,
            closeQueueActive = closeQueueActive,
            activeId = activeId,
            onBusyChange = onBusyChange,
            allSessions = allSessions,
            aiOrigin = aiOrigin,
            aiJob = aiJob,
            preparedAi = preparedAi,
            aiStatus = aiStatus,
            recoveryDirectory = recoveryDirectory,
            action = onExit,
        )
    }
}
