package com.ixlatia.txgj.pc.feature.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import com.ixlatia.txgj.editor.ui.EditorTheme
import com.ixlatia.txgj.pc.appshell.RecordsDependencies
import com.ixlatia.txgj.pc.appshell.WorkbenchDependencies
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

@Composable
fun EditorHostScreen(
    dependencies: WorkbenchDependencies,
    records: RecordsDependencies,
    sourceFiles: List<File>,
    isDarkTheme: Boolean,
    onBack: () -> Unit,
    onBusyChange: (Boolean) -> Unit,
    onExitGuardChange: ((() -> Unit) -> Unit) -> Unit,
    modifier: Modifier = Modifier
) {
    EditorTheme(isDarkTheme) {
        EditorHostScreenContent(
            dependencies = dependencies,
            records = records,
            sourceFiles = sourceFiles,
            onBack = onBack,
            onBusyChange = onBusyChange,
            onExitGuardChange = onExitGuardChange,
            modifier = modifier
        )
    }
}

private data class EditorCloseRequest(
    val document: EditorDocument,
    val onConfirm: () -> Unit,
    val onCancel: () -> Unit,
    /**
     * 是否显示”保存并关闭”动作。
     */
    val allowSave: Boolean = true
)

private data class EditorConfirmation(
    val title: String,
    val message: String,
    val confirm: String,
    val dismiss: String?,
    val destructive: Boolean,
    val onConfirm: () -> Unit,
    val onDismiss: (() -> Unit)? = null
)

private fun editorDocumentDirectoryLabel(
    file: File?,
    peers: List<File?>,
    ordinal: Int
): String {
    if (file == null) return "未保存 · 文档 $ordinal"
    val parts = file.absoluteFile.parentParts()
    val peerParts = peers.filterNotNull().map { it.absoluteFile.parentParts() }
    // Use the shortest trailing directory path that no other open document shares.
    for (depth in 1..parts.size) {
        // The parts run nearest parent first, so they are reversed into path order. For
        // /home/a/proj/x.txt, depth 1 gives "proj" and depth 2 gives "a/proj".
        val label = parts.take(depth).asReversed().joinToString(File.separator).ifEmpty {
            File.separator
        }
        val conflicts = peerParts.any { peer ->
            peer.take(depth).asReversed().joinToString(File.separator).ifEmpty {
                File.separator
            } == label
        }
        if (!conflicts) return label
    }
    /**
     * This is reached when every depth matches some peer, for example two files in the same
     * directory. The full parent path plus the ordinal tells them apart.
     */
    return (file.absoluteFile.parent ?: file.absolutePath) + " · 文档 $ordinal"
}

/**
 * Parents are listed nearest first. The root has an empty name, so its absolute path stands in for
 * it.
 */
private fun File.parentParts(): List<String> =
    generateSequence(absoluteFile.parentFile) { current ->
        current.parentFile
    }.map { parent ->
        parent.name.ifEmpty { parent.absolutePath }
    }.toList()

// Ends the close queue once; only a completed queue runs the follow-up action.
private fun closeDocumentsFinish(
    finished: Ref.BooleanRef,
    keepId: String?,
    documents: SnapshotStateList<EditorDocument>,
    after: () -> Unit,
    closeQueueActive: MutableState<Boolean>,
    activeId: MutableState<String?>,
    onBusyChange: (Boolean) -> Unit,
    localDialogActive: MutableState<Boolean>,
    working: MutableState<Boolean>,
    completed: Boolean
) {
    // Finishing twice would run the follow-up action twice, so only the first call has any effect.
    if (finished.element) return
    finished.element = true
    // The queue flag is cleared before the busy state is published, so the published state counts
    // the queue as ended.
    closeQueueActive.value = false
    // The kept document becomes active again only if it is still open.
    if (keepId != null && documents.any { it.id == keepId }) {
        activeId.value = keepId
    }
    publishBusy(onBusyChange, documents, closeQueueActive, localDialogActive, working)
    if (completed) after()
}

// Asks to close the next queued document that is still open; a dismissed request stops the queue.
private fun closeDocumentsNext(
    finished: Ref.BooleanRef,
    index: Ref.IntRef,
    queue: List<EditorDocument>,
    documents: SnapshotStateList<EditorDocument>,
    keepId: String?,
    after: () -> Unit,
    closeQueueActive: MutableState<Boolean>,
    activeId: MutableState<String?>,
    onBusyChange: (Boolean) -> Unit,
    localDialogActive: MutableState<Boolean>,
    scope: CoroutineScope,
    pickerOpen: MutableState<Boolean>,
    confirmation: MutableState<EditorConfirmation?>,
    closeRequest: MutableState<EditorCloseRequest?>,
    allSessions: ConcurrentHashMap.KeySetView<EditorDocument, Boolean>,
    aiOrigin: MutableState<EditorDocument?>,
    aiJob: MutableState<Job?>,
    preparedAi: MutableState<EditorAiPreparedResult?>,
    aiStatus: MutableState<String?>,
    recoveryDirectory: File,
    working: MutableState<Boolean>,
    messages: AppMessageHostState
) {
    if (finished.element) return
    // Queued documents that were already closed some other way are skipped rather than prompted
    // for again.
    while (index.element < queue.size && queue[index.element] !in documents) index.element += 1
    // An empty queue, or one whose remaining entries are all closed, counts as completed.
    if (index.element >= queue.size) {
        closeDocumentsFinish(
            finished, keepId, documents, after, closeQueueActive, activeId,
            onBusyChange, localDialogActive, working, true
        )
        return
    }
    val current = index.element
    // The index moves past the current entry before the request is made, so the confirm callback
    // continues from the next document, even if it runs right away.
    index.element = current + 1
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
        queue[current],
        {
            closeDocumentsNext(
                finished = finished,
                index = index,
                queue = queue,
                documents = documents,
                keepId = keepId,
                after = after,
                closeQueueActive = closeQueueActive,
                activeId = activeId,
                onBusyChange = onBusyChange,
                localDialogActive = localDialogActive,
                scope = scope,
                pickerOpen = pickerOpen,
                confirmation = confirmation,
                closeRequest = closeRequest,
                allSessions = allSessions,
                aiOrigin = aiOrigin,
                aiJob = aiJob,
                preparedAi = preparedAi,
                aiStatus = aiStatus,
                recoveryDirectory = recoveryDirectory,
                working = working,
                messages = messages
            )
        },
        {
            // A cancelled close ends the queue as not completed, so the follow-up action does not
            // run and later documents stay open.
            closeDocumentsFinish(
                finished, keepId, documents, after, closeQueueActive, activeId,
                onBusyChange, localDialogActive, working, false
            )
        },
        true
    )
}
