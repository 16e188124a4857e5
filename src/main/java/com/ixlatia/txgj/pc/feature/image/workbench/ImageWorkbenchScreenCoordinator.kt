/*
 * Turns workbench UI events and keyboard shortcuts into guarded state changes. Most entry points
 * first check the busy flags (phase busy or a feature executing), and source edits also require
 * the Editing phase. They then dispatch intents to ImageWorkbenchState and resync the crop session
 * with the resulting sources and selection. createActions builds the callback set the screen uses,
 * capturing one binding of session, feature state and context. Processing and local saving are
 * delegated to the output coordinator, with login, score and message prompts passed back as
 * callbacks.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.score.ScoreService
import com.ixlatia.txgj.pc.core.session.SessionState
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchInputFocusState
import com.ixlatia.txgj.pc.feature.mine.LoginDialogHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import com.ixlatia.txgj.pc.ui.components.AppOverlayState
import com.ixlatia.txgj.pc.ui.components.ImageResourceManagerSelectionMode
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Maps each notice level one-to-one onto a message type; the exhaustive when must be extended if a
 * level is added.
 */
internal fun ImageWorkbenchNoticeLevel.toMessageType(): AppMessageType {
    return when (this) {
        ImageWorkbenchNoticeLevel.Success -> AppMessageType.Success
        ImageWorkbenchNoticeLevel.Warning -> AppMessageType.Warning
        ImageWorkbenchNoticeLevel.Error -> AppMessageType.Error
    }
}

// 无修饰键的空格键抬起视为 GIF 预览快捷键。
private fun KeyEvent.isGifPreviewSpaceShortcut(): Boolean {
    // Matches on key-up only; any Ctrl, Meta or Alt modifier disqualifies it, while Shift is not
    // checked.
    return type == KeyEventType.KeyUp &&
            key == Key.Spacebar &&
            !isCtrlPressed &&
            !isMetaPressed &&
            !isAltPressed
}

/**
 * Moves the selection by offset, clamped to the ends of the source list. The result tells the key
 * handler whether to consume the event. Example: with five sources at index 4 and offset 1, 5
 * clamps to 4, which equals the current index, so it returns false.
 */
internal fun ImageWorkbenchActions.selectAdjacentSource(
    context: ImageWorkbenchContext,
    offset: Int,
): Boolean {
    // With no selection, or a selection no longer in the list, there is nothing to step from.
    val currentFile = context.selectedFile ?: return false
    val currentIndex = context.sourceFiles.indexOfWorkbenchFile(currentFile)
    if (currentIndex < 0) return false
    // The list is non-empty here because currentIndex was found, so the range 0..lastIndex is
    // valid.
    val nextIndex = (currentIndex + offset).coerceIn(0, context.sourceFiles.lastIndex)
    if (nextIndex == currentIndex) return false
    onSelectFile(context.sourceFiles[nextIndex])
    return true
}

internal class ImageWorkbenchScreenCoordinator(
    private val feature: AppFeature,
    private val definition: ImageWorkbenchFeatureDefinition,
    private val workbenchState: ImageWorkbenchState,
    private val cropSession: ImageWorkbenchCropSession,
    private val outputCoordinator: ImageWorkbenchOutputCoordinator,
    private val scoreService: ScoreService,
    private val messageHost: AppMessageHostState,
    private val appOverlay: AppOverlayState,
    private val loginDialogHost: LoginDialogHostState,
    private val scope: CoroutineScope,
    private val onSelectImages: () -> Unit,
    private val onReplaceImages: () -> Unit,
    private val onSelectFolder: () -> Unit,
    private val onSourceFilesChange: (List<File>) -> Unit,
    private val onOpenScorePurchase: () -> Unit,
    private val onOpenMemberPurchase: () -> Unit,
) {
    /**
     * Recomputed on every read, so each guard sees the state's current phase and execution flag.
     */
    private val isBusy: Boolean
        get() = workbenchState.phase.isBusy || workbenchState.isExecutingFeature

    /**
     * Source edits need an idle workbench and the Editing phase; any other phase blocks them.
     */
    private val canEditSources: Boolean
        get() = !isBusy && workbenchState.phase == ImageWorkbenchPhase.Editing

    /**
     * Shows each notice in list order, mapping its level to a message type.
     */
    suspend fun showSourceNotices(notices: List<ImageWorkbenchNotice>) {
        notices.forEach { notice ->
            messageHost.showMessage(notice.message, notice.level.toMessageType())
        }
    }

    /**
     * While the session is still restoring, only a warning is shown instead of opening the login
     * dialog. The message is launched in scope because callers are non-suspending callbacks.
     */
    private fun requestLoginOrWaitForRestore(session: SessionState) {
        if (session.isRestoring) {
            scope.launch { messageHost.showMessage("正在恢复登录状态，请稍后重试", AppMessageType.Warning) }
        } else {
            loginDialogHost.show()
        }
    }

    fun showInsufficientScore() {
        // Reads the wallet's current snapshot. The required score is priced for the active source
        // count with a minimum of 1, so an empty workbench is priced as a one-image batch.
        val currentWallet = scoreService.observeWallet().value
        appOverlay.showInsufficientScore(
            currentScore = currentWallet.score,
            requiredScore = scoreService.requiredScoreForBatch(feature, workbenchState.activeSourceFiles.size.coerceAtLeast(1)),
            onBuyScore = onOpenScorePurchase,
            onBuyMember = onOpenMemberPurchase,
        )
    }

    /**
     * Ignored while busy; after switching to editing, the crop session's sources and selection are
     * resynced with the state.
     */
    fun startEditing() {
        if (isBusy) {
            return
        }
        workbenchState.dispatch(ImageWorkbenchIntent.StartEditing)
        synchronizeCropSources()
    }

    /**
     * Hands the current binding to the output coordinator. Login prompts, score shortfalls and
     * post-save handling come back through the callbacks built here. This method itself does not
     * check the busy flags.
     */
    private fun startProcessing(binding: ImageWorkbenchScreenBinding) {
        outputCoordinator.startProcessing(
            session = binding.session,
            featureState = binding.featureState,
            context = binding.context,
            definition = definition,
            onAuthenticationRequired = { requestLoginOrWaitForRestore(binding.session) },
            onInsufficientScore = ::showInsufficientScore,
            onResultSaved = { definition.onResultSaved(binding.featureState, cropSession) },
        )
    }

    private fun runPrimaryCommand(binding: ImageWorkbenchScreenBinding) {
        if (isBusy) {
            return
        }
        // The definition handles the click first. If it returns true, its optional feedback is
        // shown and the default flow below is skipped.
        if (definition.onPrimaryActionClick(binding.featureState, binding.context)) {
            definition.primaryActionFeedback(binding.featureState)
                ?.let { feedback -> scope.launch { messageHost.showMessage(feedback.message, feedback.level.toMessageType()) } }
            return
        }
        when {
            // Order decides the outcome. With a result, features that need a selected source
            // return to editing, and the others re-run processing. Without a result or a selected
            // image, source-dependent features return to editing. Otherwise only the Export and
            // Execute modes start processing, and any other mode does nothing.
            binding.context.hasResult && definition.capabilities.requiresSelectedSource -> startEditing()
            binding.context.hasResult -> startProcessing(binding)
            !binding.context.hasSelectedImage && definition.capabilities.requiresSelectedSource -> startEditing()
            definition.primaryActionMode == ImageWorkbenchPrimaryActionMode.Export ||
                definition.primaryActionMode == ImageWorkbenchPrimaryActionMode.Execute -> startProcessing(binding)
        }
    }

    private fun selectSource(
        file: File,
        featureState: ImageFeatureSession,
    ) {
        if (!canEditSources) {
            return
        }
        val currentFile = workbenchState.selectedFile
        // With per-image crops (no batch crop preview), moving to a different file while the
        // current one has crop edits first commits that crop in a coroutine. The path comparison
        // skips the commit when the same file is re-selected.
        if (!definition.workspaceBehavior.usesBatchCropPreview && currentFile != null && currentFile.absolutePath != file.absolutePath && cropSession.isCropDirty(currentFile)) {
            // Commit the pending crop of the current image before switching; failures are ignored.
            scope.launch {
                runCatching {
                    cropSession.commitCroppedBitmap(currentFile)
                }
                // The selection is applied after the commit attempt, so the committed crop is
                // written for the old file before the crop session moves on.
                applySelection(file, featureState)
            }
        } else {
            applySelection(file, featureState)
        }
    }

    private fun removeSource(
        file: File,
        featureState: ImageFeatureSession,
    ) {
        if (!canEditSources) {
            return
        }
        // After removal the crop session is resynced first, then the caller receives the updated
        // active list.
        workbenchState.dispatch(ImageWorkbenchIntent.RemoveSource(file))
        synchronizeCropSources()
        onSourceFilesChange(workbenchState.activeSourceFiles)
        // Workspace focus is cleared rather than moved to another file.
        if (definition.presentation.usesWorkspaceImageFocus) {
            definition.clearWorkspaceImageFocus(featureState)
        }
    }

    fun swapSources(
        first: File,
        second: File,
    ) {
        if (!canEditSources) {
            return
        }
        // dispatch reports whether the swap took effect; only then are crop sources resynced and
        // the change reported.
        if (workbenchState.dispatch(ImageWorkbenchIntent.SwapSources(first, second))) {
            synchronizeCropSources()
            onSourceFilesChange(workbenchState.activeSourceFiles)
        }
    }

    private fun saveResultToLocal(binding: ImageWorkbenchScreenBinding) {
        if (isBusy) {
            return
        }
        // Unlike processing, saving requires a logged-in session before anything else runs.
        if (!binding.session.isLoggedIn) {
            requestLoginOrWaitForRestore(binding.session)
            return
        }
        // Output settings are prepared before the save request is issued.
        outputCoordinator.prepareOutputSettings()
        outputCoordinator.saveProcessedResultToLocal(
            session = binding.session,
            onInsufficientScore = ::showInsufficientScore,
            onResultSaved = { definition.onResultSaved(binding.featureState, cropSession) },
        )
    }

    fun chooseOutputDirectory() {
        if (isBusy) {
            return
        }
        // Opens the folder picker at the current output directory. Dismissing changes nothing, and
        // only the first confirmed folder is used.
        appOverlay.showResourceManager(
            title = "保存位置",
            selectionMode = ImageResourceManagerSelectionMode.Folder,
            initialDirectory = workbenchState.selectedOutputDirectory,
            onDismiss = {},
            onConfirm = { files ->
                files.firstOrNull()?.let { workbenchState.dispatch(ImageWorkbenchIntent.ChangeOutputDirectory(it)) }
            },
        )
    }

    fun changeOutputDirectoryPath(path: String) {
        if (isBusy) {
            return
        }
        // A blank or whitespace-only path becomes null; for example, "  " dispatches
        // ChangeOutputDirectory(null).
        val selectedDirectory = path.takeIf { it.isNotBlank() }?.let(::File)
        workbenchState.dispatch(ImageWorkbenchIntent.ChangeOutputDirectory(selectedDirectory))
    }

    /**
     * Each action checks its guards when invoked, not when created, so one action set follows
     * state changes. The binding, however, is captured at creation, so a new binding needs new
     * actions.
     */
    fun createActions(binding: ImageWorkbenchScreenBinding): ImageWorkbenchActions =
        ImageWorkbenchActions(
            onSelectImages = { if (canEditSources) onSelectImages() },
            onReplaceImages = { if (canEditSources) onReplaceImages() },
            onSelectFolder = { if (canEditSources) onSelectFolder() },
            onSelectFile = { file -> selectSource(file, binding.featureState) },
            onPreviewFile = { file ->
                if (!isBusy) appOverlay.showImagePreview(file)
            },
            onRemoveFile = { file -> removeSource(file, binding.featureState) },
            onSwapFiles = ::swapSources,
            onStartEditing = ::startEditing,
            onStartProcessing = { startProcessing(binding) },
            onPrimaryCommand = { runPrimaryCommand(binding) },
            onSaveResultToLocal = { saveResultToLocal(binding) },
            onCancelOutput = outputCoordinator::cancelCurrentOutput,
            onOutputDirectoryPathChange = ::changeOutputDirectoryPath,
            onOutputNamePrefixChange = { value ->
                if (!isBusy) workbenchState.dispatch(ImageWorkbenchIntent.ChangeOutputNamePrefix(value))
            },
            onOutputNameSuffixChange = { value ->
                if (!isBusy) workbenchState.dispatch(ImageWorkbenchIntent.ChangeOutputNameSuffix(value))
            },
            onChooseOutputDirectory = ::chooseOutputDirectory,
            onRotateLeft = {
                if (canEditSources) {
                    // Rotate, flip and reset act on whatever file is selected at call time, which
                    // may be null.
                    cropSession.applyRotateLeft(workbenchState.selectedFile)
                }
            },
            onRotateRight = {
                if (canEditSources) {
                    cropSession.applyRotateRight(workbenchState.selectedFile)
                }
            },
            onFlipHorizontal = {
                if (canEditSources) {
                    cropSession.applyFlipHorizontal(workbenchState.selectedFile)
                }
            },
            onReset = {
                if (canEditSources) {
                    cropSession.reset(workbenchState.selectedFile)
                }
            },
        )

    /**
     * Returns true when the event is consumed. Nothing is handled while either the coordinator's
     * state or the binding's context is busy, in the Saved phase, or while a text input has focus,
     * so typing is not captured as shortcuts.
     */
    fun handleKeyEvent(
        event: KeyEvent,
        inputFocusState: ImageWorkbenchInputFocusState,
        binding: ImageWorkbenchScreenBinding,
        actions: ImageWorkbenchActions,
        onRequestRemoveFile: (File) -> Unit,
    ): Boolean {
        if (isBusy || binding.context.isBusy || binding.context.phase == ImageWorkbenchPhase.Saved) {
            return false
        }
        if (inputFocusState.hasFocusedInput) {
            return false
        }
        // Space toggles the preview in Editing or while a result preview shows; the definition
        // decides whether the event counts as consumed.
        if ((binding.context.phase == ImageWorkbenchPhase.Editing || binding.context.showsResultPreview) && event.isGifPreviewSpaceShortcut()) {
            return definition.onPreviewToggleShortcut(binding.featureState, binding.context)
        }
        // All remaining shortcuts fire on key-up only and never with Alt held.
        if (event.type != KeyEventType.KeyUp || event.isAltPressed) {
            return false
        }

        val modifierPressed = event.isCtrlPressed || event.isMetaPressed
        // Arrow and Delete keys navigate sources only in Editing, with nothing executing and no
        // inspector focus.
        val selectWorkspaceMode = !inputFocusState.hasFocusedInspector && binding.context.phase == ImageWorkbenchPhase.Editing && !binding.context.isExecuting
        return when {
            // Ctrl/Meta+O opens the image picker only in the Editing phase.
            modifierPressed && event.key == Key.O && binding.context.phase == ImageWorkbenchPhase.Editing -> {
                actions.onSelectImages()
                true
            }
            // In Editing the Enter chord is consumed even while executing; it just does not start
            // a second run.
            modifierPressed && event.key == Key.Enter && binding.context.phase == ImageWorkbenchPhase.Editing -> {
                if (!binding.context.isExecuting) {
                    actions.onStartProcessing()
                }
                true
            }
            // The save chord is consumed in every phase that reaches here, but saves only when a
            // result exists and nothing is executing.
            modifierPressed && event.key == Key.S -> {
                if (binding.context.hasResult && !binding.context.isExecuting) {
                    actions.onSaveResultToLocal()
                }
                true
            }
            // The helper's result is returned, so an arrow press at the first or last source is
            // not consumed.
            selectWorkspaceMode && !modifierPressed && event.key == Key.DirectionLeft -> actions.selectAdjacentSource(binding.context, -1)
            selectWorkspaceMode && !modifierPressed && event.key == Key.DirectionRight -> actions.selectAdjacentSource(binding.context, 1)
            selectWorkspaceMode && !modifierPressed && event.key == Key.Delete -> {
                // Delete goes through onRequestRemoveFile, not removeSource directly; with no
                // selection the key is not consumed.
                binding.context.selectedFile?.let {
                    onRequestRemoveFile(it)
                    true
                } ?: false
            }
            else -> false
        }
    }

    /**
     * Pushes the state's active sources and current selection into the crop session. It runs after
     * start-editing, removal and swap so both agree.
     */
    private fun synchronizeCropSources() {
        cropSession.updateSourceFiles(workbenchState.activeSourceFiles)
        cropSession.selectFile(workbenchState.selectedFile)
    }

    private fun applySelection(
        file: File,
        featureState: ImageFeatureSession,
    ) {
        // Checked again because selectSource can reach here after an asynchronous crop commit,
        // during which the phase may have changed.
        if (!canEditSources) {
            return
        }
        // The state is updated first, then the crop session, then the optional workspace focus, so
        // each follows the new file.
        workbenchState.dispatch(ImageWorkbenchIntent.SelectSource(file))
        cropSession.selectFile(file)
        if (definition.presentation.usesWorkspaceImageFocus) {
            definition.focusWorkspaceImage(featureState, file)
        }
    }
}
