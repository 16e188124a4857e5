/*
 * Runs the image workbench's output actions: processing the selected sources, saving a processed
 * result locally, cancelling, opening the output folder, restoring a pending delivery and cleaning
 * up on dispose. It builds one save coordinator and hands it to the processing coordinator, so
 * saves made right after processing go through the same instance. Processing and saving each run
 * as a single coroutine held in outputJob. A session guard is captured before launch and checked
 * again inside the job. Only one output runs at a time. A request made while a job is active, or
 * while the state reports saving or executing, is dropped.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.score.ScoreService
import com.ixlatia.txgj.pc.core.session.SessionService
import com.ixlatia.txgj.pc.core.session.SessionState
import com.ixlatia.txgj.pc.feature.image.workbench.export.ImageWorkbenchExecutionService
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.foundation.platform.DesktopFileManager
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ImageWorkbenchOutputCoordinator(
    private val feature: AppFeature,
    definition: ImageWorkbenchFeatureDefinition,
    private val workbenchState: ImageWorkbenchState,
    cropSession: ImageWorkbenchCropSession,
    executionService: ImageWorkbenchExecutionService,
    scoreService: ScoreService,
    private val sessionService: SessionService,
    private val messageHost: AppMessageHostState,
    private val confirmSaveLocation: suspend (File) -> File?,
    private val scope: CoroutineScope,
) {
    /**
     * Shared with processingCoordinator below, so direct saves after processing and explicit local
     * saves use the same save logic and state.
     */
    private val saveCoordinator = ImageWorkbenchSaveCoordinator(
        feature = feature,
        presentation = definition.presentation.save,
        workbenchState = workbenchState,
        executionService = executionService,
        scoreService = scoreService,
        messageHost = messageHost
    )

    private val processingCoordinator = ImageWorkbenchProcessingCoordinator(
        feature = feature,
        workbenchState = workbenchState,
        cropSession = cropSession,
        executionService = executionService,
        scoreService = scoreService,
        messageHost = messageHost,
        saveCoordinator = saveCoordinator
    )

    /**
     * Set by launchOutput and cleared in its finally block only if it still points at that same
     * job, so a newer job is never cleared by an older one finishing.
     */
    private var outputJob: Job? = null
    /**
     * Read by cancelOutputIfAuthenticatedSessionChanged to decide whether the running output
     * belongs to a session that is no longer current.
     */
    private var activeSessionGuard: ImageWorkbenchSessionGuard? = null
    /**
     * Separate from scope and used only by dispose, where it is cancelled once its deletion job
     * completes.
     */
    private val disposalScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun prepareOutputSettings() {
        workbenchState.ensureDefaultOutputDirectory()
    }

    fun startProcessing(
        session: SessionState,
        featureState: ImageFeatureSession,
        context: ImageWorkbenchContext,
        definition: ImageWorkbenchFeatureDefinition,
        onAuthenticationRequired: () -> Unit,
        onInsufficientScore: () -> Unit,
        onResultSaved: () -> Unit
    ) {
        // Sources are read before the guard checks. An empty list stops here only when the
        // definition requires a selected source.
        val sourceFiles = exportSourceFiles()
        if (sourceFiles.isEmpty() && definition.capabilities.requiresSelectedSource) return
        if (hasActiveOutputJob()) return
        // A tool that may process signed out still needs a login when its result is charged.
        val requireAuthenticated = definition.requiresLoginBeforeProcessing ||
            (feature.isAiFeature || feature.requiresLocalFeatureConsumption)
        if (requireAuthenticated && !session.isLoggedIn) {
            onAuthenticationRequired()
            return
        }
        // If no guard can be captured, a warning is shown and nothing is launched.
        val sessionGuard = ImageWorkbenchSessionGuard.capture(
            displayedSession = session,
            sessionService = sessionService,
            requireAuthenticated = requireAuthenticated
        ) ?: run {
            scope.launch {
                messageHost.showMessage("登录状态已变化，请重试", AppMessageType.Warning)
            }
            return
        }
        launchOutput(sessionGuard) {
            // Direct-save tools ask for the output directory before processing. Declining ends the
            // job before any command is prepared.
            if (definition.savesDirectlyAfterProcessing && !confirmOutputDirectory(sessionGuard)) {
                return@launchOutput
            }
            val command = processingCoordinator.prepareCommand(
                files = sourceFiles,
                featureState = featureState,
                context = context.copy(outputDirectory = workbenchState.selectedOutputDirectory),
                definition = definition
            )
            processingCoordinator.process(
                command = command,
                sessionGuard = sessionGuard,
                onInsufficientScore = onInsufficientScore,
                onDirectSaveCompleted = onResultSaved
            )
        }
    }

    fun saveProcessedResultToLocal(
        session: SessionState,
        onInsufficientScore: () -> Unit,
        onResultSaved: () -> Unit
    ) {
        if (hasActiveOutputJob()) return
        // There is nothing to save unless the completed result holds at least one processed file.
        if (workbenchState.completionState?.result?.processedFiles.isNullOrEmpty()) return
        val sessionGuard = ImageWorkbenchSessionGuard.capture(
            displayedSession = session,
            sessionService = sessionService,
            requireAuthenticated = feature.requiresLocalFeatureConsumption
        ) ?: run {
            scope.launch {
                messageHost.showMessage("登录状态已变化，请重试", AppMessageType.Warning)
            }
            return
        }
        launchOutput(sessionGuard) {
            if (!confirmOutputDirectory(sessionGuard)) return@launchOutput
            // A null command ends the job quietly, with no message from this class.
            val command = saveCoordinator.prepareLocalSave(exportSourceFiles()) ?: return@launchOutput
            saveCoordinator.saveToLocal(
                command = command,
                sessionGuard = sessionGuard,
                onInsufficientScore = onInsufficientScore,
                onCompleted = onResultSaved
            )
        }
    }

    /**
     * Returns false when the user dismisses the location prompt. On confirm it stores the chosen
     * directory through an intent.
     */
    private suspend fun confirmOutputDirectory(sessionGuard: ImageWorkbenchSessionGuard): Boolean {
        prepareOutputSettings()
        // prepareOutputSettings runs first so a default directory exists. If it is still null,
        // checkNotNull throws inside the output job.
        val selectedDirectory = confirmSaveLocation(checkNotNull(workbenchState.selectedOutputDirectory)) ?: return false
        // Rechecked after the prompt because the session may change while the dialog is suspended.
        sessionGuard.ensureCurrent()
        workbenchState.dispatch(ImageWorkbenchIntent.ChangeOutputDirectory(selectedDirectory))
        return true
    }

    suspend fun cancelOutputIfAuthenticatedSessionChanged() {
        val captured = activeSessionGuard ?: return
        // Only guards captured for an authenticated session trigger cancellation, and only once
        // they stop being current.
        if (!captured.isAuthenticated || captured.isCurrent()) return
        cancelCurrentOutput()
    }

    fun cancelCurrentOutput() {
        // Once a save has marked the result as saved locally, cancelling is refused.
        if (workbenchState.isSavingOutput && workbenchState.completionState?.savedToLocal == true) return
        val job = outputJob ?: return
        if (!job.isActive) return
        val message = if (workbenchState.isSavingOutput) "正在取消保存" else "正在取消处理"
        job.cancel()
        // For example, a sourceCount of 3 returns to Reviewing, while 0 or a missing completion
        // state returns to Editing.
        val phase = if ((workbenchState.completionState?.sourceCount ?: 0) > 0) {
            ImageWorkbenchPhase.Reviewing
        } else {
            ImageWorkbenchPhase.Editing
        }
        // The phase is reset at once rather than after the cancelled job unwinds.
        workbenchState.dispatch(ImageWorkbenchIntent.FinishOutput(phase))
        scope.launch {
            messageHost.showMessage(message, AppMessageType.Warning)
        }
    }

    fun openOutputDirectory(directory: File) {
        scope.launch {
            // A missing directory and a failure from the file manager both become a failed Result
            // shown as an error. Cancellation is rethrown rather than reported.
            val result = try {
                withContext(Dispatchers.IO) {
                    if (!directory.isDirectory) error("输出目录不存在")
                    DesktopFileManager.open(directory).getOrThrow()
                }
                Result.success(Unit)
            } catch (e: Exception) {
                e.rethrowIfCancellation()
                Result.failure(e)
            }
            result.onFailure { error ->
                messageHost.showMessage("打开文件夹失败：${error.localizedMessage ?: "未知错误"}", AppMessageType.Error)
            }
        }
    }

    suspend fun restorePendingDelivery(ownerUserId: Long): Boolean {
        // Returns true only when a ready delivery is restored into the state. Every other path
        // returns false.
        if (!feature.requiresLocalFeatureConsumption || ownerUserId <= 0L) return false
        val sessionGuard = ImageWorkbenchSessionGuard.capture(
            displayedSession = sessionService.observeSession().value,
            sessionService = sessionService,
            requireAuthenticated = true
        ) ?: return false
        // The session found now must belong to the same user the caller asked about.
        if (sessionGuard.ownerUserId != ownerUserId) return false
        when (
            val lookup = ImageWorkbenchPendingDeliveryStore.find(
                ownerUserId = ownerUserId,
                feature = feature,
                ensureCurrent = sessionGuard::ensureCurrent
            )
        ) {
            ImageWorkbenchPendingDeliveryLookup.None -> return false
            is ImageWorkbenchPendingDeliveryLookup.Invalid -> {
                messageHost.showMessage(
                    "检测到无法恢复的待保存结果：${lookup.message}。为保护结果，已暂停新处理",
                    AppMessageType.Error
                )
                return false
            }
            is ImageWorkbenchPendingDeliveryLookup.Ready -> {
                val delivery = lookup.delivery
                workbenchState.restorePendingDelivery(delivery)
                messageHost.showMessage("已恢复上次未交付的处理结果，可继续保存", AppMessageType.Warning)
                return true
            }
        }
    }

    fun dispose() {
        outputJob?.cancel()
        // The working directory is removed only when no record exists and no billed result is left unsaved.
        val pendingWorkingDirectory = workbenchState.completionState
            ?.takeIf { it.result.recordId == null && (it.localBillingClientRecordId == null || it.savedToLocal) }
            ?.workingDirectory
        // The directory is computed before launch. Deletion errors are swallowed by runCatching,
        // and disposalScope is cancelled when this job completes.
        disposalScope.launch {
            val directory = pendingWorkingDirectory ?: return@launch
            runCatching {
                DesktopFileManager.deleteTreeIfExists(directory.toPath())
            }
        }.invokeOnCompletion { disposalScope.cancel() }
    }

    /**
     * Wraps every output action: it records the guard, checks the session before running block,
     * and always clears its own references afterwards.
     */
    private fun launchOutput(sessionGuard: ImageWorkbenchSessionGuard, block: suspend () -> Unit) {
        outputJob = scope.launch {
            activeSessionGuard = sessionGuard
            try {
                sessionGuard.ensureCurrent()
                block()
            } finally {
                // Identity checks keep a later launch's guard and job intact if they replaced
                // these while this one was finishing.
                if (activeSessionGuard === sessionGuard) activeSessionGuard = null
                if (outputJob === coroutineContext[Job]) outputJob = null
            }
        }
    }

    private fun exportSourceFiles(): List<File> {
        // With no active source files, the selected file alone is used. If both are absent, the
        // list is empty.
        return workbenchState.activeSourceFiles.ifEmpty { listOfNotNull(workbenchState.selectedFile) }
    }

    private fun hasActiveOutputJob(): Boolean {
        // Also true during state-driven saving or execution that this class's job does not track.
        return workbenchState.isSavingOutput || workbenchState.isExecutingFeature || outputJob?.isActive == true
    }

}
