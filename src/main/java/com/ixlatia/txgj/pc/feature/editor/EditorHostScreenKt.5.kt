/*
 * Turns editor callbacks into calls on the screen's shared helpers, passing along the same set of
 * Compose state holders each time. Opening files clears the picker flag and then hands the chosen
 * files to openFiles. Cancelling a close puts the earlier active document back only if it is still
 * open. An AI result is passed to applyAi with a fixed set of arguments.
 */
package com.ixlatia.txgj.pc.feature.editor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixlatia.txgj.editor.EditorSession
import com.ixlatia.txgj.pc.appshell.RecordsDependencies
import com.ixlatia.txgj.pc.appshell.WorkbenchDependencies
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppOverlayState
import com.ixlatia.txgj.pc.ui.components.ImageResourceManagerSelectionMode
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Label helpers and the open, save, close and AI callbacks of EditorHostScreen. They use these
// members, declared with the screen:
//
// private fun setActiveId(activeId: MutableState<String>, value: String)
// fun isWorking(working: MutableState<Boolean>): Boolean
// fun setWorking(working: MutableState<Boolean>, value: Boolean)
// private fun setPickerOpen(pickerOpen: MutableState<Boolean>, value: Boolean)
// fun setAiJob(aiJob: MutableState<Job?>, job: Job)
// private fun setAiOrigin(aiOrigin: MutableState<EditorDocument?>, document: EditorDocument)
// fun applyAi(...), fun openFiles(...)
// suspend fun writeSaveAs(...), suspend fun prepareAi(...)
private fun parentFileOf(file: File): File? = file.parentFile

/**
 * Falls back to the path when the file has no name, as for a filesystem root. On Windows, for
 * "C:\" the name is empty, so the trailing separator is trimmed and this returns "C:".
 */
private fun nameOrPathOf(file: File): String = file.name.ifEmpty { file.path.trimEnd(File.separatorChar) }

/**
 * The place flag is taken from the caller and passed through unchanged as openFiles' last
 * argument. The shared state holders go along too, so openFiles can start work, show messages, ask
 * for confirmation or queue close requests.
 */
private fun chooseOpen(
    place: Boolean,
    pickerOpen: MutableState<Boolean>,
    document: EditorDocument?,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    documents: SnapshotStateList<EditorDocument>,
    activeId: MutableState<String>,
    allSessions: ConcurrentHashMap.KeySetView<EditorSession, Boolean>,
    localDialogActive: MutableState<Boolean>,
    messages: AppMessageHostState,
    confirmation: MutableState<(() -> Unit)?>,
    closeRequest: MutableState<Triple<(() -> Unit)?, (() -> Unit)?, String>?>,
    exportDialog: MutableState<ImageResourceManagerSelectionRequest?>,
    closeQueueActive: MutableState<Boolean>,
    files: List<File>,
) {
    // The picker flag is set to false before openFiles runs, so openFiles starts with the picker
    // closed.
    setPickerOpen(pickerOpen, false)
    openFiles(
        document,
        scope,
        working,
        documents,
        activeId,
        allSessions,
        localDialogActive,
        messages,
        pickerOpen,
        confirmation,
        closeRequest,
        exportDialog,
        closeQueueActive,
        files,
        place,
    )
}

private fun requestCloseCancelled(documents: SnapshotStateList<EditorDocument>, previousActiveId: String, onCancelled: () -> Unit, activeId: MutableState<String>) {
    // The earlier document may have been removed while the close request was open. Its id is
    // restored only when some document in the list still has it; otherwise activeId keeps its
    // current value.
    if (documents.any { it.id == previousActiveId }) { setActiveId(activeId, previousActiveId) }
    onCancelled()
}

private fun chooseAiPlacement(
    prepared: EditorAiPreparedResult,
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
    confirmation: MutableState<(() -> Unit)?>,
    closeRequest: MutableState<Triple<(() -> Unit)?, (() -> Unit)?, String>?>,
    exportDialog: MutableState<ImageResourceManagerSelectionRequest?>,
    closeQueueActive: MutableState<Boolean>,
) {
    // The same document is passed in two argument positions, and the last argument is a fixed
    // true, so each call from here applies the result against the document it was prepared for.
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
        true,
    )
}
