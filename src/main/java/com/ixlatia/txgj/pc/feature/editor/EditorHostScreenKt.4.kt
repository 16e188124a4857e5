package com.ixlatia.txgj.pc.feature.editor

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.Modifier
import com.ixlatia.txgj.editor.ui.EditorDisplayPreferences
import com.ixlatia.txgj.editor.ui.EditorDocumentTab
import com.ixlatia.txgj.editor.ui.EditorShortcuts
import com.ixlatia.txgj.editor.ui.EditorWorkspace
import com.ixlatia.txgj.pc.appshell.RecordsDependencies
import com.ixlatia.txgj.pc.appshell.WorkbenchDependencies
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.mine.LocalLoginDialogHost
import com.ixlatia.txgj.pc.foundation.platform.DesktopAppPaths
import com.ixlatia.txgj.pc.ui.components.LocalAppMessageHost
import com.ixlatia.txgj.pc.ui.components.LocalAppOverlay
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Hosts the tabbed editor: one EditorDocument per tab, one active at a time, with busy state and
 * an exit guard reported to the caller.
 */
@Composable
fun EditorHostScreen(
    dependencies: WorkbenchDependencies,
    onBack: () -> Unit,
    sourceFiles: List<File>,
    modifier: Modifier,
    onBusyChange: (Boolean) -> Unit,
    onExitGuardChange: ((suspend () -> Boolean)?) -> Unit,
    records: RecordsDependencies,
) {
    val documents = remember { mutableStateListOf(EditorDocument()) }
    // Seeded with the first document; a concurrent set records every created document, independent
    // of the open-tab list.
    val allSessions = remember { ConcurrentHashMap.newKeySet<EditorDocument>().apply { add(documents.first()) } }
    var untitledIndex by remember { mutableIntStateOf(1) }
    var activeId by remember { mutableStateOf(documents.first().id) }
    // Falls back to the first tab when activeId matches no open document, such as right after the
    // active tab closes; documents must never be empty, or first() throws.
    val document = documents.firstOrNull { it.id == activeId } ?: documents.first()
    val session = document.session
    val snapshot by session.snapshot.collectAsState()
    val nativeBusy by session.busy.collectAsState()
    val scope = rememberCoroutineScope()
    val overlay = LocalAppOverlay.current
    val messages = LocalAppMessageHost.current
    val login = LocalLoginDialogHost.current
    val account by dependencies.sessionService.observeSession().collectAsState()
    val wallet by dependencies.scoreService.observeWallet().collectAsState()
    val aiEnhancementScore = AppFeature.HD_RESTORE.requiredScoreForVipState(wallet.isVip)
    val recoveryDirectory = remember { DesktopAppPaths.dataDirectory.resolve("editor-recovery").toFile() }
    val shortcutPreferences = remember { EditorShortcuts(DesktopAppPaths.dataDirectory.resolve("editor-settings/shortcuts.json").toFile()) }
    val displayPreferences = remember { EditorDisplayPreferences(DesktopAppPaths.dataDirectory.resolve("editor-settings/display.json").toFile()) }
    var working by remember { mutableStateOf(false) }
    var pickerOpen by remember { mutableStateOf(false) }
    var confirmation by remember { mutableStateOf<EditorConfirmation?>(null) }
    var closeRequest by remember { mutableStateOf<EditorCloseRequest?>(null) }
    var closeQueueActive by remember { mutableStateOf(false) }
    var localDialogActive by remember { mutableStateOf(false) }
    var exportDialog by remember { mutableStateOf(false) }
    var aiJob by remember { mutableStateOf<Job?>(null) }
    var aiOrigin by remember { mutableStateOf<String?>(null) }
    var aiStatus by remember { mutableStateOf<String?>(null) }
    var preparedAi by remember { mutableStateOf<EditorPreparedAi?>(null) }

    // The guard is registered only once, so it goes through this updated reference to reach the
    // requestExit built in the latest composition, with its current state.
    val latestExitGuard by rememberUpdatedState(::requestExit)

    DisposableEffect(Unit) {
        onExitGuardChange { latestExitGuard() }
        onDispose {
            // Clearing the guard and reporting not-busy on disposal keeps the host from being
            // blocked by a screen that is gone.
            onExitGuardChange(null)
            onBusyChange(false)
        }
    }

    LaunchedEffect(nativeBusy, working, closeQueueActive, localDialogActive) {
        // Busy covers every open document's session, not just the active one, plus local work and
        // dialogs.
        onBusyChange(
            working || closeQueueActive || localDialogActive || documents.any { it.session.busy.value },
        )
    }

    // Restores recovered documents and opens the files the screen was started with.
    LaunchedEffect(Unit) {
        openInitialDocuments(sourceFiles)
    }

    val tabs = documents.mapIndexed { index, open ->
        key(open.id) {
            val openSnapshot by open.session.snapshot.collectAsState()
            val currentFile by open.session.currentFile.collectAsState()
            val file = currentFile ?: open.source
            // Identity comparison excludes this tab; a directory label is shown only when another
            // tab has the same name.
            val duplicateNames = documents.filter { it !== open && it.name == open.name }
            EditorDocumentTab(
                id = open.id,
                title = open.name,
                dirty = openSnapshot.dirty,
                detail = buildString {
                    // A document with no file yet shows its name marked as unsaved instead of a
                    // path.
                    append(file?.absolutePath ?: "${open.name} · 未保存")
                    if (openSnapshot.hasDocument) append("\n${openSnapshot.width} × ${openSnapshot.height} 像素")
                    if (openSnapshot.dirty) append("\n有未保存的修改")
                },
                directoryLabel = if (duplicateNames.isEmpty()) {
                    null
                } else {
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

    // Precedence: file work first, then closing, then any AI status; null shows no text.
    val statusText = when {
        working -> "正在处理文件…"
        closeQueueActive -> "正在关闭文档…"
        else -> aiStatus
    }
    // Open pickers and dialogs also count as busy, so the workspace blocks input while they are
    // up.
    val localBusy = working || pickerOpen || confirmation != null || closeRequest != null || exportDialog || closeQueueActive

    // Keyed by document so switching tabs rebuilds the workspace instead of carrying over the
    // previous document's state.
    key(document.id) {
        EditorWorkspace(
            session = session,
            onOpenFile = { chooseOpen(false) },
            onOpenFileInNewTab = { chooseOpen(true) },
            onSave = {
                val source = document.source
                saveAs(if (source?.extension.equals("psb", ignoreCase = true)) "psb" else "psd")
            },
            onExport = { if (ensureIdle()) exportDialog = true },
            onBack = {
                scope.launch {
                    // Leaves only when requestExit resolves true, for example after unsaved
                    // changes are handled.
                    if (requestExit()) onBack()
                }
            },
            onExportAs = { format -> exportAs(format) },
            title = document.name,
            aiPanel = { onDismiss -> AiEnhancementPanel(onDismiss) },
            busyText = statusText,
            busy = localBusy,
            onLocalDialogChange = { localDialogActive = it },
            modifier = modifier,
            workspaceState = document.workspace,
            shortcutPreferences = shortcutPreferences,
            displayPreferences = displayPreferences,
            documents = tabs,
            activeDocumentId = document.id,
            onSelectDocument = { id ->
                if (id != activeId && !session.busy.value && ensureIdle()) activeId = id
            },
            onCloseActiveDocument = { requestClose(listOf(document)) },
            onCloseDocument = { id -> requestClose(documents.filter { it.id == id }) },
            onCloseOtherDocuments = { id ->
                scope.launch { closeQueued(documents.filter { it.id != id }) }
            },
            onCloseAllDocuments = {
                scope.launch { closeQueued(documents.toList()) }
            },
            onOpenFiles = ::openFilesInNewTabs,
            onReplaceFiles = ::openFilesInActiveTab,
        )
    }

    // Cannot be dismissed while work runs; hidden when a confirmation is up so the two dialogs
    // never stack.
    if (working && confirmation == null) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("正在处理") },
            text = { Text("请稍候…") },
        )
    }

    if (exportDialog) {
        // The confirm button exports PNG and the dismiss button exports JPG; tapping outside just
        // closes.
        AlertDialog(
            onDismissRequest = { exportDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        exportDialog = false
                        saveAs("png")
                    },
                ) { Text("PNG") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        exportDialog = false
                        saveAs("jpg")
                    },
                ) { Text("JPG") }
            },
            title = { Text("导出图片") },
            text = { Text("选择导出格式") },
        )
    }

    // Dismissal clears only if this same confirmation is still pending, so a newer one is kept;
    // confirm clears first so the action may set another.
    confirmation?.let { pending ->
        AlertDialog(
            onDismissRequest = { if (confirmation === pending) confirmation = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmation = null
                        pending.action()
                    },
                ) { Text("继续") }
            },
            dismissButton = {
                TextButton(onClick = { if (confirmation === pending) confirmation = null }) { Text("取消") }
            },
            title = { Text(pending.title) },
            text = { Text(pending.message) },
        )
    }

    // Cleared before saving or discarding, so either path may raise a fresh close request.
    closeRequest?.let { request ->
        AlertDialog(
            onDismissRequest = { if (closeRequest === request) closeRequest = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        closeRequest = null
                        saveAndClose(request)
                    },
                ) { Text("保存") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        closeRequest = null
                        discardAndClose(request)
                    },
                ) { Text("不保存") }
            },
            title = { Text(request.actionLabel) },
            text = { Text("尚未保存的修改会在关闭后丢失。") },
        )
    }
}
