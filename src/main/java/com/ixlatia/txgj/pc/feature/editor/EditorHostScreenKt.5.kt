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
 * A root directory has an empty name, so the path is used without its trailing separators instead,
 * for example "C:\" gives "C:".
 */
private fun nameOrPathOf(file: File): String = file.name.ifEmpty { file.path.trimEnd(File.separatorChar) }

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
    // The picker state is cleared before openFiles runs, so it and anything it shows see no picker
    // open.
    setPickerOpen(pickerOpen, false)
    // Several parameters share a type, such as the MutableState<Boolean> ones, so a swapped
    // argument still compiles. The order must match openFiles exactly.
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

private fun saveAsCancelled(
    onCancelled: (() -> Unit)?,
    pickerOpen: MutableState<Boolean>,
) {
    setPickerOpen(pickerOpen, false)
    onCancelled?.invoke()
}

private fun saveAsChosen(
    onCancelled: (() -> Unit)?,
    scope: CoroutineScope,
    pickerOpen: MutableState<Boolean>,
    working: MutableState<Boolean>,
    layered: Boolean,
    format: String,
    targetDocument: EditorDocument,
    documents: SnapshotStateList<EditorDocument>,
    targetSession: EditorSession,
    after: () -> Unit,
    recoveryDirectory: File,
    messages: AppMessageHostState,
    files: List<File>,
) {
    setPickerOpen(pickerOpen, false)
    // An empty selection counts as a cancel, the same as closing the dialog.
    val target = files.firstOrNull()
    if (target == null) {
        onCancelled?.invoke()
        return
    }
    // Another save is still running: treat this one as cancelled.
    if (isWorking(working)) {
        onCancelled?.invoke()
        return
    }
    // The flag is set before launching, not inside the coroutine, so a second confirm arriving
    // before the coroutine starts is already rejected by the check above. The working state and
    // onCancelled are handed on to writeSaveAs.
    setWorking(working, true)
    scope.launch {
        writeSaveAs(
            layered,
            target,
            format,
            targetDocument,
            documents,
            targetSession,
            scope,
            after,
            onCancelled,
            recoveryDirectory,
            messages,
            working,
        )
    }
}

private fun saveAs(
    overlayState: AppOverlayState,
    targetDocument: EditorDocument,
    format: String,
    layered: Boolean,
    pickerOpen: MutableState<Boolean>,
    onCancelled: (() -> Unit)?,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    documents: SnapshotStateList<EditorDocument>,
    targetSession: EditorSession,
    after: () -> Unit,
    recoveryDirectory: File,
    messages: AppMessageHostState,
) {
    // The picker is marked open before the overlay appears. Both onCancel and onConfirm clear it
    // before doing anything else.
    setPickerOpen(pickerOpen, true)
    // For a layered save the other of psd and psb is offered too: "png" gives [png, psd], "psd"
    // gives [psd, psb], and "psb" gives [psb, psd]. The suggested name drops the last extension,
    // so "photo.jpg" saved as png becomes "photo-编辑.png". A name without a dot is kept whole.
    overlayState.showResourceManager(
        title = "图片编辑 · 免费保存",
        mode = ImageResourceManagerSelectionMode.SaveText,
        initialDirectory = targetDocument.source?.parentFile,
        initialFileName = targetDocument.name.substringBeforeLast('.') + "-编辑." + format,
        suffixOptions = if (layered) listOf(format, if (format == "psd") "psb" else "psd") else listOf(format),
        onCancel = { saveAsCancelled(onCancelled, pickerOpen) },
        onConfirm = { files ->
            saveAsChosen(
                onCancelled,
                scope,
                pickerOpen,
                working,
                layered,
                format,
                targetDocument,
                documents,
                targetSession,
                after,
                recoveryDirectory,
                messages,
                files,
            )
        },
    )
}

private fun requestCloseCancelled(documents: SnapshotStateList<EditorDocument>, previousActiveId: String, onCancelled: () -> Unit, activeId: MutableState<String>) {
    // The previous document may have been closed in the meantime, so focus returns to it only if
    // it is still open. onCancelled runs in both cases.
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
    // document fills two argument positions, and the last argument is fixed to true. As with
    // openFiles, the order must match applyAi exactly.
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

private fun startAi(
    origin: EditorDocument,
    scope: CoroutineScope,
    aiOrigin: MutableState<EditorDocument?>,
    dependencies: WorkbenchDependencies,
    records: RecordsDependencies,
    aiStatus: MutableState<String>,
    preparedAi: MutableState<EditorAiPreparedResult?>,
    documents: SnapshotStateList<EditorDocument>,
    aiJob: MutableState<Job?>,
    document: EditorDocument,
    activeId: MutableState<String>,
    confirmation: MutableState<(() -> Unit)?>,
    messages: AppMessageHostState,
    localDialogActive: MutableState<Boolean>,
    working: MutableState<Boolean>,
    pickerOpen: MutableState<Boolean>,
    closeRequest: MutableState<Triple<(() -> Unit)?, (() -> Unit)?, String>?>,
    exportDialog: MutableState<ImageResourceManagerSelectionRequest?>,
    closeQueueActive: MutableState<Boolean>,
) {
    // The origin is recorded before the job is launched, so prepareAi always starts with it set.
    setAiOrigin(aiOrigin, origin)
    setAiJob(
        aiJob,
        scope.launch {
            prepareAi(
                origin,
                dependencies,
                records,
                aiStatus,
                preparedAi,
                documents,
                scope,
                aiJob,
                aiOrigin,
                document,
                activeId,
                confirmation,
                messages,
                localDialogActive,
                working,
                pickerOpen,
                closeRequest,
                exportDialog,
                closeQueueActive,
            )
        },
    )
}
