/*
 * Wraps shared editor state into a (files, replace) function that forwards each call to openFiles,
 * together with one fixed document. The state holders are kept by reference, so changes openFiles
 * makes through them reach every other holder of the same objects. Only the file list and the
 * replace flag vary between calls.
 */
package com.ixlatia.txgj.pc.feature.editor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope

/**
 * Constructor values are stored unchanged, and the class keeps no state of its own.
 */
internal class OpenFilesCallback(
    private val document: EditorDocument,
    private val scope: CoroutineScope,
    private val working: MutableState<Boolean>,
    private val documents: SnapshotStateList<EditorDocument>,
    private val activeId: MutableState<String>,
    private val allSessions: ConcurrentHashMap.KeySetView<EditorDocument, Boolean>,
    private val localDialogActive: MutableState<Boolean>,
    private val messages: AppMessageHostState,
    private val pickerOpen: MutableState<Boolean>,
    private val confirmation: MutableState<EditorConfirmation?>,
    private val closeRequest: MutableState<EditorCloseRequest?>,
    private val exportDialog: MutableState<Boolean>,
    private val closeQueueActive: MutableState<Boolean>,
) : (List<File>, Boolean) -> Unit {
    /**
     * The replace flag is passed on as openFiles' place parameter. The files are forwarded as
     * given, with no filtering and no check for an empty list.
     */
    override fun invoke(files: List<File>, replace: Boolean) = openFiles(
        document = document,
        scope = scope,
        working = working,
        documents = documents,
        activeId = activeId,
        allSessions = allSessions,
        localDialogActive = localDialogActive,
        messages = messages,
        pickerOpen = pickerOpen,
        confirmation = confirmation,
        closeRequest = closeRequest,
        exportDialog = exportDialog,
        closeQueueActive = closeQueueActive,
        files = files,
        place = replace,
    )
}
