/*
 * Hosts a multi-document image editor and wires its actions to EditorWorkspace. It keeps the open
 * documents, the active tab id and a set of shared MutableState flags, and passes the same state
 * objects to every helper that opens, creates, saves, exports, closes or AI-enhances a document.
 * Almost every action first passes canStart, which refuses to begin while work runs, a picker,
 * confirmation, close request, export dialog or close queue is up, a local dialog is open or a
 * placement or transform is pending. Questions to the user go through the single confirmation
 * state, either as callbacks or suspended through ask. Closing goes through requestClose, which
 * shows a save, discard or cancel request for a dirty document or calls closeNow at once;
 * closeDocuments chains these over a queue for close-all, close-others and exit. At startup it
 * offers stored drafts, opens the launch files, then writes recovery data every 30 seconds until
 * the screen leaves composition, when a final recovery save runs.
 */
package com.ixlatia.txgj.pc.feature.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ixlatia.txgj.editor.EditorException
import com.ixlatia.txgj.editor.EditorImageFormat
import com.ixlatia.txgj.editor.EditorPreflightException
import com.ixlatia.txgj.editor.EditorSession
import com.ixlatia.txgj.editor.EditorSnapshot
import com.ixlatia.txgj.editor.ui.EditorDisplayPreferences
import com.ixlatia.txgj.editor.ui.EditorDocumentTab
import com.ixlatia.txgj.editor.ui.EditorShortcuts
import com.ixlatia.txgj.editor.ui.EditorTheme
import com.ixlatia.txgj.editor.ui.EditorWorkspace
import com.ixlatia.txgj.pc.appshell.RecordsDependencies
import com.ixlatia.txgj.pc.appshell.WorkbenchDependencies
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.score.WalletState
import com.ixlatia.txgj.pc.core.session.SessionState
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSessionGuard
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchBillingHint
import com.ixlatia.txgj.pc.feature.mine.LocalLoginDialogHost
import com.ixlatia.txgj.pc.feature.mine.LoginDialogHostState
import com.ixlatia.txgj.pc.foundation.config.DesktopLaunchMode
import com.ixlatia.txgj.pc.foundation.platform.DesktopAppPaths
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import com.ixlatia.txgj.pc.ui.components.AppOverlayState
import com.ixlatia.txgj.pc.ui.components.ImageResourceManagerSelectionMode
import com.ixlatia.txgj.pc.ui.components.LocalAppMessageHost
import com.ixlatia.txgj.pc.ui.components.LocalAppOverlay
import java.io.File
import java.util.Locale
import java.util.Properties
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import renvirex.apps.pc.generated.resources.Res
import renvirex.apps.pc.generated.resources.action_cancel
import renvirex.apps.pc.generated.resources.action_confirm
import renvirex.apps.pc.generated.resources.action_export_jpg
import renvirex.apps.pc.generated.resources.action_export_png
import renvirex.apps.pc.generated.resources.txgjString

/**
 * Wraps the editor content in EditorTheme chosen by isDarkTheme and forwards the other arguments
 * unchanged. onExitGuardChanged receives a function that takes the action to run once every
 * document with content has been closed, or null when the screen leaves composition. onBusyChange
 * is told whether the host should be treated as busy.
 */
@Composable
fun EditorHostScreen(
    workbench: WorkbenchDependencies,
    records: RecordsDependencies,
    sourceFiles: List<File>,
    isDarkTheme: Boolean,
    onBack: () -> Unit,
    onBusyChange: (Boolean) -> Unit,
    onExitGuardChanged: (((() -> Unit) -> Unit)?) -> Unit,
    modifier: Modifier = Modifier
) {
    EditorTheme(isDarkTheme) {
        EditorHostScreenContent(
            dependencies = workbench,
            records = records,
            sourceFiles = sourceFiles,
            onBack = onBack,
            onBusyChange = onBusyChange,
            onExitGuardChange = onExitGuardChanged,
            modifier = modifier
        )
    }
}

/**
 * Holds all host state in remember blocks, so it survives recomposition, and resolves the active
 * document again on every composition. The helpers below get the same MutableState objects, so a
 * flag set in one helper is seen by canStart in all the others. The start-up effect, the autosave
 * loop and the tab strip all read the same documents list.
 */
@Composable
private fun EditorHostScreenContent(
    dependencies: WorkbenchDependencies,
    onBack: () -> Unit,
    sourceFiles: List<File>,
    modifier: Modifier,
    onBusyChange: (Boolean) -> Unit,
    onExitGuardChange: (((() -> Unit) -> Unit)?) -> Unit,
    records: RecordsDependencies,
) {
    // The list starts with one empty document, so documents.first() below has an element on the
    // first composition; closeNow adds a fresh empty document whenever closing empties the list.
    val documents = remember { mutableStateListOf(EditorDocument()) }
    // A concurrent set, because launched coroutines add and remove entries and the start-up
    // finally reads it on the IO dispatcher. It is kept apart from the tab list: addDocument
    // removes an emptied document from it only after disposing its session, and the final recovery
    // save receives the whole set.
    val allSessions = remember { ConcurrentHashMap.newKeySet<EditorDocument>().apply { add(documents.first()) } }
    // Counter for new document names. createDocument reads it only after the new document is
    // created, so the first successful creation is named 未命名-1 and the next one 未命名-2.
    val untitledIndex = remember { mutableIntStateOf(1) }
    // Id of the selected tab. Helpers change it directly, for example addDocument, closeNow and
    // closeDocumentsFinish.
    val activeId = remember { mutableStateOf(documents.first().id) }
    // When activeId names a document that is no longer in the list, the first document is shown
    // instead, so the screen can still draw between a removal and the matching id update.
    val document = documents.firstOrNull { it.id == activeId.value } ?: documents.first()
    val session = document.session
    // Collected from the active session only; aiMenu uses it to enable enhancement just when the
    // active document has content.
    val snapshot = session.snapshot.collectAsState()
    // Read through a delegate so that the busy flag of the active session becomes a key of the
    // busy effect below.
    val nativeBusy by session.busy.collectAsState()
    val scope = rememberCoroutineScope()
    val overlay = LocalAppOverlay.current
    val messages = LocalAppMessageHost.current
    val login = LocalLoginDialogHost.current
    // The account state is passed down as a State so startAi reads the current session at click
    // time when it captures the session guard.
    val account = dependencies.sessionService.observeSession().collectAsState()
    val wallet by dependencies.scoreService.observeWallet().collectAsState()
    // The score cost of the HD restore feature depends on the wallet's VIP flag and is recomputed
    // whenever the wallet changes; it appears in the confirmation text and the billing hint.
    val aiEnhancementScore = AppFeature.HD_RESTORE.requiredScoreForVipState(wallet.isVip)
    // Drafts live in an editor-recovery folder under the app data directory; the start-up routine
    // creates it with mkdirs before listing it.
    val recoveryDirectory = remember { DesktopAppPaths.dataDirectory.resolve("editor-recovery").toFile() }
    // Shortcut and display preferences are each backed by their own JSON file under
    // editor-settings and are built once for the life of the screen.
    val shortcutPreferences = remember { EditorShortcuts(DesktopAppPaths.dataDirectory.resolve("editor-settings/shortcuts.json").toFile()) }
    val displayPreferences = remember { EditorDisplayPreferences(DesktopAppPaths.dataDirectory.resolve("editor-settings/display.json").toFile()) }
    // True while a file operation runs. It blocks canStart and shows the undismissable processing
    // dialog, unless a confirmation is up at the same time.
    val working = remember { mutableStateOf(false) }
    // True while a resource manager overlay is shown for opening, placing, replacing or saving;
    // each overlay's dismiss and confirm handlers set it back to false.
    val pickerOpen = remember { mutableStateOf(false) }
    // At most one pending question at a time; it is drawn as an AlertDialog further down and
    // cleared before its confirm or cancel callback runs.
    val confirmation = remember { mutableStateOf<EditorConfirmation?>(null) }
    // Set when a dirty document is asked to close; EditorCloseRequestDialogs shows the save,
    // discard or cancel dialog for it.
    val closeRequest = remember { mutableStateOf<EditorCloseRequest?>(null) }
    // True while closeDocuments walks its queue; requestClose lets only queue-driven requests
    // through while it is set.
    val closeQueueActive = remember { mutableStateOf(false) }
    // Mirrors EditorWorkspace's onLocalDialogChange; while true, requireClosedLocalDialog refuses
    // new actions with a warning.
    val localDialogActive = remember { mutableStateOf(false) }
    val exportDialog = remember { mutableStateOf(false) }
    // aiJob is the running cloud request, aiOrigin the document it was started from, aiStatus the
    // text shown in the status line and preparedAi a finished result that has not been placed yet.
    // closeNow clears all four when the origin document closes.
    val aiJob = remember { mutableStateOf<Job?>(null) }
    val aiOrigin = remember { mutableStateOf<EditorDocument?>(null) }
    val aiStatus = remember { mutableStateOf<String?>(null) }
    val preparedAi = remember { mutableStateOf<EditorAiPreparedResult?>(null) }

    // The guard is registered only once, so it goes through this updated reference to reach the
    // guard built in the latest composition, with its current state.
    val latestExitGuard = rememberUpdatedState(
        LatestExitGuard(
            documents, scope, localDialogActive, messages, working, pickerOpen, confirmation, closeRequest, exportDialog,
            closeQueueActive, activeId, onBusyChange, allSessions, aiOrigin, aiJob, preparedAi, aiStatus, recoveryDirectory,
        ),
    )

    // Runs once for the life of the screen. The registered guard forwards each call to
    // latestExitGuard, and disposal unregisters it and reports not busy.
    DisposableEffect(Unit) {
        registerExitGuard(latestExitGuard, onExitGuardChange, onBusyChange)
    }

    // Reruns when the active session's busy flag or one of the three local flags changes. Each run
    // also reads the busy flag of every open document, so the host's busy state covers background
    // tabs too at that moment.
    LaunchedEffect(nativeBusy, working.value, closeQueueActive.value, localDialogActive.value) {
        onBusyChange(
            working.value || closeQueueActive.value || localDialogActive.value || documents.any { it.session.busy.value },
        )
    }

    // Restores recovered documents and opens the files the screen was started with.
    LaunchedEffect(Unit) {
        // Runs in the LaunchedEffect's coroutine, so the autosave loop inside it stops and its
        // final recovery save runs when the screen leaves composition. The document passed is the
        // one active on the first composition, that is the initial empty document.
        runEditorHostStartup(
            recoveryDirectory, document, sourceFiles, documents, working, confirmation, allSessions, activeId, scope,
            messages, closeQueueActive, localDialogActive, pickerOpen, closeRequest, exportDialog,
        )
    }

    // Tab descriptions are rebuilt on every composition; key(open.id) keeps each document's
    // collectAsState subscriptions attached to that document when tabs are closed or reordered.
    val tabs = documents.mapIndexed { index, open ->
        key(open.id) {
            val openSnapshot by open.session.snapshot.collectAsState()
            val currentFile by open.session.currentFile.collectAsState()
            // A file written by a save, reported through currentFile, takes precedence over the
            // file the document was opened from.
            val file = currentFile ?: open.source
            // Other documents with the same display name, compared by identity so the document
            // does not match itself; a directory label is computed only when at least one exists.
            val duplicateNames = documents.filter { it !== open && it.name == open.name }
            EditorDocumentTab(
                id = open.id,
                title = open.name,
                dirty = openSnapshot.dirty,
                detail = buildString {
                    // A document with no file shows its name with an unsaved marker; pixel size
                    // and the unsaved-changes line are added only when they apply.
                    append(file?.absolutePath ?: "${open.name} · 未保存")
                    if (openSnapshot.hasDocument) append("\n${openSnapshot.width} × ${openSnapshot.height} 像素")
                    if (openSnapshot.dirty) append("\n有未保存的修改")
                },
                directoryLabel = if (duplicateNames.isEmpty()) {
                    null
                } else {
                    // The ordinal is the 1-based tab position, used only in the fallback labels.
                    editorDocumentDirectoryLabel(
                        file,
                        duplicateNames.map { duplicate ->
                            duplicate.session.currentFile.value ?: duplicate.source
                        },
                        index + 1,
                    )
                },
            )
        }
    }

    // Priority of the status text: file work, then the close queue, then the AI status, which may
    // be null.
    val statusText = when {
        working.value -> "正在处理文件…"
        closeQueueActive.value -> "正在关闭文档…"
        else -> aiStatus.value
    }
    // Local busy covers only host dialogs and flags; it does not include localDialogActive or the
    // sessions' own busy flags.
    val localBusy = working.value || pickerOpen.value || confirmation.value != null || closeRequest.value != null ||
        exportDialog.value || closeQueueActive.value
    // Both callbacks are constructed on every composition, so they capture the document that is
    // active at that moment.
    val openFilesCallback = OpenFilesCallback(
        document, scope, working, documents, activeId, allSessions, localDialogActive, messages, pickerOpen,
        confirmation, closeRequest, exportDialog, closeQueueActive,
    )
    val createDocumentCallback = CreateDocumentCallback(
        documents, scope, working, untitledIndex, allSessions, localDialogActive, messages, pickerOpen,
        confirmation, closeRequest, exportDialog, closeQueueActive, activeId,
    )

    // Keying the workspace by document id drops whatever EditorWorkspace remembered for the
    // previous tab; state that must persist per document travels in document.workspace.
    key(document.id) {
        EditorWorkspace(
            session = session,
            onOpenFile = {
                chooseOpen(document, overlay, scope, pickerOpen, localDialogActive, messages, documents, working, confirmation, closeRequest, exportDialog, closeQueueActive, activeId, allSessions, true)
            },
            onOpenFileInNewTab = {
                chooseOpen(document, overlay, scope, pickerOpen, localDialogActive, messages, documents, working, confirmation, closeRequest, exportDialog, closeQueueActive, activeId, allSessions, false)
            },
            onSave = {
                val source = document.source
                saveAs(document, scope, documents, pickerOpen, overlay, working, recoveryDirectory, messages, confirmation, localDialogActive, if (source?.extension.equals("psb", ignoreCase = true)) "psb" else "psd")
            },
            onExport = { requestExport(scope, documents, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive, localDialogActive, working, messages) },
            onBack = {
                // Leaves only after the exit guard has dealt with every open document, for example
                // after unsaved changes are handled.
                requestClose(onBack, documents, scope, working, onBusyChange, allSessions, aiJob, preparedAi, aiOrigin, activeId, aiStatus, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive, localDialogActive, recoveryDirectory, messages)
            },
            onExportAs = { format ->
                saveAs(document, scope, documents, pickerOpen, overlay, working, recoveryDirectory, messages, confirmation, localDialogActive, if (format == EditorImageFormat.Jpeg) "jpg" else "png")
            },
            title = document.name,
            aiPanel = { onDismiss ->
                DropdownMenu(expanded = true, onDismissRequest = onDismiss) {
                    // onDismiss from the workspace is handed to aiMenu as close, so every menu
                    // item closes the dropdown before acting.
                    aiMenu(onDismiss, scope, messages, account, dependencies, login, document, aiEnhancementScore, records, snapshot, working, aiJob, preparedAi, aiOrigin, activeId, aiStatus, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive, localDialogActive, documents)
                }
            },
            busyText = statusText,
            busy = localBusy,
            onLocalDialogChange = { onLocalDialogActiveChange(localDialogActive, it) },
            modifier = modifier,
            workspaceState = document.workspace,
            shortcutPreferences = shortcutPreferences,
            displayPreferences = displayPreferences,
            documents = tabs,
            activeDocumentId = document.id,
            onSelectDocument = { id ->
                selectDocument(session, activeId, scope, localDialogActive, messages, documents, working, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive, id)
            },
            onCloseActiveDocument = {
                requestCloseTab(documents, scope, pickerOpen, confirmation, closeRequest, closeQueueActive, activeId, allSessions, aiOrigin, aiJob, preparedAi, aiStatus, recoveryDirectory, localDialogActive, messages, working, document)
            },
            onCloseDocument = { id ->
                requestCloseDocument(id, documents, scope, pickerOpen, confirmation, closeRequest, closeQueueActive, activeId, allSessions, aiOrigin, aiJob, preparedAi, aiStatus, recoveryDirectory, localDialogActive, messages, working)
            },
            onCloseOtherDocuments = { id ->
                closeOthers(id, documents, scope, localDialogActive, messages, working, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive, activeId, onBusyChange, allSessions, aiOrigin, aiJob, preparedAi, aiStatus, recoveryDirectory)
            },
            onCloseAllDocuments = {
                closeAllDocuments(documents, scope, localDialogActive, messages, working, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive, activeId, onBusyChange, allSessions, aiOrigin, aiJob, preparedAi, aiStatus, recoveryDirectory)
            },
            onOpenFiles = { files -> openFilesCallback(files, false) },
            onReplaceFiles = { files -> openFilesCallback(files, true) },
            onNewDocument = createDocumentCallback,
            onReplaceSmartObject = { layerId ->
                replaceAiObject(document, overlay, scope, documents, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive, localDialogActive, working, messages, layerId)
            },
        )
    }

    // No buttons and an empty dismiss handler, so the user cannot close this dialog. It is hidden
    // while a confirmation is shown, because start-up sets working and then asks whether drafts
    // should be restored.
    if (working.value && confirmation.value == null) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("正在处理") },
            text = { Text("请稍候…") },
        )
    }

    // PNG sits in the confirm slot and JPG in the dismiss slot; each button hides this dialog
    // before calling saveAs, and tapping outside just hides it.
    if (exportDialog.value) {
        AlertDialog(
            onDismissRequest = { exportDialog.value = false },
            confirmButton = { ExportPngButton(document, scope, messages, overlay, recoveryDirectory, exportDialog, documents, pickerOpen, working, confirmation, localDialogActive) },
            dismissButton = { ExportJpgButton(document, scope, messages, overlay, recoveryDirectory, exportDialog, documents, pickerOpen, working, confirmation, localDialogActive) },
            title = { Text("导出图片") },
            text = { Text("选择导出格式") },
        )
    }

    // Dismissal cancels only if this same confirmation is still pending, so a newer one is kept;
    // confirm clears first so the action may set another.
    confirmation.value?.let { pending ->
        AlertDialog(
            onDismissRequest = { if (confirmation.value === pending) pending.cancel(confirmation) },
            confirmButton = { ConfirmButton(pending, confirmation) },
            dismissButton = { CancelButton(pending, confirmation) },
            title = { ConfirmationTitle(pending) },
            text = { ConfirmationText(pending) },
        )
    }

    // Shows nothing unless closeRequest is set; the active document is passed as well as the
    // document that the request targets.
    EditorCloseRequestDialogs(
        closeRequest, document, documents, pickerOpen, activeId, aiOrigin, aiJob, preparedAi, aiStatus, scope, overlay,
        working, recoveryDirectory, allSessions, localDialogActive, messages, confirmation,
    )
}

/**
 * Builds a label that tells apart documents with the same file name. Example: /home/u/a/p/x.psd
 * and a peer /home/u/b/p/x.psd give the parent lists [p, a, u, home, /] and [p, b, u, home, /]. At
 * depth 1 both are p and conflict; at depth 2 they are a/p and b/p, so a/p is returned.
 */
private fun editorDocumentDirectoryLabel(
    file: File?,
    peers: List<File?>,
    ordinal: Int
): String {
    // A document without a file gets an unsaved label that is told apart only by its tab ordinal.
    if (file == null) return "未保存 · 文档 $ordinal"
    val parts = file.absoluteFile.parentParts()
    val peerParts = peers.filterNotNull().map { it.absoluteFile.parentParts() }
    // Use the shortest trailing directory path that no other open document shares.
    for (depth in 1..parts.size) {
        val label = parts.take(depth).asReversed().joinToString(File.separator).ifEmpty {
            File.separator
        }
        // A peer with fewer parent levels than depth contributes all it has, so it is compared by
        // its full path.
        val conflicts = peerParts.any { peer ->
            peer.take(depth).asReversed().joinToString(File.separator).ifEmpty {
                File.separator
            } == label
        }
        if (!conflicts) return label
    }
    // Reached when every depth collides, for example when both documents point at files in the
    // same directory; the full parent path plus the tab ordinal still gives each tab a different
    // label.
    return (file.absoluteFile.parent ?: file.absolutePath) + " · 文档 $ordinal"
}

/**
 * Parent directory names from the nearest up to the root. The root's empty name is replaced by its
 * absolute path, so /a/b/c.png gives [b, a, /].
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
    activeId: MutableState<String>,
    onBusyChange: (Boolean) -> Unit,
    localDialogActive: MutableState<Boolean>,
    working: MutableState<Boolean>,
    completed: Boolean
) {
    // The queue end and a cancelled close can both reach this; the flag makes only the first call
    // count.
    if (finished.element) return
    finished.element = true
    closeQueueActive.value = false
    // keepId is the tab that close-others keeps; it is selected again only when it is still open.
    if (keepId != null && documents.any { it.id == keepId }) {
        activeId.value = keepId
    }
    // Busy is reported after the queue flag is cleared, so the host sees the queue end right away.
    publishBusy(onBusyChange, documents, closeQueueActive, localDialogActive, working)
    // Only a completed queue runs the follow-up action, for example leaving the screen after
    // guardExit.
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
    activeId: MutableState<String>,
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
    // Stops re-entry after the queue has already finished or been cancelled.
    if (finished.element) return
    // Skips queued documents that are already gone, for example ones closed by the user or removed
    // by addDocument while the queue was waiting.
    while (index.element < queue.size && queue[index.element] !in documents) index.element += 1
    if (index.element >= queue.size) {
        closeDocumentsFinish(
            finished, keepId, documents, after, closeQueueActive, activeId,
            onBusyChange, localDialogActive, working, true
        )
        return
    }
    // The index is advanced before requestClose because a clean document is closed at once and its
    // after callback re-enters this function immediately; with several clean documents the calls
    // nest one inside the other.
    val current = index.element
    index.element = current + 1
    // The final true argument is fromQueue, which lets the request through although
    // closeQueueActive is set.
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
            // Success callback: move on to the next queued document.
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
            // Cancel callback: end the queue as not completed, so the follow-up action is not run.
            closeDocumentsFinish(
                finished, keepId, documents, after, closeQueueActive, activeId,
                onBusyChange, localDialogActive, working, false
            )
        },
        true
    )
}

/**
 * 启动时恢复本机草稿并打开传入的文件，之后每 30 秒保存一次打开的文档，退出时清理会话。
 */
internal suspend fun CoroutineScope.runEditorHostStartup(
    recoveryDirectory: File,
    document: EditorDocument,
    sourceFiles: List<File>,
    documents: SnapshotStateList<EditorDocument>,
    working: MutableState<Boolean>,
    confirmation: MutableState<EditorConfirmation?>,
    allSessions: ConcurrentHashMap.KeySetView<EditorDocument, Boolean>,
    activeId: MutableState<String>,
    scope: CoroutineScope,
    messages: AppMessageHostState,
    closeQueueActive: MutableState<Boolean>,
    localDialogActive: MutableState<Boolean>,
    pickerOpen: MutableState<Boolean>,
    closeRequest: MutableState<EditorCloseRequest?>,
    exportDialog: MutableState<Boolean>
) {
    // The finally block covers the whole start-up and the autosave loop, so recovery data is saved
    // however this coroutine ends, including by cancellation.
    try {
        // Listing runs on IO. mkdirs makes sure the folder exists for later saves, and orEmpty
        // covers a null result from listFiles. The .psb match ignores case.
        val recoveryFiles = withContext(Dispatchers.IO) {
            recoveryDirectory.mkdirs()
            recoveryDirectory.listFiles { _, name ->
                name.endsWith(".psb", true)
            }.orEmpty().toList()
        }
        // Drafts take precedence; the demo document is prepared only when there are no drafts.
        if (recoveryFiles.isNotEmpty()) {
            // working stays true during the question; the processing dialog stays hidden because
            // the confirmation is set.
            working.value = true
            // Suspends until the user confirms or cancels. After a decline the draft files are
            // left in place, so they are offered again on the next start.
            val ok = ask(confirmation, "恢复未完成的编辑", "发现${recoveryFiles.size}个本机编辑草稿。恢复不会扣积分，也不会覆盖原图。")
            if (ok) {
                recoveryFiles.forEach { file ->
                    val next = EditorDocument()
                    try {
                        // Each draft opens into a new document of its own; a failure disposes only
                        // that session and the loop continues with the next draft.
                        next.session.openRecovery(file, true)
                        // Metadata comes from a .properties file with the draft's base name; when
                        // that file is missing the Properties stay empty and the defaults below
                        // apply.
                        val metadata = Properties()
                        val metadataFile = File(recoveryDirectory, "${file.nameWithoutExtension}.properties")
                        withContext(Dispatchers.IO) {
                            if (metadataFile.isFile) metadataFile.inputStream().use { metadata.load(it) }
                        }
                        // Without metadata the document gets a generic recovered-image name and no
                        // source file.
                        next.name = metadata.getProperty("name", "恢复的图片")
                        next.source = metadata.getProperty("source")?.let(::File)
                        withContext(Dispatchers.IO) {
                            // Draft and metadata are deleted only after opening,
                            // writeCandidateRecovery and addDocument have all succeeded; any
                            // exception skips the delete and leaves both files for the next start.
                            writeCandidateRecovery(next, recoveryDirectory)
                        }
                        addDocument(documents, allSessions, activeId, scope, next)
                        withContext(Dispatchers.IO) {
                            file.delete()
                            metadataFile.delete()
                        }
                    } catch (throwable: Exception) {
                        next.session.dispose()
                        showError(scope, messages, throwable)
                    }
                }
            }
            // Cleared after the loop whether drafts were restored or declined.
            working.value = false
        } else if (DesktopLaunchMode.isUiPreview && System.getProperty("txgj.editor.demo") == "true") {
            working.value = true
            try {
                val previewDirectory = DesktopAppPaths.dataDirectory.resolve("editor-preview").toFile()
                // The demo is loaded into the initial document's session and the returned file
                // becomes its source.
                document.source = prepareEditorPreviewDocument(document.session, previewDirectory)
                document.name = "海岸练习.psd"
            } catch (throwable: Exception) {
                showError(scope, messages, throwable)
            } finally {
                working.value = false
            }
        }
        // Launch files open with place false, so each becomes its own document and addDocument
        // drops the still-empty initial tab. openFiles passes canStart first and returns at once
        // after launching its own coroutine on scope.
        if (sourceFiles.isNotEmpty()) {
            openFiles(document, scope, working, documents, activeId, allSessions, localDialogActive, messages, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive, sourceFiles, false)
        }
        // Autosave: every 30 seconds, unless file work or a close queue is running, each open
        // document is written on IO. The list is copied first so tab changes during the writes do
        // not disturb the iteration.
        while (isActive) {
            delay(30000)
            if (working.value || closeQueueActive.value) continue
            val active = documents.toList()
            active.forEach { item ->
                try {
                    withContext(Dispatchers.IO) {
                        writeOpenRecovery(item, recoveryDirectory)
                    }
                } catch (throwable: Exception) {
                    showError(scope, messages, throwable)
                }
            }
        }
    } finally {
        // NonCancellable is needed because this finally usually runs because the coroutine is
        // being cancelled, which would otherwise abort withContext.
        withContext(NonCancellable + Dispatchers.IO) {
            saveRecovery(allSessions, recoveryDirectory)
        }
    }
}

private fun readNativeBusy(nativeBusy: State<Boolean>) = nativeBusy.value

private fun readAccount(account: State<SessionState>) = account.value

private fun readWallet(wallet: State<WalletState>) = wallet.value

/**
 * Property aliases over MutableState.value; isBusy, publishBusy and requireClosedLocalDialog read
 * their flags through them.
 */
private var MutableState<Boolean>.working: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.pickerOpen: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<EditorConfirmation?>.confirmation: EditorConfirmation?
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<EditorCloseRequest>.closeRequest: EditorCloseRequest
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.closeQueueActive: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.localDialogActive: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.exportDialog: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Job?>.aiJob: Job?
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<EditorDocument?>.aiOrigin: EditorDocument?
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String?>.aiStatus: String?
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<EditorAiPreparedResult?>.preparedAi: EditorAiPreparedResult?
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Cancellation is not an error and is dropped. Other errors are shown from a new coroutine in
 * scope, so this can be called from code that does not suspend; an error without a message gets a
 * generic text.
 */
internal fun showError(scope: CoroutineScope, messages: AppMessageHostState, error: Throwable) {
    if (error is CancellationException) return
    scope.launch {
        messages.showMessage(error.message ?: "图片编辑操作失败", AppMessageType.Error)
    }
}

/**
 * Covers host file work plus the busy flag of every open session, not only the active one.
 */
private fun isBusy(documents: SnapshotStateList<EditorDocument>, working: MutableState<Boolean>) =
    working.working || documents.any { it.session.busy.value }

// Reports busy while any work runs, the close queue is active or a local dialog is open.
internal fun publishBusy(
    onBusyChange: (Boolean) -> Unit,
    documents: SnapshotStateList<EditorDocument>,
    closeQueueActive: MutableState<Boolean>,
    localDialogActive: MutableState<Boolean>,
    working: MutableState<Boolean>
) {
    onBusyChange(
        isBusy(documents, working) ||
            closeQueueActive.closeQueueActive ||
            localDialogActive.localDialogActive
    )
}

/**
 * Checks every document, so a placement or transform left pending in a background tab also blocks
 * new actions.
 */
private fun hasPendingEdit(documents: SnapshotStateList<EditorDocument>) =
    documents.any { it.session.snapshot.value.pendingEdit != null }

/**
 * True when nothing is pending; otherwise it warns the user and returns false.
 */
private fun requireConfirmedEdit(
    scope: CoroutineScope,
    documents: SnapshotStateList<EditorDocument>,
    messages: AppMessageHostState
): Boolean {
    if (!hasPendingEdit(documents)) return true
    scope.launch { messages.showMessage("请先确认或取消当前置入 / 变换。", AppMessageType.Warning) }
    return false
}

/**
 * True when no workspace dialog is open; otherwise it warns the user and returns false.
 */
private fun requireClosedLocalDialog(
    scope: CoroutineScope,
    localDialogActive: MutableState<Boolean>,
    messages: AppMessageHostState
): Boolean {
    if (!localDialogActive.localDialogActive) return true
    scope.launch { messages.showMessage("请先完成或取消当前编辑弹窗。", AppMessageType.Warning) }
    return false
}

// Returns whether a new action may start; warns the user when another operation is still pending.
private fun canStart(
    scope: CoroutineScope,
    localDialogActive: MutableState<Boolean>,
    messages: AppMessageHostState,
    documents: SnapshotStateList<EditorDocument>,
    working: MutableState<Boolean>,
    pickerOpen: MutableState<Boolean>,
    confirmation: MutableState<EditorConfirmation?>,
    closeRequest: MutableState<EditorCloseRequest?>,
    exportDialog: MutableState<Boolean>,
    closeQueueActive: MutableState<Boolean>
): Boolean {
    // Checks run in order and each one warns on its own, so the user sees only the first reason an
    // action was refused.
    if (!requireClosedLocalDialog(scope, localDialogActive, messages)) return false
    if (!requireConfirmedEdit(scope, documents, messages)) return false
    // Any running work or any open picker, confirmation, close request, export dialog or close
    // queue refuses the action with a generic warning.
    if (isBusy(documents, working) || pickerOpen.value || confirmation.value != null || closeRequest.value != null || exportDialog.value || closeQueueActive.value) {
        scope.launch {
            messages.showMessage("请先完成当前操作。", AppMessageType.Warning)
        }
        return false
    }
    return true
}

// Adds the document and makes it active; documents that never had content are closed and disposed.
private fun addDocument(documents: SnapshotStateList<EditorDocument>, allSessions: ConcurrentHashMap.KeySetView<EditorDocument, Boolean>, activeId: MutableState<String>, scope: CoroutineScope, document: EditorDocument) {
    // Empty documents are collected before the new one is added, so the new document is kept even
    // if it has no content yet. Example: opening a first file replaces the initial empty tab.
    val emptyDocuments = documents.filter { !it.session.snapshot.value.hasDocument }
    // The session is registered in allSessions before it becomes visible as a tab.
    allSessions += document
    documents += document
    activeId.value = document.id
    emptyDocuments.forEach { empty ->
        documents -= empty
        // Disposal runs in a coroutine, and the document leaves allSessions only after its session
        // is disposed.
        scope.launch {
            empty.session.dispose()
            allSessions -= empty
        }
    }
}

/**
 * Shows a confirmation and suspends until its confirm or cancel callback completes the deferred.
 * The finally clears the confirmation even when the waiting coroutine is cancelled, so no dialog
 * is left behind.
 */
private suspend fun ask(confirmation: MutableState<EditorConfirmation?>, title: String, message: String): Boolean {
    val result = CompletableDeferred<Boolean>()
    confirmation.value = EditorConfirmation(
        title = title,
        text = message,
        confirm = { result.complete(true) },
        cancel = { result.complete(false) }
    )
    return try {
        result.await()
    } finally {
        confirmation.value = null
    }
}

// Opens the file in a fresh document; on a preflight report the user decides whether to continue.
// Returns null when the user declines; the session is disposed on any failure.
private suspend fun openCandidate(confirmation: MutableState<EditorConfirmation?>, file: File): EditorDocument? {
    // Each candidate gets a fresh document, so a failed open never touches the documents already
    // in the tabs.
    val candidate = EditorDocument()
    try {
        try {
            // The first attempt refuses content that fails preflight; the thrown exception carries
            // the warnings shown to the user.
            candidate.session.open(file)
        } catch (error: EditorPreflightException) {
            val accepted = ask(
                confirmation,
                "导入兼容性报告 · ${file.name}",
                error.warnings.joinToString("\n") + "\n\n继续后仅编辑受支持内容，保存时会再次检查。"
            )
            if (!accepted) {
                // A declined report disposes the session and returns null; this return skips the
                // outer catch.
                candidate.session.dispose()
                return null
            }
            // The second attempt accepts the reported warnings; any other failure reaches the
            // outer catch.
            candidate.session.open(file, allowWarnings = true)
        }
        // Name and source are set only after a successful open.
        candidate.source = file
        candidate.name = file.name
        return candidate
    } catch (error: Exception) {
        // Disposes the half-opened session and rethrows, so openFiles records the failure against
        // this file.
        candidate.session.dispose()
        throw error
    }
}

// Opens the chosen files in a background coroutine. When placing into a document that
// already has content, plain images are placed into it and PSD / PSB files open as new
// documents; the files that could not be opened are reported together at the end.
internal fun openFiles(
    document: EditorDocument,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    documents: SnapshotStateList<EditorDocument>,
    activeId: MutableState<String>,
    allSessions: ConcurrentHashMap.KeySetView<EditorDocument, Boolean>,
    localDialogActive: MutableState<Boolean>,
    messages: AppMessageHostState,
    pickerOpen: MutableState<Boolean>,
    confirmation: MutableState<EditorConfirmation?>,
    closeRequest: MutableState<EditorCloseRequest?>,
    exportDialog: MutableState<Boolean>,
    closeQueueActive: MutableState<Boolean>,
    files: List<File>,
    place: Boolean
) {
    // Refused actions return before working is set, so nothing needs undoing.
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
    ) {
        return
    }
    // Set before the launch, so a second call in the same frame is already refused by canStart.
    working.value = true
    scope.launch {
        var placementToken: Long? = null
        try {
            // Duplicate selections of the same file are merged by canonical path on the IO
            // dispatcher.
            val unique = withContext(Dispatchers.IO) {
                files.uniqueByCanonicalPath()
            }
            // Reordering applies only when placing into a document that already has content;
            // otherwise every file is opened as a document.
            val reorder = place && document.session.snapshot.value.hasDocument
            val ordered = if (reorder) {
                // sortedBy on a Boolean puts false first, so PSD and PSB files come before plain
                // images, and the stable sort keeps the order within each group. Example: [a.png,
                // b.psd, c.jpg] becomes [b.psd, a.png, c.jpg].
                unique.sortedBy { it.extension.lowercase(Locale.ROOT) !in setOf("psd", "psb") }
            } else {
                unique
            }
            val failures = ArrayList<String>()
            for (file in ordered) {
                try {
                    val extension = file.extension.lowercase(Locale.ROOT)
                    // A file that is not a regular file, or has an extension outside
                    // EditorDocumentExtensions, fails here with a message that is listed in the
                    // failure report.
                    require(file.isFile && extension in EditorDocumentExtensions) {
                        "格式不受支持，请选择图片或 PSD / PSB。"
                    }
                    val psd = extension in setOf("psd", "psb")
                    // Plain images are placed into the active document; one placement is started
                    // for the first image and later images go into the same pending edit.
                    if (reorder && !psd) {
                        if (placementToken == null) {
                            try {
                                document.session.beginPlacement()
                            } finally {
                                // The token is read even when starting the placement fails,
                                // so a half-started placement is still cleaned up below.
                                placementToken = document.session.snapshot.value.pendingEdit?.token
                            }
                            // When no pending edit appears, this file counts as failed and the
                            // token stays null, so the next image tries to start a placement
                            // again.
                            check(placementToken != null) { "未能开始置入，请重试。" }
                        }
                        document.session.placeImage(file)
                        document.workspace.showPlacedImage()
                        // The target document is brought to the front after each placed image.
                        activeId.value = document.id
                        continue
                    }
                    // A file that is already open, as a source or as a saved file, is selected
                    // instead of being opened twice.
                    val existing = documents.firstOrNull {
                        it.source?.canonicalFile == file.canonicalFile ||
                            it.session.currentFile.value?.canonicalFile == file.canonicalFile
                    }
                    if (existing != null) {
                        activeId.value = existing.id
                        continue
                    }
                    // At most 16 documents with content may be open; the limit is checked before
                    // each file, so in a large batch the later files fail with this message.
                    require(documents.count { it.session.snapshot.value.hasDocument } < 16) {
                        "已打开16个文档，请关闭部分文档后继续。"
                    }
                    // A null result means the user declined the preflight report; that is not
                    // counted as a failure.
                    val opened = openCandidate(confirmation, file)
                    if (opened != null) {
                        addDocument(documents, allSessions, activeId, scope, opened)
                    }
                } catch (exception: CancellationException) {
                    // Cancellation is rethrown so the whole loop stops instead of recording it as
                    // a failed file.
                    throw exception
                } catch (exception: Exception) {
                    failures += "${file.name}：${exception.message ?: "打开失败"}"
                }
            }
            // Only the first five failures are listed and the rest are counted. Example: 8
            // failures give 5 lines and a note that 3 more files were not opened.
            if (failures.isNotEmpty()) {
                showError(
                    scope,
                    messages,
                    EditorException(
                        buildString {
                            append(failures.take(5).joinToString(separator = "\n"))
                            if (failures.size > 5) {
                                append("\n另有${failures.size - 5}个文件未打开。")
                            }
                        }
                    )
                )
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            showError(scope, messages, exception)
        } finally {
            // Cleanup touches only the pending edit whose token this call started. A changed
            // placement keeps its document in front; an unchanged one is cancelled under
            // NonCancellable so cancellation cannot skip it.
            val pending = document.session.snapshot.value.pendingEdit
            if (pending != null && pending.token == placementToken) {
                if (pending.changed) {
                    // The placement changed the target document, so keep it in front.
                    activeId.value = document.id
                } else {
                    withContext(NonCancellable) {
                        cancelTargetPendingEdit(document, pending, scope, messages)
                    }
                }
            }
            // working is cleared last, after any pending placement has been handled.
            working.value = false
        }
    }
}

/**
 * Reports its outcome through callbacks: after runs when the document is closed or already gone,
 * onCancelled when the request is refused or the user cancels the dialog. fromQueue marks calls
 * from a close queue.
 */
internal fun requestClose(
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
    aiStatus: MutableState<String?>,
    recoveryDirectory: File,
    localDialogActive: MutableState<Boolean>,
    messages: AppMessageHostState,
    working: MutableState<Boolean>,
    closing: EditorDocument,
    after: () -> Unit = {},
    onCancelled: () -> Unit = {},
    fromQueue: Boolean = false
) {
    // A document that is already gone counts as closed, so a waiting queue carries on.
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
    // && binds tighter than ||, so an active close queue blocks only requests that do not come
    // from that queue.
    if (isBusy(documents, working) || pickerOpen.value || confirmation.value != null ||
        closeRequest.value != null || closeQueueActive.value && !fromQueue
    ) {
        onCancelled()
        return
    }
    val current = closing.session.snapshot.value
    // A dirty document is brought to the front and a close request is shown; a clean one is closed
    // at once.
    if (current.dirty) {
        // Remembered so a cancelled close can return to the tab the user was on.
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
        // For a clean document after runs synchronously inside closeNow.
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

/**
 * Closes the candidates one by one through requestClose. keepId is selected again when the queue
 * ends, and after runs only if every queued document was dealt with.
 */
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
    aiStatus: MutableState<String?>,
    recoveryDirectory: File,
    candidates: List<EditorDocument>,
    keepId: String? = null,
    after: () -> Unit = {}
) {
    // The gate runs before the queue flag is set; once set, the flag would refuse the queue
    // itself.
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
    closeQueueActive.value = true
    // Only documents with content are queued; empty tabs are never asked about. An empty queue
    // finishes at once and runs after.
    val queue = candidates.filter { it.session.snapshot.value.hasDocument }.toList()
    // Mutable holders shared by the nested callbacks, so every step sees the same position and
    // finished state.
    val index = Ref.IntRef().apply { element = 0 }
    val finished = Ref.BooleanRef().apply { element = false }
    closeDocumentsNext(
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
internal fun guardExit(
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
    aiStatus: MutableState<String?>,
    recoveryDirectory: File,
    action: () -> Unit
) {
    // A copy of the list is passed, so documents closed during the walk do not change the queue.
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

/**
 * Puts a prepared AI result into a document as a new layer. The target defaults to the origin
 * document, or to the active one when there is no origin; useCurrent makes it use the target's
 * current context instead of the one stored with the result.
 */
private fun applyAi(
    document: EditorDocument,
    scope: CoroutineScope,
    aiOrigin: MutableState<EditorDocument?>,
    documents: SnapshotStateList<EditorDocument>,
    activeId: MutableState<String>,
    preparedAi: MutableState<EditorAiPreparedResult?>,
    aiStatus: MutableState<String?>,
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
    // Gated like every other action, so a result is not applied during file work or while a dialog
    // is open.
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
            // The session guard captured when the job started is checked first; an exception from
            // it ends in showError and nothing is applied.
            prepared.sessionGuard.ensureCurrent()
            // The target must still be open; otherwise the user is asked to run the repair again.
            check(documents.contains(target)) { "原文档已关闭，请重新运行修复。" }
            val context = if (useCurrent) target.session.captureExtensionContext() else prepared.context
            target.session.submitExtensionResult(context, prepared.result)
            activeId.value = target.id
            // The prepared result is cleared only after a successful submit, so after a failure
            // the menu still offers placing it.
            preparedAi.value = null
            aiStatus.value = "高清修复已新增为结果图层，可撤销。"
        } catch (failure: Exception) {
            showError(scope, messages, failure)
        }
    }
}

/**
 * Decides where a prepared result goes. It goes to the origin document only when that document is
 * still open and its session still matches the context the result was made from; otherwise the
 * user is asked.
 */
internal fun chooseAiPlacement(
    documents: SnapshotStateList<EditorDocument>,
    scope: CoroutineScope,
    aiOrigin: MutableState<EditorDocument?>,
    document: EditorDocument,
    activeId: MutableState<String>,
    preparedAi: MutableState<EditorAiPreparedResult?>,
    aiStatus: MutableState<String?>,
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
    // Example: the origin tab was closed, or it was edited after the request was sent; then
    // isCurrent fails and the question below is shown.
    if (origin == null || origin !in documents || !origin.session.isCurrent(prepared.context)) {
        // Confirming places the result in a new layer of the active document with its current
        // context; declining leaves the result prepared.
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
    // The unchanged origin gets the result with the context stored when the request was made.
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

// The editor host's menu actions, exit guard registration, document selection and AI enhancement start.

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
    activeId: MutableState<String>,
    aiStatus: MutableState<String?>,
    messages: AppMessageHostState,
) {
    // Gated like other actions; a signed-in session is then captured for the cloud request.
    if (!canStart(scope, localDialogActive, messages, documents, working, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive)) return
    // The cloud feature needs a signed-in session; otherwise ask the user to log in.
    val guard = ImageWorkbenchSessionGuard.capture(
        account.value,
        dependencies.sessionService,
        true,
    ) ?: run {
        // Without a session only the login dialog is shown and nothing is queued.
        login.show()
        return
    }
    val origin = document
    // The confirmation states the score cost; the request starts only when the user confirms.
    confirmation.value = EditorConfirmation(
            "高清修复 · 云端处理",
            "本地图片编辑免费。此云端功能需登录，每次消耗 $aiEnhancementScore 积分。停止等待不会撤销已提交任务，可在处理记录中查看。",
            {
                // The document captured when the menu was used is passed on as origin, so a tab
                // switch during the question does not change it.
                startAi(origin, scope, aiOrigin, dependencies, records, aiStatus, preparedAi, documents, aiJob, document, activeId, confirmation, messages, localDialogActive, working, pickerOpen, closeRequest, exportDialog, closeQueueActive)
            },
        )
}

/**
 * The lambda registered once forwards to latestExitGuard.value, so each call reaches the guard
 * from the newest composition. On dispose the guard is unregistered and busy is reported as false,
 * so the shell is not left blocked.
 */
private fun DisposableEffectScope.registerExitGuard(
    latestExitGuard: State<(() -> Unit) -> Unit>,
    onExitGuardChange: (((() -> Unit) -> Unit)?) -> Unit,
    onBusyChange: (Boolean) -> Unit,
): DisposableEffectResult {
    onExitGuardChange { action -> latestExitGuard.value(action) }
    return onDispose {
        onExitGuardChange(null)
        onBusyChange(false)
    }
}

/**
 * Only shows the format dialog; saving starts from its buttons.
 */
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
    if (!canStart(scope, localDialogActive, messages, documents, working, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive)) return
    exportDialog.value = true
}

/**
 * Leaving goes through guardExit, so onBack runs only after every document with content has been
 * closed; a cancelled close keeps the screen open.
 */
private fun requestClose(
    onBack: () -> Unit,
    documents: SnapshotStateList<EditorDocument>,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    onBusyChange: (Boolean) -> Unit,
    allSessions: ConcurrentHashMap.KeySetView<EditorDocument, Boolean>,
    aiJob: MutableState<Job?>,
    preparedAi: MutableState<EditorAiPreparedResult?>,
    aiOrigin: MutableState<EditorDocument?>,
    activeId: MutableState<String>,
    aiStatus: MutableState<String?>,
    pickerOpen: MutableState<Boolean>,
    confirmation: MutableState<EditorConfirmation?>,
    closeRequest: MutableState<EditorCloseRequest?>,
    exportDialog: MutableState<Boolean>,
    closeQueueActive: MutableState<Boolean>,
    localDialogActive: MutableState<Boolean>,
    recoveryDirectory: File,
    messages: AppMessageHostState,
) {
    guardExit(documents, scope, localDialogActive, messages, working, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive, activeId, onBusyChange, allSessions, aiOrigin, aiJob, preparedAi, aiStatus, recoveryDirectory, onBack)
}

private fun runFileReplacement(
    target: EditorDocument,
    layerId: String,
    file: File,
    scope: CoroutineScope,
    messages: AppMessageHostState,
) {
    // The replacement runs in the background; a failure is shown through messages.
    scope.launch { replaceSmartObject(target, layerId, file, scope, messages) }
}

/**
 * The target is captured now, so the replacement goes to the document that was active when the
 * picker opened, even if tabs change meanwhile. Only one image can be picked, and a dismissed
 * picker just clears its flag.
 */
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
    if (!canStart(scope, localDialogActive, messages, documents, working, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive)) return
    val target = document
    pickerOpen.value = true
    overlay.showResourceManager(
        title = "替换智能对象",
        selectionMode = ImageResourceManagerSelectionMode.SingleImage,
        onDismiss = { pickerOpen.value = false },
        onConfirm = { files ->
            pickerOpen.value = false
            files.firstOrNull()?.let { file -> runFileReplacement(target, layerId, file, scope, messages) }
        },
    )
}

/**
 * Trailing hint on the enhancement menu item showing the score cost per use.
 */
@Composable
private fun billingHintContent(aiEnhancementScore: Int) {
    ImageWorkbenchBillingHint("消耗 $aiEnhancementScore 积分/次")
}

/**
 * Shows one menu item, chosen in this order: stop waiting while a job runs, place a prepared
 * result, or start enhancement.
 */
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
    activeId: MutableState<String>,
    aiStatus: MutableState<String?>,
    pickerOpen: MutableState<Boolean>,
    confirmation: MutableState<EditorConfirmation?>,
    closeRequest: MutableState<EditorCloseRequest?>,
    exportDialog: MutableState<Boolean>,
    closeQueueActive: MutableState<Boolean>,
    localDialogActive: MutableState<Boolean>,
    documents: SnapshotStateList<EditorDocument>,
) {
    // AI actions are only offered while nothing else is running or waiting for the user.
    val ready = !isBusy(documents, working) && !pickerOpen.value && confirmation.value == null && closeRequest.value == null && !exportDialog.value && !closeQueueActive.value && !localDialogActive.value && !hasPendingEdit(documents)
    when {
        // Stop is enabled even while other work runs; it cancels only the local wait, as the
        // confirmation text tells the user.
        aiJob.value != null -> DropdownMenuItem(text = { Text("停止等待") }, onClick = remember(close) { { close(); aiJob.value?.cancel() } })
        // Placement is enabled only when ready, since it goes through canStart-gated helpers.
        preparedAi.value != null -> DropdownMenuItem(text = { Text("放置到可见位置") }, onClick = remember(close) { { close(); preparedAi.value?.let { result -> chooseAiPlacement(documents, scope, aiOrigin, document, activeId, preparedAi, aiStatus, confirmation, localDialogActive, messages, working, pickerOpen, closeRequest, exportDialog, closeQueueActive, result) } } }, enabled = ready)
        else -> DropdownMenuItem(text = { Text("高清修复") }, onClick = remember(close, scope, messages, account, dependencies, login, document, aiEnhancementScore, records) { { close(); startAi(dependencies, login, document, aiEnhancementScore, scope, account, records, documents, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive, localDialogActive, working, aiJob, preparedAi, aiOrigin, activeId, aiStatus, messages) } }, trailingIcon = { billingHintContent(aiEnhancementScore) }, enabled = ready && snapshot.value.hasDocument)
    }
}

/**
 * Called by the workspace whenever its own dialog opens or closes.
 */
private fun onLocalDialogActiveChange(localDialogActive: MutableState<Boolean>, active: Boolean) {
    localDialogActive.value = active
}

/**
 * Selecting the current tab does nothing. Other tabs are selected only when canStart allows it,
 * after the transient preview of the document being left is cleared.
 */
private fun selectDocument(
    session: EditorSession,
    activeId: MutableState<String>,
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
    if (id != activeId.value && canStart(scope, localDialogActive, messages, documents, working, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive)) {
        // Drop any live preview before switching to another document.
        session.clearTransientPreview()
        activeId.value = id
    }
}

/**
 * place true puts images into the active document; false opens each file as a new tab. The picker
 * starts in the active document's source folder when there is one.
 */
private fun chooseOpen(
    document: EditorDocument,
    overlay: AppOverlayState,
    scope: CoroutineScope,
    pickerOpen: MutableState<Boolean>,
    localDialogActive: MutableState<Boolean>,
    messages: AppMessageHostState,
    documents: SnapshotStateList<EditorDocument>,
    working: MutableState<Boolean>,
    confirmation: MutableState<EditorConfirmation?>,
    closeRequest: MutableState<EditorCloseRequest?>,
    exportDialog: MutableState<Boolean>,
    closeQueueActive: MutableState<Boolean>,
    activeId: MutableState<String>,
    allSessions: ConcurrentHashMap.KeySetView<EditorDocument, Boolean>,
    place: Boolean,
) {
    if (!canStart(scope, localDialogActive, messages, documents, working, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive)) return
    pickerOpen.value = true
    overlay.showResourceManager(if (place) "置入图片图层" else "图片编辑", ImageResourceManagerSelectionMode.EditorDocument, 16, document.source?.parentFile, onDismiss = {
        pickerOpen.value = false
    },) { files ->
        pickerOpen.value = false
        openFiles(document, scope, working, documents, activeId, allSessions, localDialogActive, messages, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive, files, place)
    }
}

/**
 * Creates a blank document of the given size in the background and adds it as the active tab,
 * dropping any empty tabs.
 */
internal fun createDocument(
    documents: SnapshotStateList<EditorDocument>,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    untitledIndex: MutableIntState,
    allSessions: ConcurrentHashMap.KeySetView<EditorDocument, Boolean>,
    localDialogActive: MutableState<Boolean>,
    messages: AppMessageHostState,
    pickerOpen: MutableState<Boolean>,
    confirmation: MutableState<EditorConfirmation?>,
    closeRequest: MutableState<EditorCloseRequest?>,
    exportDialog: MutableState<Boolean>,
    closeQueueActive: MutableState<Boolean>,
    activeId: MutableState<String>,
    width: Int,
    height: Int,
) {
    if (!canStart(scope, localDialogActive, messages, documents, working, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive)) return
    // At most 16 documents with content may be open at once.
    if (documents.count { it.session.snapshot.value.hasDocument } >= 16) { showError(scope, messages, EditorException("已打开16个文档，请关闭部分文档后继续。")); return }
    working.value = true
    scope.launch {
        // The document exists before the try, so a failed creation can dispose its session.
        val document = EditorDocument()
        try {
            var failure: Exception? = null
            try {
                document.session.newDocument(width, height)
                // The number is taken only after newDocument succeeds, so a failed creation does
                // not use one up. Example: with the counter at 3 the name is 未命名-3 and the counter
                // becomes 4.
                val index = untitledIndex.intValue; untitledIndex.intValue = index + 1; document.name = "未命名-$index"
                addDocument(documents, allSessions, activeId, scope, document)
            } catch (error: Exception) { failure = error }
            // A document that failed to open is released before the error is shown.
            failure?.let { document.session.dispose(); showError(scope, messages, it) }
        } finally {
            // working is cleared on success and on failure.
            working.value = false
        }
    }
}

/**
 * Saves targetDocument through a file picker. Every refusal calls onCancelled, so a close dialog
 * that started the save can restore its state; onSaved runs after a successful write.
 */
internal fun saveAs(
    document: EditorDocument,
    scope: CoroutineScope,
    documents: SnapshotStateList<EditorDocument>,
    pickerOpen: MutableState<Boolean>,
    overlay: AppOverlayState,
    working: MutableState<Boolean>,
    recoveryDirectory: File,
    messages: AppMessageHostState,
    confirmation: MutableState<EditorConfirmation?>,
    localDialogActive: MutableState<Boolean>,
    extension: String,
    targetDocument: EditorDocument = document,
    onSaved: (() -> Unit)? = null,
    onCancelled: (() -> Unit)? = null,
) {
    if (!requireClosedLocalDialog(scope, localDialogActive, messages)) { onCancelled?.invoke(); return }
    if (!requireConfirmedEdit(scope, documents, messages)) { onCancelled?.invoke(); return }
    // A busy host, an open picker or a target without content also cancels, without a message.
    if (isBusy(documents, working) || pickerOpen.value || !targetDocument.session.snapshot.value.hasDocument) { onCancelled?.invoke(); return }
    val session = targetDocument.session
    // PSD and PSB count as layered, so the picker offers both layered types.
    val companion = extension == "psd" || extension == "psb"
    fun go() {
        saveAs(overlay, targetDocument, extension, companion, pickerOpen, onCancelled, scope, working, documents, session, onSaved ?: {}, recoveryDirectory, messages)
    }
    // JPEG drops transparency and layers, so it always asks for confirmation.
    val warnings = session.snapshot.value.warnings + if (extension == "jpg") listOf("JPEG 不保留透明背景和图层，将导出合成图片。") else emptyList()
    // With warnings the picker opens only after the user confirms, and declining calls
    // onCancelled. Example: a PNG export with no session warnings goes straight to the picker.
    if (warnings.isNotEmpty()) confirmation.value = EditorConfirmation("保存兼容性检查", warnings.joinToString("\n") + "\n\n本地保存免费，无需登录。", ::go) { onCancelled?.invoke() } else go()
}

/**
 * Removes the document from the tabs, picks the next active tab, drops AI state tied to it and
 * cleans up its session in the background. onClosed runs synchronously, so a close queue moves on
 * right away.
 */
internal fun closeNow(
    documents: SnapshotStateList<EditorDocument>,
    allSessions: ConcurrentHashMap.KeySetView<EditorDocument, Boolean>,
    scope: CoroutineScope,
    activeId: MutableState<String>,
    aiOrigin: MutableState<EditorDocument?>,
    aiJob: MutableState<Job?>,
    preparedAi: MutableState<EditorAiPreparedResult?>,
    aiStatus: MutableState<String?>,
    recoveryDirectory: File,
    document: EditorDocument,
    onClosed: () -> Unit,
) {
    // A document that is already gone just reports as closed.
    val index = documents.indexOf(document); if (index < 0) { onClosed(); return }
    val active = activeId.value == document.id
    // Marked before it leaves the list, so code holding the document can tell it was discarded.
    document.discarded = true
    documents.remove(document)
    // Keep one empty tab open so the editor always has a document.
    if (documents.isEmpty()) EditorDocument().also { documents += it; allSessions += it }
    // A closed active tab hands over to the tab now at its index, clamped to the last one.
    // Example: with [A, B, C], closing active B selects C; closing active C selects B. A
    // background close changes the selection only if the active id no longer exists.
    if (!active) { if (documents.none { it.id == activeId.value }) activeId.value = documents[index.coerceAtMost(documents.lastIndex)].id } else activeId.value = documents[index.coerceAtMost(documents.lastIndex)].id
    // When the closed document started the AI request, the job is cancelled and the whole AI state
    // is cleared.
    if (aiOrigin.value === document) { aiJob.value?.cancel(); preparedAi.value = null; aiOrigin.value = null; aiStatus.value = null }
    // Session cleanup runs under NonCancellable, so leaving the screen cannot interrupt it.
    scope.launch { withContext(NonCancellable) { closeNow(document, allSessions, recoveryDirectory) } }
    onClosed()
}

// The close requests for documents, the close-all and close-others actions, the export buttons, and
// the confirmation and close-request dialog content.

private fun requestCloseTab(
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
    aiStatus: MutableState<String?>,
    recoveryDirectory: File,
    localDialogActive: MutableState<Boolean>,
    messages: AppMessageHostState,
    working: MutableState<Boolean>,
    document: EditorDocument
) {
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
        document
    )
}

/**
 * An unknown id is ignored and no callback runs.
 */
private fun requestCloseDocument(
    id: String,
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
    aiStatus: MutableState<String?>,
    recoveryDirectory: File,
    localDialogActive: MutableState<Boolean>,
    messages: AppMessageHostState,
    working: MutableState<Boolean>,
) { documents.firstOrNull { it.id == id }?.let { requestClose(documents, scope, pickerOpen, confirmation, closeRequest, closeQueueActive, activeId, allSessions, aiOrigin, aiJob, preparedAi, aiStatus, recoveryDirectory, localDialogActive, messages, working, it) } }
/**
 * Queues every tab except the target; the target is selected again when the queue ends.
 */
private fun closeOthers(
    targetId: String,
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
    aiStatus: MutableState<String?>,
    recoveryDirectory: File,
) {
    val targets = documents.filterNot { it.id == targetId }
    // Nothing happens when the target has already been closed.
    if (!documents.any { it.id == targetId }) return
    closeDocuments(scope, localDialogActive, messages, documents, working, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive, activeId, onBusyChange, allSessions, aiOrigin, aiJob, preparedAi, aiStatus, recoveryDirectory, targets, targetId)
}

/**
 * Closes every document with content and has no follow-up action; closeNow leaves an empty tab
 * behind.
 */
private fun closeAllDocuments(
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
    aiStatus: MutableState<String?>,
    recoveryDirectory: File,
) { closeDocuments(scope, localDialogActive, messages, documents, working, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive, activeId, onBusyChange, allSessions, aiOrigin, aiJob, preparedAi, aiStatus, recoveryDirectory, documents.toList()) }

/**
 * Hides the export dialog before saving, so canStart-style checks in saveAs do not see it.
 */
@Composable
private fun ExportPngButton(document: EditorDocument, scope: CoroutineScope, messages: AppMessageHostState, overlay: AppOverlayState, recoveryDirectory: File, exportDialog: MutableState<Boolean>, documents: SnapshotStateList<EditorDocument>, pickerOpen: MutableState<Boolean>, working: MutableState<Boolean>, confirmation: MutableState<EditorConfirmation?>, localDialogActive: MutableState<Boolean>) {
    TextButton(onClick = { exportDialog.value = false; saveAs(document, scope, documents, pickerOpen, overlay, working, recoveryDirectory, messages, confirmation, localDialogActive, "png") }) { Text(txgjString(Res.string.action_export_png)) }
}

/**
 * Same as the PNG button; for JPEG saveAs adds a warning that transparency and layers are lost.
 */
@Composable
private fun ExportJpgButton(document: EditorDocument, scope: CoroutineScope, messages: AppMessageHostState, overlay: AppOverlayState, recoveryDirectory: File, exportDialog: MutableState<Boolean>, documents: SnapshotStateList<EditorDocument>, pickerOpen: MutableState<Boolean>, working: MutableState<Boolean>, confirmation: MutableState<EditorConfirmation?>, localDialogActive: MutableState<Boolean>) {
    TextButton(onClick = { exportDialog.value = false; saveAs(document, scope, documents, pickerOpen, overlay, working, recoveryDirectory, messages, confirmation, localDialogActive, "jpg") }) { Text(txgjString(Res.string.action_export_jpg)) }
}

/**
 * Clears the state before calling the callback, so the callback may set a new confirmation.
 */
private fun EditorConfirmation.cancel(confirmation: MutableState<EditorConfirmation?>) { confirmation.value = null; cancel() }
/**
 * The same order on confirm: clear first, then run the action.
 */
@Composable
private fun ConfirmButton(request: EditorConfirmation, confirmation: MutableState<EditorConfirmation?>) { TextButton(onClick = { confirmation.value = null; request.confirm() }) { Text(txgjString(Res.string.action_confirm)) } }
@Composable
private fun CancelButton(request: EditorConfirmation, confirmation: MutableState<EditorConfirmation?>) { TextButton(onClick = { confirmation.value = null; request.cancel() }) { Text(txgjString(Res.string.action_cancel)) } }
@Composable
private fun ConfirmationTitle(request: EditorConfirmation) { Text(request.title) }
@Composable
private fun ConfirmationText(request: EditorConfirmation) { Text(request.text) }
/**
 * Clears the close request before calling its cancel callback.
 */
private fun EditorCloseRequest.cancel(closeRequest: MutableState<EditorCloseRequest?>) { closeRequest.value = null; cancel() }

// Close dialog of the editor host screen: save, cancel and close buttons for a pending close request.

@Composable
internal fun EditorCloseRequestDialogs(
    closeRequest: MutableState<EditorCloseRequest?>,
    document: EditorDocument,
    documents: SnapshotStateList<EditorDocument>,
    pickerOpen: MutableState<Boolean>,
    activeId: MutableState<String>,
    aiOrigin: MutableState<EditorDocument?>,
    aiJob: MutableState<Job?>,
    preparedAi: MutableState<EditorAiPreparedResult?>,
    aiStatus: MutableState<String?>,
    scope: CoroutineScope,
    overlay: AppOverlayState,
    working: MutableState<Boolean>,
    recoveryDirectory: File,
    allSessions: ConcurrentHashMap.KeySetView<EditorDocument, Boolean>,
    localDialogActive: MutableState<Boolean>,
    messages: AppMessageHostState,
    confirmation: MutableState<EditorConfirmation?>,
) {
    // Cancel clears the request and calls its cancel callback, which returns to the previous tab
    // and tells any queue to stop.
    val closeButtons = @Composable { request: EditorCloseRequest ->
        val onCancel = remember(request) { {
            closeRequest.value = null
            request.cancel()
        } }
        TextButton(onClick = onCancel) { Text("取消") }
        // Discards the changes: closeNow removes the document unsaved and then runs after, which
        // lets a close queue continue.
        val onClose = remember(allSessions, scope, recoveryDirectory, request) {
            {
            closeRequest.value = null
            closeNow(
                documents, allSessions, scope, activeId, aiOrigin, aiJob,
                preparedAi, aiStatus, recoveryDirectory, request.document, request.after
            )
            }
        }
        TextButton(onClick = onClose) { Text("关闭") }
    }

    // Save first clears the request so the dialog gives way to the picker or a warning
    // confirmation.
    val saveButton = @Composable {
            request: EditorCloseRequest,
            document: EditorDocument,
    ->
        val onSave = remember(request, document, scope, messages, overlay, recoveryDirectory, allSessions) {
            {
            closeRequest.value = null
            // Keep PSB when either the current file or the original source is PSB
            val format = when {
                // The current file's PSB extension is checked before the source's; anything else
                // is saved as PSD.
                request.document.session.currentFile.value?.extension.equals("psb", true) -> "psb"
                request.document.source?.extension.equals("psb", true) -> "psb"
                else -> "psd"
            }
            // The document named in the request is the save target. A successful save closes it
            // and runs after; a cancelled save runs the request's cancel, which stops any close
            // queue.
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

    // The dismiss handler is empty, so only the three buttons can resolve the request.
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

/**
 * Clears the picker flag before reporting cancellation.
 */
private fun saveAsCancelled(
    onCancelled: (() -> Unit)?,
    pickerOpen: MutableState<Boolean>,
) {
    pickerOpen.value = false
    onCancelled?.invoke()
}

/**
 * Handles the picker result: the first chosen file is the target, and an empty choice counts as
 * cancelled.
 */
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
    pickerOpen.value = false
    val target = files.firstOrNull()
    if (target == null) {
        onCancelled?.invoke()
        return
    }
    // Another save is still running: treat this one as cancelled.
    if (working.value) {
        onCancelled?.invoke()
        return
    }
    // Set before the launch, so a second confirm in the same frame takes the cancelled branch
    // above.
    working.value = true
    scope.launch {
        // The write runs in a coroutine; the working flag and both callbacks are handed on to it.
        saveAs(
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

/**
 * Opens the save picker for the target document and hands the chosen path to saveAsChosen.
 */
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
    // The picker is marked open before the overlay appears. Both onDismiss and onConfirm clear it
    // before doing anything else.
    pickerOpen.value = true
    overlayState.showResourceManager(
        title = "图片编辑 · 免费保存",
        selectionMode = ImageResourceManagerSelectionMode.SaveText,
        initialDirectory = targetDocument.source?.parentFile,
        initialSaveFileName = targetDocument.name.substringBeforeLast('.') + "-编辑." + format,
        saveFileTypes = if (layered) listOf(format, if (format == "psd") "psb" else "psd") else listOf(format),
        onDismiss = { saveAsCancelled(onCancelled, pickerOpen) },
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

/**
 * Records the origin, then launches the request and stores its job, so the menu shows stop while
 * it runs and closeNow can cancel it.
 */
private fun startAi(
    origin: EditorDocument,
    scope: CoroutineScope,
    aiOrigin: MutableState<EditorDocument?>,
    dependencies: WorkbenchDependencies,
    records: RecordsDependencies,
    aiStatus: MutableState<String?>,
    preparedAi: MutableState<EditorAiPreparedResult?>,
    documents: SnapshotStateList<EditorDocument>,
    aiJob: MutableState<Job?>,
    document: EditorDocument,
    activeId: MutableState<String>,
    confirmation: MutableState<EditorConfirmation?>,
    messages: AppMessageHostState,
    localDialogActive: MutableState<Boolean>,
    working: MutableState<Boolean>,
    pickerOpen: MutableState<Boolean>,
    closeRequest: MutableState<EditorCloseRequest?>,
    exportDialog: MutableState<Boolean>,
    closeQueueActive: MutableState<Boolean>,
) {
    // The origin is recorded before the job is launched, so the run always starts with it set.
    aiOrigin.value = origin
    // The job reference is stored as soon as launch returns; the launched overload also receives
    // aiJob and aiOrigin.
    aiJob.value = scope.launch {
        startAi(
            origin, dependencies, records, aiStatus, preparedAi, documents, scope, aiJob, aiOrigin, document, activeId,
            confirmation, messages, localDialogActive, working, pickerOpen, closeRequest, exportDialog, closeQueueActive,
        )
    }
}
