/*
 * Composes the image workbench for one feature. The feature definition's source policy normalizes
 * the incoming files, and a per-session workbench state plus a freshly rebuilt
 * ImageWorkbenchContext feed the feature session and the crop frame spec. A remembered output
 * coordinator and a per-composition screen coordinator turn that context into the actions used by
 * the scaffold, the stage content and the key handler. Focus is captured when the resource manager
 * opens, restored after it closes, and cleared while the phase is busy. Definitions that save
 * directly hand a finished save to onSaveCompleted; otherwise a completion dialog is shown.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.score.ScoreService
import com.ixlatia.txgj.pc.core.session.SessionService
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchInputFocusState
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchSaveCompletionDialog
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchScaffold
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchStageContent
import com.ixlatia.txgj.pc.feature.image.workbench.components.LocalImageWorkbenchInputFocusState
import com.ixlatia.txgj.pc.feature.image.workbench.export.ImageWorkbenchExecutionService
import com.ixlatia.txgj.pc.feature.mine.LocalLoginDialogHost
import com.ixlatia.txgj.pc.foundation.preferences.AppPreferences
import com.ixlatia.txgj.pc.ui.components.AppOverlayContent
import com.ixlatia.txgj.pc.ui.components.LocalAppMessageHost
import com.ixlatia.txgj.pc.ui.components.LocalAppOverlay
import com.ixlatia.txgj.pc.ui.components.LocalResourceManagerFocusRestoration
import com.ixlatia.txgj.pc.ui.components.ResourceManagerFocusRestorationState
import com.ixlatia.txgj.pc.ui.components.rememberSaveLocationConfirmation
import com.ixlatia.txgj.pc.ui.feature.presentation
import java.io.File

/**
 * definition defaults to the registry lookup for feature, so callers only pass it to override that
 * mapping.
 */
@Composable
fun ImageWorkbenchScreen(
    feature: AppFeature,
    sourceFiles: List<File>,
    sessionId: Long,
    executionService: ImageWorkbenchExecutionService,
    sessionService: SessionService,
    scoreService: ScoreService,
    appPreferences: AppPreferences,
    definition: ImageWorkbenchFeatureDefinition =
        ImageWorkbenchFeatureRegistry.definitionFor(feature),
    onSelectImages: () -> Unit,
    onReplaceImages: () -> Unit,
    onSelectFolder: () -> Unit,
    onOpenRecordDetail: (Long) -> Unit,
    onBack: () -> Unit,
    onSaveCompleted: (ImageWorkbenchCompletionInfo) -> Unit,
    onSourceFilesChange: (List<File>) -> Unit,
    onOpenScorePurchase: () -> Unit,
    onOpenMemberPurchase: () -> Unit,
    onBusyChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Runs on every recomposition against the raw list. The raw list and the normalized result are
    // both handed to ImageWorkbenchScreenEffects below, while only the normalized files seed the
    // state and crop session.
    val normalizedSources = definition.sourcePolicy.normalize(sourceFiles)
    val effectiveSourceFiles = normalizedSources.files
    val workbenchState = rememberImageWorkbenchState(sessionId, effectiveSourceFiles)
    val scope = rememberCoroutineScope()
    val messageHost = LocalAppMessageHost.current
    val appOverlay = LocalAppOverlay.current
    val saveLocationConfirmation = rememberSaveLocationConfirmation(appPreferences)
    val loginDialogHost = LocalLoginDialogHost.current
    // session and wallet are collected as state, so VIP changes recompute billingUnitScore and a
    // new session produces a new binding.
    val session by sessionService.observeSession().collectAsState()
    val wallet by scoreService.observeWallet().collectAsState()
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val inputFocusState = remember { ImageWorkbenchInputFocusState() }
    val resourceFocusRestoration = remember { ResourceManagerFocusRestorationState() }
    // Written by onFocusChanged on the scaffold and read by the overlay observer, so a capture
    // happens only if the workbench held focus when the resource manager opened.
    var workbenchHasFocus by remember { mutableStateOf(false) }
    // This flag and resourceFocusTarget are set together by the observer and consumed together by
    // the LaunchedEffect that watches currentOverlay.
    var pendingResourceFocusRestore by remember { mutableStateOf(false) }
    var resourceFocusTarget by remember {
        mutableStateOf<FocusRequester?>(null)
    }
    // Remember the focused element when the resource manager opens so it can be restored afterwards.
    DisposableEffect(appOverlay, resourceFocusRestoration) {
        val stopObserving = appOverlay.observeResourceManagerOpening {
            if (workbenchHasFocus) {
                resourceFocusTarget = resourceFocusRestoration.capture()
                pendingResourceFocusRestore = true
            }
        }
        // Unregisters the observer when appOverlay or the restoration state changes or the screen
        // leaves composition, so stale captures cannot occur.
        onDispose(stopObserving)
    }

    // Rebuilt on every recomposition instead of remembered. Billing uses at least one item, so an
    // empty source list still quotes the batch price of one image (0 files gives itemCount 1).
    val context = ImageWorkbenchContext(
        feature = feature,
        sourceFiles = workbenchState.activeSourceFiles,
        selectedFile = workbenchState.selectedFile,
        selectedImageState = workbenchState.selectedImageState,
        phase = workbenchState.phase,
        completionInfo = workbenchState.completionState?.let { completion ->
            val result = completion.result
            // Completion info exists only when at least one source was counted or a file was
            // saved. With sourceCount 0 and no saved files it is null, which suppresses both
            // onSaveCompleted and the dialog.
            if (completion.sourceCount > 0 || result.savedFiles.isNotEmpty()) {
                ImageWorkbenchCompletionInfo(
                    outputDirectory = completion.outputDirectory,
                    savedFiles = result.savedFiles,
                    processedFiles = result.processedFiles,
                    failedFiles = result.failedFiles,
                    sourceCount = completion.sourceCount,
                    durationMillis = completion.durationMillis,
                    toolName = feature.presentation.displayName,
                    isSavedToLocal = completion.savedToLocal,
                    recordId = result.recordId,
                )
            } else {
                null
            }
        },
        exportProgress = workbenchState.exportProgress,
        isExecuting = workbenchState.isExecutingFeature,
        billingUnitScore = feature.requiredScoreForVipState(wallet.isVip),
        billingTotalScore = scoreService.requiredScoreForBatch(
            feature = feature,
            itemCount = workbenchState.activeSourceFiles.size.coerceAtLeast(1),
        ),
        outputDirectory = workbenchState.selectedOutputDirectory,
        outputNamePrefix = workbenchState.outputNamePrefix,
        outputNameSuffix = workbenchState.outputNameSuffix,
        savesDirectlyAfterProcessing = definition.savesDirectlyAfterProcessing,
    )
    // Feature state comes from the definition. The crop frame spec is recomputed from that state
    // and the context on each composition.
    val featureState = definition.rememberFeatureSession(context = context)
    val cropFrameSpec = definition.cropFrameSpec(
        state = featureState,
        context = context,
    )
    // Keyed on sessionId only, so the frame spec is applied here just once, at creation.
    // ImageWorkbenchScreenEffects receives both the current spec and this session.
    val cropSession = remember(sessionId) {
        ImageWorkbenchCropSession(effectiveSourceFiles).also { session ->
            session.applyCropFrameSpec(cropFrameSpec)
        }
    }
    // Keyed on every collaborator, so a change to any of them builds a new coordinator. The
    // save-location check is passed as a bound confirm function.
    val outputCoordinator = remember(
        sessionId,
        feature,
        definition,
        workbenchState,
        cropSession,
        executionService,
        scoreService,
        sessionService,
        messageHost,
        saveLocationConfirmation,
        scope,
    ) {
        ImageWorkbenchOutputCoordinator(
            feature = feature,
            definition = definition,
            workbenchState = workbenchState,
            cropSession = cropSession,
            executionService = executionService,
            scoreService = scoreService,
            sessionService = sessionService,
            messageHost = messageHost,
            confirmSaveLocation = saveLocationConfirmation::confirm,
            scope = scope,
        )
    }
    // Not remembered: it is rebuilt with the latest callbacks on each recomposition, while
    // longer-lived work sits in outputCoordinator.
    val screenCoordinator = ImageWorkbenchScreenCoordinator(
        feature = feature,
        definition = definition,
        workbenchState = workbenchState,
        cropSession = cropSession,
        outputCoordinator = outputCoordinator,
        scoreService = scoreService,
        messageHost = messageHost,
        appOverlay = appOverlay,
        loginDialogHost = loginDialogHost,
        scope = scope,
        onSelectImages = onSelectImages,
        onReplaceImages = onReplaceImages,
        onSelectFolder = onSelectFolder,
        onSourceFilesChange = onSourceFilesChange,
        onOpenScorePurchase = onOpenScorePurchase,
        onOpenMemberPurchase = onOpenMemberPurchase,
    )
    val binding = ImageWorkbenchScreenBinding(
        session = session,
        featureState = featureState,
        context = context,
    )
    // The coordinator's actions are copied with compression-size estimation routed straight to the
    // execution service.
    val actions = screenCoordinator.createActions(binding).copy(
        estimateCompressionSize = executionService::estimateCompressionSize,
    )
    // Sources can be edited only in the Editing phase and only while no feature execution is
    // running.
    val sourceEditingEnabled =
        context.phase == ImageWorkbenchPhase.Editing && !context.isExecuting
    // Shared by the key handler and the stage content. It ignores requests while editing is
    // disabled, and for files not found in the current source list (indexOfWorkbenchFile below 0),
    // so stale or duplicate removals do nothing.
    val requestRemoveFile: (File) -> Unit = remember(
        sourceEditingEnabled,
        context,
        actions,
    ) {
        { file ->
            if (sourceEditingEnabled && context.sourceFiles.indexOfWorkbenchFile(file) >= 0) {
                actions.onRemoveFile(file)
            }
        }
    }

    // Restarts whenever the overlay or the pending flag changes, and acts only once the resource
    // manager is no longer the current overlay.
    LaunchedEffect(appOverlay.currentOverlay, pendingResourceFocusRestore) {
        if (appOverlay.currentOverlay !is AppOverlayContent.ResourceManager &&
            pendingResourceFocusRestore
        ) {
            // The flag and the target are cleared before restoring, so each opening restores at
            // most once.
            pendingResourceFocusRestore = false
            val focusTarget = resourceFocusTarget
            resourceFocusTarget = null
            // If another blocking overlay or the login dialog is showing, restoration is skipped
            // and the captured target is still discarded.
            if (!appOverlay.hasBlockingOverlay && !loginDialogHost.visible) {
                val restored = resourceFocusRestoration.restore(focusTarget)
                // Fallback: when the captured element cannot be restored and nothing inside the
                // workbench has focus, the root requester attached in the scaffold modifier takes
                // focus.
                if (!restored && !workbenchHasFocus) {
                    focusRequester.requestFocus()
                }
            }
        }
    }

    // Busy phases forcibly release focus from whatever element holds it.
    LaunchedEffect(context.phase) {
        if (context.phase.isBusy) {
            focusManager.clearFocus(force = true)
        }
    }

    ImageWorkbenchScreenEffects(
        feature = feature,
        session = session,
        ownerUserId = session.ownerUserId,
        sourceFiles = sourceFiles,
        normalizedSources = normalizedSources,
        selectedSourceFile = workbenchState.selectedFile,
        cropFrameSpec = cropFrameSpec,
        workbenchState = workbenchState,
        cropSession = cropSession,
        outputCoordinator = outputCoordinator,
        screenCoordinator = screenCoordinator,
        focusRequester = focusRequester,
        onBusyChange = onBusyChange,
        onOpenRecordDetail = onOpenRecordDetail,
    )

    // Re-runs whenever the phase, the execution flag or the completion info changes. It fires only
    // for direct-save definitions whose completed save was written locally and produced a record
    // id.
    LaunchedEffect(context.phase, context.isExecuting, context.completionInfo) {
        val completion = context.completionInfo
        if (context.savesDirectlyAfterProcessing &&
            context.phase == ImageWorkbenchPhase.Saved &&
            !context.isExecuting &&
            completion?.isSavedToLocal == true &&
            completion.recordId != null
        ) {
            // For example, a direct-save feature reaching Saved with recordId 42 calls back here
            // and shows no dialog.
            onSaveCompleted(completion)
        }
    }

    // Supplies the same focus-state instances that the key handler and the overlay observer use to
    // every descendant.
    CompositionLocalProvider(
        LocalImageWorkbenchInputFocusState provides inputFocusState,
        LocalResourceManagerFocusRestoration provides resourceFocusRestoration,
    ) {
        // Preview key events are handled before focus handling. onFocusChanged reports hasFocus,
        // which includes focused children, so workbenchHasFocus stays true while an inner control
        // is focused.
        ImageWorkbenchScaffold(
            definition = definition,
            featureState = featureState,
            context = context,
            cropSession = cropSession,
            actions = actions,
            modifier = modifier
                .fillMaxSize()
                .onPreviewKeyEvent { keyEvent ->
                    ImageWorkbenchKeyEventHandler(
                        definition = definition,
                        context = context,
                        featureState = featureState,
                        actions = actions,
                        screenCoordinator = screenCoordinator,
                        inputFocusState = inputFocusState,
                        binding = binding,
                        requestRemoveFile = requestRemoveFile,
                    )(keyEvent)
                }
                .focusRequester(focusRequester)
                .onFocusChanged { workbenchHasFocus = it.hasFocus }
                .focusable(),
        ) { stageModifier ->
            ImageWorkbenchStageContent(
                context = context,
                definition = definition,
                featureState = featureState,
                actions = actions,
                cropSession = cropSession,
                onOpenOutputDirectory = outputCoordinator::openOutputDirectory,
                onOpenRecordDetail = onOpenRecordDetail,
                onRequestRemoveFile = requestRemoveFile,
                modifier = stageModifier,
            )
        }

        // This is the complement of the direct-save condition above. A local save in Saved shows
        // the dialog when the definition does not save directly or the record id is null. Return
        // home navigates back only if the phase is still Saved when clicked.
        context.completionInfo
            ?.takeIf { completion ->
                completion.isSavedToLocal &&
                    context.phase == ImageWorkbenchPhase.Saved &&
                    !context.isExecuting &&
                    (!context.savesDirectlyAfterProcessing || completion.recordId == null)
            }
            ?.let { completion ->
                ImageWorkbenchSaveCompletionDialog(
                    completion = completion,
                    onOpenOutputDirectory = outputCoordinator::openOutputDirectory,
                    onReturnHome = {
                        if (workbenchState.phase == ImageWorkbenchPhase.Saved) onBack()
                    },
                )
            }
    }
}
