package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CropFree
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.NoteAdd
import androidx.compose.material.icons.outlined.Redo
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorImageFormat
import com.ixlatia.txgj.editor.EditorLayer
import com.ixlatia.txgj.editor.EditorSession
import com.ixlatia.txgj.editor.EditorSnapshot
import com.ixlatia.txgj.editor.EditorTextSpec
import java.awt.GraphicsEnvironment
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent as AwtKeyEvent
import java.beans.PropertyChangeListener
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs one session operation from the UI. A failure is already published through the session's
 * error state (shown as a snackbar), so it is not thrown further.
 */
internal suspend fun runEditorOperation(block: suspend () -> Unit) {
    try {
        block()
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
    }
}

/** Starts a transform of the active layer and shows its controls, unless something blocks it. */
internal fun beginTransform(
    interactionBlocked: Boolean,
    scope: CoroutineScope,
    snapshot: State<EditorSnapshot>,
    editSubmitting: MutableState<Boolean>,
    session: EditorSession,
    workspaceState: EditorWorkspaceState,
) {
    val state = snapshot.value
    if (interactionBlocked || editSubmitting.value || !state.hasDocument || state.pendingEdit != null) return
    if (!state.supports("begin_edit") || !state.canTransformActiveLayer()) {
        workspaceState.tools.status = "当前图层不能变换。"
        return
    }
    editSubmitting.value = true
    scope.launch {
        try {
            runEditorOperation { beginTransformAndShow(session, workspaceState) }
        } finally {
            editSubmitting.value = false
        }
    }
}

/**
 * The image editor screen of one document: document tabs and file actions, the tool options
 * bar, the pending placement / transform bar, the tool column, the canvas, the properties and
 * layers panels, a status line, and the editor's own dialogs. File choosing, saving and tabs
 * belong to the host, which passes them in as callbacks.
 */
@Composable
internal fun EditorWorkspace(
    session: EditorSession,
    onOpenFile: () -> Unit,
    onOpenFileInNewTab: () -> Unit,
    onSave: () -> Unit,
    onExport: () -> Unit,
    onBack: () -> Unit,
    onExportAs: (EditorImageFormat) -> Unit,
    title: String,
    aiPanel: (@Composable (onDismiss: () -> Unit) -> Unit)?,
    busyText: String?,
    busy: Boolean,
    onLocalDialogChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    workspaceState: EditorWorkspaceState,
    shortcutPreferences: EditorShortcuts,
    displayPreferences: EditorDisplayPreferences,
    documents: List<EditorDocumentTab>,
    activeDocumentId: String,
    onSelectDocument: (String) -> Unit,
    onCloseActiveDocument: () -> Unit,
    onCloseDocument: (String) -> Unit,
    onCloseOtherDocuments: (String) -> Unit,
    onCloseAllDocuments: () -> Unit,
    onOpenFiles: (List<File>) -> Unit,
    onReplaceFiles: (List<File>) -> Unit,
    onNewDocument: (Int, Int) -> Unit,
    onReplaceSmartObject: ((String) -> Unit)? = null,
) {
    val shortcuts = shortcutPreferences
    val tools = workspaceState.tools
    val scope = rememberCoroutineScope()
    val snapshotState = session.snapshot.collectAsState()
    val snapshot = snapshotState.value
    val preview by session.preview.collectAsState()
    val transientPreview by session.transientPreview.collectAsState()
    val transientPreviewError by session.transientPreviewError.collectAsState()
    val thumbnails by session.layerThumbnails.collectAsState()
    val sessionBusyState = session.busy.collectAsState()
    val errorState = session.error.collectAsState()
    val noticeState = session.notice.collectAsState()
    val sessionBusy = sessionBusyState.value
    val availability = session.availability
    val hasDocument = snapshot.hasDocument
    val snackbar = remember { SnackbarHostState() }
    val editorWindow = LocalEditorWindow.current
    val fonts = remember { runCatching { GraphicsEnvironment.getLocalGraphicsEnvironment().availableFontFamilyNames.toList() }.getOrDefault(emptyList()) }

    val editText = remember { mutableStateOf(false) }
    val showColor = remember { mutableStateOf(false) }
    val showNew = remember { mutableStateOf(false) }
    val showHelp = remember { mutableStateOf(false) }
    val showWarnings = remember { mutableStateOf(false) }
    val showShortcutSettings = remember { mutableStateOf(false) }
    val showDisplaySettings = remember { mutableStateOf(false) }
    // The adjustment and filter dialogs are owned by the properties panel.
    val showAdjustment = remember { mutableStateOf(false) }
    val showFilter = remember { mutableStateOf(false) }
    var showAi by remember { mutableStateOf(false) }
    var colorBackground by remember { mutableStateOf(false) }
    var renameDialogOpen by remember { mutableStateOf(false) }
    val editSubmitting = remember { mutableStateOf(false) }
    val textSubmitting = remember { mutableStateOf(false) }
    val textSubmitError = remember { mutableStateOf<String?>(null) }
    var textTarget by remember { mutableStateOf<EditorTextSpec?>(null) }
    val pendingConfirm = remember { mutableStateOf<(() -> Unit)?>(null) }

    val localDialogOpen = editText.value || showColor.value || showNew.value || showHelp.value || showWarnings.value ||
        showShortcutSettings.value || showDisplaySettings.value || renameDialogOpen
    val notifyLocalDialog = rememberUpdatedState(onLocalDialogChange)
    SideEffect { notifyLocalDialog.value(localDialogOpen) }
    DisposableEffect(Unit) { NotifyLocalDialogDisposable(notifyLocalDialog) }

    val engineBusy = sessionBusy || busy || editSubmitting.value || textSubmitting.value
    val interactionBlocked = engineBusy || localDialogOpen
    val canvasInputEnabled = !busy && !localDialogOpen && !editSubmitting.value

    val execute: (EditorCommand) -> Unit = remember(session) { { command -> scope.launch { executeCommand(session, command) } } }
    val requestPreview = remember(session) { RequestTransientPreviewReference(session) }
    val clearPreview = remember(session) { ClearTransientPreviewReference(session) }

    val beginText: (EditorLayer?) -> Unit = { layer ->
        when {
            layer != null && snapshot.isLayerLocked(layer) -> tools.status = "图层或其父组已锁定，请先解锁。"
            layer != null -> {
                textTarget = layer.text?.copy(layerId = layer.id, name = layer.name)
                editText.value = textTarget != null
            }
            tools.textPosition != null -> {
                textTarget = null
                editText.value = true
            }
        }
        textSubmitError.value = null
    }
    val cancelEdit: () -> Unit = {
        snapshot.pendingEdit?.let { pending ->
            editSubmitting.value = true
            scope.launch {
                try {
                    runEditorOperation { session.cancelPendingEdit(pending.token) }
                } finally {
                    editSubmitting.value = false
                    tools.requestCanvasFocus()
                }
            }
        }
    }
    val finishEdit: (EditorCommand) -> Unit = { command ->
        snapshot.pendingEdit?.let { pending ->
            editSubmitting.value = true
            scope.launch {
                try {
                    runEditorOperation { FinishEditAction(false, session, pending, command)() }
                } finally {
                    editSubmitting.value = false
                    tools.requestCanvasFocus()
                }
            }
        }
    }

    LaunchedEffect(snapshot.width, snapshot.height) { syncWorkspaceSize(workspaceState, tools, snapshotState) }
    LaunchedEffect(snapshot.activeLayerId, snapshot.activeLayer?.mask) { syncActiveLayer(workspaceState, snapshot.activeLayer, tools, snapshotState) }
    LaunchedEffect(snapshot.capabilities, hasDocument) { ensureToolAllowed(tools, snapshotState) }
    LaunchedEffect(tools.editTextRequest) { syncEditTextRequest(tools, snapshotState, beginText) }
    LaunchedEffect(tools.textPosition) { beginTextIfPositioned(tools, beginText) }
    LaunchedEffect(errorState.value) { ShowErrorSnackbarEffect(errorState, snackbar, session)(this) }
    LaunchedEffect(noticeState.value) { showEditorNotice(noticeState, snackbar, session) }
    LaunchedEffect(tools.status) { showToolStatus(tools, snackbar) }
    LaunchedEffect(localDialogOpen, busy, hasDocument) {
        focusCanvasIfIdle(hasDocument, busy, tools, editText, showColor, showNew, showHelp, showWarnings, showAdjustment, showFilter, showShortcutSettings, showDisplaySettings)
    }

    // Tool and undo shortcuts keep working while a button or other non-text control has focus.
    val nonTextInputActive = remember { AtomicBoolean(false) }
    val heldNonTextKeyCode = remember { mutableStateOf<Int?>(null) }
    val nonTextFocusOwner = remember { mutableStateOf<Any?>(null) }
    val nonTextInput = remember(editorWindow) { EditorCanvasInput(editorWindow) }
    val updateNonTextInput = rememberUpdatedState {
        val active = nonTextFocusOwner.value != null && canvasInputEnabled
        nonTextInputActive.set(active)
        nonTextInput.setCanvasFocused(active)
    }
    DisposableEffect(nonTextInput) {
        val focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        val releaseListener = KeyEventDispatcher { event ->
            if (event.id == AwtKeyEvent.KEY_RELEASED && event.keyCode == heldNonTextKeyCode.value) heldNonTextKeyCode.value = null
            false
        }
        val windowFocusListener = PropertyChangeListener { updateNonTextInput.value() }
        focusManager.addKeyEventDispatcher(releaseListener)
        focusManager.addPropertyChangeListener("focusOwner", windowFocusListener)
        nonTextInput.attach()
        KeyboardListenerDisposable(nonTextInputActive, focusManager, releaseListener, windowFocusListener, nonTextInput, heldNonTextKeyCode, nonTextFocusOwner)
    }
    val busyState = rememberUpdatedState(engineBusy)
    val nonTextHandler = NonTextShortcutHandler(
        nonTextInputActive, shortcuts, tools, snapshot.pendingEdit, execute, heldNonTextKeyCode, updateNonTextInput,
        busyState, editSubmitting, snapshotState,
    )
    val nonTextContext = EditorNonTextShortcutContext(
        inputEnabled = canvasInputEnabled,
        onFocusChanged = { owner, focused ->
            if (focused) nonTextFocusOwner.value = owner
            else if (nonTextFocusOwner.value === owner) nonTextFocusOwner.value = null
            updateNonTextInput.value()
        },
        onKeyEvent = { nonTextHandler(it) },
    )
    val keyHandler = WorkspaceKeyHandler(
        hostDialogOpen = busy,
        localDialogOpen = localDialogOpen,
        shortcuts = shortcuts,
        tools = tools,
        pending = snapshot.pendingEdit,
        available = availability.available,
        hasDocument = hasDocument,
        execute = execute,
        onSave = onSave,
        onCloseDocument = onCloseActiveDocument,
        documents = documents,
        onSelectDocument = onSelectDocument,
        onOpen = onOpenFileInNewTab,
        onImport = onOpenFile,
        onExport = onExport,
        heldNonTextKeyCode = heldNonTextKeyCode,
        busy = busyState,
        editSubmitting = editSubmitting,
        showHelp = showHelp,
        panelsVisible = workspaceState,
        interactionBlocked = interactionBlocked,
        scope = scope,
        snapshot = snapshotState,
        session = session,
        workspaceState = workspaceState,
        showNew = showNew,
        activeDocumentId = activeDocumentId,
    )

    EditorTheme(
        isDarkTheme = MaterialTheme.colorScheme.surface.luminance() < 0.5f,
        displaySettings = displayPreferences.settings,
    ) {
        CompositionLocalProvider(LocalEditorNonTextShortcuts provides nonTextContext) {
            Box(modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface).onPreviewKeyEvent(keyHandler)) {
                Column(Modifier.fillMaxSize()) {
                    WorkspaceTopBar(
                        title, documents, activeDocumentId, interactionBlocked, hasDocument, snapshot, shortcuts, availability.available,
                        onBack, onSelectDocument, onCloseDocument, onCloseOtherDocuments, onCloseAllDocuments,
                        onNew = { showNew.value = true },
                        onOpen = onOpenFileInNewTab,
                        onPlace = onOpenFile,
                        onSave = onSave,
                        onExportAs = onExportAs,
                        onAi = if (aiPanel != null) ({ showAi = true }) else null,
                        aiMenu = if (showAi && aiPanel != null) ({ aiPanel { showAi = false } }) else null,
                        execute = execute,
                        onShortcutSettings = { showShortcutSettings.value = true },
                        onHelp = { showHelp.value = true },
                        onDisplaySettings = { showDisplaySettings.value = true },
                        onWarnings = { showWarnings.value = true },
                        onTogglePanels = { workspaceState.panelsVisible = !workspaceState.panelsVisible },
                    )
                    HorizontalDivider()
                    if (hasDocument) {
                        EditorToolOptions(tools, snapshot.activeLayer, snapshot, interactionBlocked, execute, shortcuts)
                        HorizontalDivider()
                    }
                    if (snapshot.pendingEdit != null) {
                        EditorPendingEditBar(
                            snapshot, engineBusy, execute, finishEdit, cancelEdit,
                            onConfirmActionChanged = { pendingConfirm.value = it },
                        )
                        HorizontalDivider()
                    }
                    Row(Modifier.weight(1f).fillMaxWidth()) {
                        if (hasDocument) {
                            ToolColumn(tools, snapshot, interactionBlocked, shortcuts) { background ->
                                colorBackground = background
                                showColor.value = true
                            }
                            VerticalDivider()
                        }
                        EditorFileDropArea(
                            enabled = availability.available && !interactionBlocked,
                            label = if (hasDocument) "松开以在新标签页打开" else "松开以打开图片",
                            onFiles = { files -> if (hasDocument) onOpenFiles(files) else onReplaceFiles(files) },
                            onError = { tools.status = it },
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                        ) {
                            if (hasDocument) {
                                EditorCanvas(
                                    snapshot = snapshot,
                                    preview = preview,
                                    tools = tools,
                                    busy = engineBusy,
                                    execute = execute,
                                    transientPreview = transientPreview,
                                    requestTransientPreview = requestPreview,
                                    clearTransientPreview = clearPreview,
                                    hitTest = remember(session) { TryHitTestReference(session) },
                                    onConfirmEdit = { pendingConfirm.value?.invoke() },
                                    onCancelEdit = cancelEdit,
                                    inputEnabled = canvasInputEnabled,
                                    shortcuts = shortcuts,
                                )
                            } else {
                                EmptyWorkspace(
                                    availableReason = if (availability.available) null else availability.reason ?: "图像编辑引擎不可用。",
                                    enabled = !interactionBlocked,
                                    focusable = !busy && !localDialogOpen,
                                    onNew = { showNew.value = true },
                                    onOpen = onOpenFileInNewTab,
                                )
                            }
                        }
                        if (hasDocument && workspaceState.panelsVisible) {
                            VerticalDivider()
                            Column(Modifier.width(284.dp).fillMaxHeight()) {
                                if (workspaceState.propertiesVisible) {
                                    EditorPropertiesPanel(
                                        snapshot = snapshot,
                                        tools = tools,
                                        busy = interactionBlocked,
                                        execute = execute,
                                        onEditText = { snapshot.activeLayer?.let(beginText) },
                                        onReplaceSmartObject = onReplaceSmartObject,
                                        modifier = Modifier.weight(1f).fillMaxWidth(),
                                        onPreview = requestPreview,
                                        onClearPreview = clearPreview,
                                        applyEffect = remember(session) { commandExecutor(session) },
                                        shortcuts = shortcuts,
                                    )
                                    HorizontalDivider()
                                }
                                EditorLayerPanel(
                                    snapshot = snapshot,
                                    // The panel's own rename dialog does not block its confirm button.
                                    busy = engineBusy || (localDialogOpen && !renameDialogOpen),
                                    execute = execute,
                                    modifier = Modifier.weight(1f).fillMaxWidth(),
                                    thumbnails = thumbnails,
                                    onRequestThumbnails = remember(session) { RequestLayerThumbnailsReference(session) },
                                    onEditText = { layer -> beginText(layer) },
                                    onPreview = requestPreview,
                                    onClearPreview = clearPreview,
                                    onRenameDialogOpenChange = { renameDialogOpen = it },
                                    inputEnabled = canvasInputEnabled,
                                    onFieldCancelFinished = { tools.requestCanvasFocus() },
                                    shortcuts = shortcuts,
                                )
                            }
                        }
                    }
                    HorizontalDivider()
                    StatusLine(snapshot, tools, busyText, transientPreviewError)
                }
                SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp))
            }

            if (showNew.value) {
                EditorSizeDialog(
                    "新建文档",
                    1920,
                    1080,
                    { showNew.value = false },
                ) { width, height ->
                    showNew.value = false
                    // The host opens the new document in its own tab and refuses while a local dialog
                    // is reported open, so the closed dialog is reported first.
                    notifyLocalDialog.value(false)
                    onNewDocument(width, height)
                }
            }
            if (showColor.value) EditorForegroundDialog(tools, colorBackground) { showColor.value = false }
            if (showHelp.value) {
                EditorShortcutHelpDialog(shortcuts, { showHelp.value = false }) {
                    showHelp.value = false
                    showShortcutSettings.value = true
                }
            }
            if (showShortcutSettings.value) EditorShortcutSettingsDialog(shortcuts, { showShortcutSettings.value = false })
            if (showDisplaySettings.value) EditorDisplaySettingsDialog(displayPreferences) { showDisplaySettings.value = false }
            if (showWarnings.value) EditorWarningsDialog(snapshot.warnings) { showWarnings.value = false }
            if (editText.value) {
                EditorTextDialog(
                    busy = textSubmitting.value || sessionBusy,
                    fonts = fonts,
                    position = tools.textPosition ?: Offset.Zero,
                    initial = textTarget,
                    error = textSubmitError.value,
                    onConfirm = { spec ->
                        textSubmitting.value = true
                        textSubmitError.value = null
                        scope.launch { submitEditorText(session, spec, tools, editText, textSubmitError, textSubmitting) }
                    },
                    onDismiss = {
                        editText.value = false
                        tools.textPosition = null
                    },
                )
            }
        }
    }
}

@Composable
private fun WorkspaceTopBar(
    title: String,
    documents: List<EditorDocumentTab>,
    activeDocumentId: String,
    blocked: Boolean,
    hasDocument: Boolean,
    snapshot: EditorSnapshot,
    shortcuts: EditorShortcuts,
    available: Boolean,
    onBack: () -> Unit,
    onSelectDocument: (String) -> Unit,
    onCloseDocument: (String) -> Unit,
    onCloseOtherDocuments: (String) -> Unit,
    onCloseAllDocuments: () -> Unit,
    onNew: () -> Unit,
    onOpen: () -> Unit,
    onPlace: () -> Unit,
    onSave: () -> Unit,
    onExportAs: (EditorImageFormat) -> Unit,
    onAi: (() -> Unit)?,
    aiMenu: (@Composable () -> Unit)?,
    execute: (EditorCommand) -> Unit,
    onShortcutSettings: () -> Unit,
    onHelp: () -> Unit,
    onDisplaySettings: () -> Unit,
    onWarnings: () -> Unit,
    onTogglePanels: () -> Unit,
) {
    val tabScroll = rememberScrollState()
    val tabViewport = remember { mutableIntStateOf(0) }
    val tabWidth = with(LocalDensity.current) { 176.dp.roundToPx() }
    LaunchedEffect(activeDocumentId, documents.size, tabViewport.intValue) {
        scrollActiveTabIntoView(documents, tabWidth, tabScroll, tabViewport, activeDocumentId)
    }
    var exportMenu by remember { mutableStateOf(false) }
    var moreMenu by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().height(40.dp).padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        EditorIconButton(Icons.Outlined.ArrowBack, "返回", onBack, !blocked)
        Row(
            Modifier.weight(1f).onSizeChanged { tabViewport.intValue = it.width }.horizontalScroll(tabScroll),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (documents.isEmpty()) Text(title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            documents.forEach { document ->
                EditorDocumentTabView(
                    document = document,
                    selected = document.id == activeDocumentId,
                    enabled = !blocked,
                    onSelect = { onSelectDocument(document.id) },
                    onClose = { onCloseDocument(document.id) },
                    onCloseOthers = if (documents.size > 1) ({ onCloseOtherDocuments(document.id) }) else null,
                    onCloseAll = onCloseAllDocuments,
                )
            }
        }
        fun hint(title: String, action: EditorShortcutAction) = shortcuts.title(title, action)
        EditorIconButton(Icons.Outlined.NoteAdd, hint("新建", EditorShortcutAction.NewDocument), onNew, available && !blocked)
        EditorIconButton(Icons.Outlined.FolderOpen, hint("打开", EditorShortcutAction.Open), onOpen, available && !blocked)
        EditorIconButton(Icons.Outlined.AddPhotoAlternate, hint("置入图片", EditorShortcutAction.PlaceImage), onPlace, hasDocument && !blocked && snapshot.supports("place_image"))
        EditorIconButton(Icons.Outlined.Save, hint("保存", EditorShortcutAction.Save), onSave, hasDocument && !blocked)
        Box {
            EditorIconButton(Icons.Outlined.IosShare, hint("导出", EditorShortcutAction.Export), { exportMenu = true }, hasDocument && !blocked)
            DropdownMenu(exportMenu, { exportMenu = false }) {
                DropdownMenuItem(text = { Text("导出 PNG") }, onClick = { exportMenu = false; onExportAs(EditorImageFormat.Png) })
                DropdownMenuItem(text = { Text("导出 JPG") }, onClick = { exportMenu = false; onExportAs(EditorImageFormat.Jpeg) })
            }
        }
        if (onAi != null) {
            // The menu sits in the button's box, so it opens under the button.
            Box {
                EditorIconButton(Icons.Outlined.AutoAwesome, "高清修复", onAi, hasDocument && !blocked && snapshot.supports("add_image"))
                aiMenu?.invoke()
            }
        }
        VerticalDivider(Modifier.height(20.dp))
        EditorIconButton(Icons.Outlined.Undo, hint("撤销", EditorShortcutAction.Undo), { execute(editorCommand("undo")) }, !blocked && snapshot.canUndo && snapshot.supports("undo"))
        EditorIconButton(Icons.Outlined.Redo, hint("重做", EditorShortcutAction.Redo), { execute(editorCommand("redo")) }, !blocked && snapshot.canRedo && snapshot.supports("redo"))
        LocalEditorWindowActions.current?.let { actions ->
            EditorIconButton(Icons.Outlined.CropFree, actions.maximizeLabel, actions.onToggleMaximize, actions.canToggleMaximize)
            EditorIconButton(
                Icons.Outlined.Fullscreen,
                listOf(actions.fullscreenLabel, actions.fullscreenShortcut).filter { it.isNotBlank() }.joinToString(" · "),
                actions.onToggleFullscreen,
                actions.canToggleFullscreen,
            )
        }
        Box {
            EditorIconButton(Icons.Outlined.MoreVert, "更多", { moreMenu = true })
            DropdownMenu(moreMenu, { moreMenu = false }) {
                DropdownMenuItem(text = { Text(hint("显示 / 隐藏面板", EditorShortcutAction.TogglePanels)) }, onClick = { moreMenu = false; onTogglePanels() }, enabled = hasDocument)
                DropdownMenuItem(text = { Text("画布显示…") }, onClick = { moreMenu = false; onDisplaySettings() })
                DropdownMenuItem(text = { Text("快捷键设置…") }, onClick = { moreMenu = false; onShortcutSettings() })
                DropdownMenuItem(text = { Text(hint("快捷键帮助", EditorShortcutAction.Help)) }, onClick = { moreMenu = false; onHelp() })
                if (snapshot.warnings.isNotEmpty()) {
                    DropdownMenuItem(text = { Text("文档提示（${snapshot.warnings.size}）") }, onClick = { moreMenu = false; onWarnings() })
                }
            }
        }
    }
}

@Composable
private fun ToolColumn(
    tools: EditorToolState,
    snapshot: EditorSnapshot,
    blocked: Boolean,
    shortcuts: EditorShortcuts,
    onPickColor: (background: Boolean) -> Unit,
) {
    Column(
        Modifier.width(46.dp).fillMaxHeight().verticalScroll(rememberScrollState()).padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        EditorTool.entries.forEach { tool ->
            EditorToolIconButton(
                tool = tool,
                selected = tools.tool == tool,
                enabled = !blocked && snapshot.pendingEdit == null && snapshot.hasOperation(tool.operation),
                shortcut = shortcuts.label(tool.shortcutAction()),
            ) {
                tools.tool = tool
                tools.status = null
                tools.requestCanvasFocus()
            }
        }
        Spacer(Modifier.height(6.dp))
        // Foreground over background, as in most editors; each opens the colour picker.
        Box(Modifier.size(36.dp)) {
            Surface(
                onClick = { onPickColor(true) },
                modifier = Modifier.size(22.dp).align(Alignment.BottomEnd),
                shape = MaterialTheme.shapes.extraSmall,
                color = tools.backgroundColor,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            ) {}
            Surface(
                onClick = { onPickColor(false) },
                modifier = Modifier.size(22.dp).offset(0.dp, 0.dp),
                shape = MaterialTheme.shapes.extraSmall,
                color = tools.color,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            ) {}
        }
    }
}

@Composable
private fun EmptyWorkspace(
    availableReason: String?,
    enabled: Boolean,
    focusable: Boolean,
    onNew: () -> Unit,
    onOpen: () -> Unit,
) {
    val emptyFocus = remember { FocusRequester() }
    val editorWindow = LocalEditorWindow.current
    val emptyInput = remember(editorWindow) { EditorCanvasInput(editorWindow) }
    DisposableEffect(emptyInput) { EmptyInputDisposable(emptyInput) }
    LaunchedEffect(focusable) { FocusEmptyEffect(!focusable, false, emptyFocus)(this) }
    Column(
        Modifier
            .fillMaxSize()
            .focusRequester(emptyFocus)
            .onFocusChanged { emptyInput.setCanvasFocused(it.isFocused) }
            .focusable()
            // A click on the empty area takes focus, so the workspace shortcuts reach it.
            .pointerInput(Unit) { awaitEachGesture { awaitFirstDown(); emptyFocus.requestFocus() } },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        if (availableReason != null) {
            Text("图片编辑暂不可用", style = MaterialTheme.typography.titleMedium)
            Text(availableReason, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        } else {
            Text("新建文档或打开图片开始编辑", style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onNew, enabled = enabled) { Text("新建文档") }
                OutlinedButton(onClick = onOpen, enabled = enabled) { Text("打开图片") }
            }
            Text("也可以把图片或 PSD 拖到这里", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun StatusLine(snapshot: EditorSnapshot, tools: EditorToolState, busyText: String?, previewError: String?) {
    Row(
        Modifier.fillMaxWidth().height(24.dp).padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val style = MaterialTheme.typography.labelSmall
        val color = MaterialTheme.colorScheme.onSurfaceVariant
        if (snapshot.hasDocument) {
            Text("${(tools.zoom * 100).roundToInt()}%", style = style, color = color)
            Text("${snapshot.width} × ${snapshot.height} px", style = style, color = color)
            snapshot.activeLayer?.let { Text(it.name, style = style, color = color, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
        Text(
            busyText ?: previewError ?: tools.canvasHint,
            modifier = Modifier.weight(1f),
            style = style,
            color = if (busyText == null && previewError != null) MaterialTheme.colorScheme.error else color,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
