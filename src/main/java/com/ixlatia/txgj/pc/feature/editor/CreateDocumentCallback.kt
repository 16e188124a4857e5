package com.ixlatia.txgj.pc.feature.editor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the shared editor state so it can be passed wherever a (width, height) function is
 * expected. Each call forwards the same state objects, so changes made by createDocument are
 * visible to every holder of them.
 */
internal class CreateDocumentCallback(
    private val documents: SnapshotStateList<EditorDocument>,
    private val scope: CoroutineScope,
    private val working: MutableState<Boolean>,
    private val untitledIndex: MutableIntState,
    private val allSessions: ConcurrentHashMap.KeySetView<EditorDocument, Boolean>,
    private val localDialogActive: MutableState<Boolean>,
    private val messages: AppMessageHostState,
    private val pickerOpen: MutableState<Boolean>,
    private val confirmation: MutableState<EditorConfirmation?>,
    private val closeRequest: MutableState<EditorCloseRequest?>,
    private val exportDialog: MutableState<Boolean>,
    private val closeQueueActive: MutableState<Boolean>,
    private val activeId: MutableState<String>,
) : (Int, Int) -> Unit {
    /**
     * Only width and height vary per call. Everything else comes from construction.
     */
    override fun invoke(width: Int, height: Int) = createDocument(
        documents = documents,
        scope = scope,
        working = working,
        untitledIndex = untitledIndex,
        allSessions = allSessions,
        localDialogActive = localDialogActive,
        messages = messages,
        pickerOpen = pickerOpen,
        confirmation = confirmation,
        closeRequest = closeRequest,
        exportDialog = exportDialog,
        closeQueueActive = closeQueueActive,
        activeId = activeId,
        width = width,
        height = height,
    )
}
