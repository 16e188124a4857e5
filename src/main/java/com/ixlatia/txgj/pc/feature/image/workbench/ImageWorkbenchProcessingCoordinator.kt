package com.ixlatia.txgj.pc.feature.image.workbench

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.score.ScoreService
import com.ixlatia.txgj.pc.feature.image.workbench.export.ImageWorkbenchExecutionService
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Runs one image batch for a single feature: it plans the batch, runs it, commits the result into
 * workbenchState and rolls back output that was never committed.
 */
internal class ImageWorkbenchProcessingCoordinator(
    private val feature: AppFeature,
    private val workbenchState: ImageWorkbenchState,
    private val cropSession: ImageWorkbenchCropSession,
    private val executionService: ImageWorkbenchExecutionService,
    private val scoreService: ScoreService,
    private val messageHost: AppMessageHostState,
    private val saveCoordinator: ImageWorkbenchSaveCoordinator
) {
    fun prepareCommand(
        files: List<File>,
        featureState: ImageFeatureSession,
        context: ImageWorkbenchContext,
        definition: ImageWorkbenchFeatureDefinition
    ): ImageWorkbenchProcessingCommand {
        val mark = TimeSource.Monotonic.markNow()
        // Per-source settings are built only for a non-empty batch. The plan comes from the first
        // file's settings, or from the definition when there are no files.
        val perSourceProcessing = files
            .takeIf { it.isNotEmpty() }
            ?.let { buildPerSourceProcessingConfiguration(it, featureState, context, definition) }
        val plan = perSourceProcessing?.planFor(files.first())
            ?: definition.buildProcessPlan(featureState, context)
        val command = ImageWorkbenchProcessingCommand(
            files = files,
            featureState = featureState,
            context = context,
            definition = definition,
            perSourceProcessing = perSourceProcessing,
            plan = plan
        )
        WorkbenchOutputLogger.info(
            "Workbench output feature={} stage=plan files={} elapsedMs={}",
            feature.code,
            files.size,
            mark.elapsedNow().inWholeMilliseconds
        )
        return command
    }

    /**
     * Leaves workbenchState out of the Processing phase and clears progress on every exit path,
     * including cancellation and the early return for a pending delivery.
     */
    suspend fun process(
        command: ImageWorkbenchProcessingCommand,
        sessionGuard: ImageWorkbenchSessionGuard,
        onInsufficientScore: () -> Unit,
        onDirectSaveCompleted: () -> Unit
    ) {
        sessionGuard.ensureCurrent()
        val sourceFiles = command.files
        // An empty batch still records a source count of 1; for example, 0 files gives 1.
        val sourceFileCount = sourceFiles.size.coerceAtLeast(1)
        val processingStartMark = TimeSource.Monotonic.markNow()
        val previousCompletionState = workbenchState.completionState
        // The earlier output directory may be discarded only when no record id and no local
        // billing record are tied to it. Otherwise it is kept, because saved or billed output may
        // still depend on it.
        val previousWorkingOutputDir = previousCompletionState
            ?.takeIf { it.result.recordId == null && it.localBillingClientRecordId == null }
            ?.workingDirectory
        var workingOutputDir: File? = null
        // Set only after the new completion state replaces the old one. The catch blocks read it
        // to decide whether to roll back.
        var completionCommitted = false
        workbenchState.dispatch(ImageWorkbenchIntent.BeginProcessing)
        workbenchState.dispatch(
            ImageWorkbenchIntent.ProgressChanged(
                ImageWorkbenchProgress(
                    completedCount = 0,
                    totalCount = 0,
                    currentFileName = null,
                    stage = ImageWorkbenchProgressStage.Preparing
                )
            )
        )
        try {
            // True means a pending delivery was restored or blocks new work. The early return
            // skips all output, and the finally block still leaves the Processing phase.
            if (measureWorkbenchOutputStage(feature, "pendingLookup", sourceFiles.size) { restoreOrBlockPendingDelivery(sessionGuard) }) {
                return
            }
            sessionGuard.ensureCurrent()
            val ownerUserId = sessionGuard.ownerUserId
            val outputDir = createWorkbenchResultDirectory(ownerUserId)
            workingOutputDir = outputDir
            sessionGuard.ensureCurrent()
            val needsLocalRecord = feature.requiresLocalFeatureConsumption
            // A fresh client record id is made for each run, and only for features that consume
            // locally.
            val localBillingClientRecordId = if (needsLocalRecord) "pc-batch-${UUID.randomUUID()}" else null
            val localBillingOwnerUserId = sessionGuard.ownerUserId.takeIf { needsLocalRecord }
            workbenchState.updateCompletionState(
                ImageWorkbenchCompletionState(
                    result = ImageWorkbenchProcessResult.Empty,
                    workingDirectory = outputDir,
                    sourceFileCount = sourceFileCount,
                    localBillingClientRecordId = localBillingClientRecordId,
                    localBillingOwnerUserId = localBillingOwnerUserId
                )
            )
            val perSourceProcessing = command.perSourceProcessing
            val result = measureWorkbenchOutputStage(feature, "process", sourceFiles.size) {
                ImageWorkbenchProcessRequest(
                    feature = feature,
                    files = sourceFiles,
                    cropSession = cropSession,
                    outputDir = outputDir,
                    outputNamePrefix = workbenchState.outputNamePrefix,
                    outputNameSuffix = workbenchState.outputNameSuffix,
                    plan = command.plan,
                    cropEnabled = cropSession.cropEnabled || command.definition.presentation.processing.forceCropEnabled,
                    ocrMaxFileSizeKb = perSourceProcessing?.let { processing ->
                        { sourceFile -> processing.settingsFor(sourceFile).ocrRandomFileSizeKb }
                    },
                    passportWarningConfirmed = perSourceProcessing?.let { processing ->
                        { sourceFile -> processing.settingsFor(sourceFile).passportWarningConfirmed }
                    },
                    recognitionOwnerUserId = sessionGuard.ownerUserId,
                    recognitionAuthenticatedToken = sessionGuard.authenticatedToken,
                    isCurrentSession = sessionGuard::isCurrent,
                    onProgress = { progress ->
                        val runtimeProgress = if (
                            progress.stage == ImageWorkbenchProgressStage.Processing &&
                            progress.totalCount > 0 &&
                            progress.completedCount >= progress.totalCount
                        ) {
                            // When the progress report says every file is done, the bar switches
                            // to PreparingResults instead of sitting at 100% while results are
                            // assembled.
                            ImageWorkbenchProgress(
                                completedCount = 0,
                                totalCount = 0,
                                currentFileName = null,
                                stage = ImageWorkbenchProgressStage.PreparingResults
                            )
                        } else {
                            progress
                        }
                        workbenchState.dispatch(ImageWorkbenchIntent.ProgressChanged(runtimeProgress))
                    },
                    onPartialResult = { partialResult ->
                        markProcessed(
                            state = workbenchState,
                            outputDir = outputDir,
                            result = partialResult,
                            sourceFileCount = sourceFileCount,
                            processingDurationMs = processingStartMark.elapsedNow().inWholeMilliseconds,
                            localBillingConsumed = false,
                            localBillingError = null
                        )
                    },
                    isCurrentSessionSuspend = { sessionGuard.isCurrent() }
                ).let { processRequest ->
                    executionService.process(processRequest)
                }
            }
            // The process call can outlast a session change, so the session is checked again
            // before anything is committed.
            sessionGuard.ensureCurrent()
            workbenchState.dispatch(
                ImageWorkbenchIntent.ProgressChanged(
                    ImageWorkbenchProgress(
                        completedCount = 0,
                        totalCount = 0,
                        currentFileName = null,
                        stage = ImageWorkbenchProgressStage.PreparingResults
                    )
                )
            )
            val savedCount = result.savedFiles.size
            val failedCount = result.failedFiles.size
            // A batch with no processed files consumes nothing and carries no billing ids.
            val shouldConsumeLocalFeature =
                feature.requiresLocalFeatureConsumption && result.processedFiles.isNotEmpty()
            val resultReady = ImageWorkbenchCompletionState(
                result = result,
                workingDirectory = outputDir,
                sourceFileCount = sourceFileCount,
                localBillingClientRecordId = workbenchState.completionState?.localBillingClientRecordId.takeIf {
                    shouldConsumeLocalFeature
                },
                localBillingOwnerUserId = workbenchState.completionState?.localBillingOwnerUserId.takeIf {
                    shouldConsumeLocalFeature
                },
                processingDurationMs = processingStartMark.elapsedNow().inWholeMilliseconds
            )
            if (shouldConsumeLocalFeature) {
                // Runs before the commit. If it throws, completionCommitted stays false and the
                // catch restores the previous state.
                measureWorkbenchOutputStage(feature, "prepareDelivery", sourceFiles.size) {
                    ImageWorkbenchPendingDeliveryManager.prepareDelivery(
                        ownerUserId = sessionGuard.ownerUserId,
                        feature = feature,
                        sourceFiles = sourceFiles,
                        completionState = resultReady
                    )
                }
            }
            sessionGuard.ensureCurrent()
            workbenchState.updateCompletionState(resultReady)
            completionCommitted = true

            // The old directory is deleted only after the new state is committed, and never when
            // it is the same directory.
            val previousDir = previousWorkingOutputDir?.takeIf { it != outputDir }
            if (previousDir != null) {
                sessionGuard.ensureCurrent()
                measureWorkbenchOutputStage(feature, "previousCleanup", sourceFiles.size) {
                    previousDir.deleteRecursivelyOnIo()
                }
                sessionGuard.ensureCurrent()
            }
            val directSavedAutomatically = if (
                command.definition.savesDirectlyAfterProcessing && result.processedFiles.isNotEmpty()
            ) {
                saveCoordinator.saveDirectly(
                    sourceFiles = sourceFiles,
                    failureMessage = command.definition.directSaveFailureMessage,
                    sessionGuard = sessionGuard,
                    onInsufficientScore = onInsufficientScore,
                    onSavedToLocal = onDirectSaveCompleted
                )
            } else {
                workbenchState.dispatch(ImageWorkbenchIntent.FinishOutput(ImageWorkbenchPhase.Reviewing))
                false
            }
            // Any saved file counts as a direct save, even if saveDirectly returned false, so the
            // summary message is suppressed.
            val hasDirectSaveResult = command.definition.savesDirectlyAfterProcessing && savedCount > 0
            showProcessingResult(
                command = command,
                directSavedAutomatically = directSavedAutomatically || hasDirectSaveResult,
                savedCount = savedCount,
                failedCount = failedCount,
                result = result
            )
        } catch (cancellationException: CancellationException) {
            // The coroutine is already cancelled, so the session check and the cleanup run non-cancellable.
            val sessionChangedDuringCleanup = withContext(NonCancellable) {
                // A session that changed during cleanup forces a rollback even after the commit.
                // The committed result would belong to another session.
                !sessionGuard.isCurrent()
            }
            if (!completionCommitted || sessionChangedDuringCleanup) {
                withContext(NonCancellable) {
                    // Only the new directory is removed. The previous one is never deleted here,
                    // even if it matches.
                    workingOutputDir?.takeIf { it != previousWorkingOutputDir }?.deleteRecursivelyOnIo()
                }
                // The previous state may be null, which clears the completion state.
                workbenchState.updateCompletionState(previousCompletionState)
            }
            // The phase is taken from whatever state remains after the rollback, so committed or
            // restored results stay visible.
            val completionPhase = if (workbenchState.completionState?.savedToLocal == true) {
                ImageWorkbenchPhase.Saved
            } else if (workbenchState.completionState?.result?.processedFiles?.isNotEmpty() == true) {
                ImageWorkbenchPhase.Reviewing
            } else {
                ImageWorkbenchPhase.Editing
            }
            workbenchState.dispatch(ImageWorkbenchIntent.FinishOutput(completionPhase))
            messageHost.showMessage(
                command.definition.presentation.processing.cancellationMessage,
                AppMessageType.Warning
            )
        } catch (error: Exception) {
            // Once committed, the result survives a later failure, such as in cleanup or the
            // direct save, and only the message reports the error.
            if (!completionCommitted) {
                workingOutputDir?.takeIf { it != previousWorkingOutputDir }
                    ?.let { partialOutputDir -> partialOutputDir.deleteRecursivelyOnIo() }
                workbenchState.updateCompletionState(previousCompletionState)
            }
            val completionPhase = if (workbenchState.completionState?.savedToLocal == true) {
                ImageWorkbenchPhase.Saved
            } else if (workbenchState.completionState?.result?.processedFiles?.isNotEmpty() == true) {
                ImageWorkbenchPhase.Reviewing
            } else {
                ImageWorkbenchPhase.Editing
            }
            workbenchState.dispatch(ImageWorkbenchIntent.FinishOutput(completionPhase))
            messageHost.showMessage(
                if (command.definition.savesDirectlyAfterProcessing) {
                    error.localizedMessage ?: command.definition.directSaveFailureMessage
                } else {
                    "处理失败：${error.localizedMessage ?: "未知错误"}"
                },
                AppMessageType.Error
            )
        } finally {
            // Catches exits that never dispatched FinishOutput, such as the early return when a
            // pending delivery exists.
            if (workbenchState.phase == ImageWorkbenchPhase.Processing) {
                val finishPhase = if (workbenchState.completionState?.result?.processedFiles?.isNotEmpty() == true) {
                    ImageWorkbenchPhase.Reviewing
                } else {
                    ImageWorkbenchPhase.Editing
                }
                workbenchState.dispatch(ImageWorkbenchIntent.FinishOutput(finishPhase))
            }
            // Progress is cleared on every exit.
            workbenchState.dispatch(ImageWorkbenchIntent.ProgressChanged(null))
        }
    }

    private suspend fun restoreOrBlockPendingDelivery(
        sessionGuard: ImageWorkbenchSessionGuard
    ): Boolean {
        // Features without local consumption never look up pending deliveries.
        if (!feature.requiresLocalFeatureConsumption) return false
        when (
            val lookup = ImageWorkbenchPendingDeliveryStore.find(
                ownerUserId = sessionGuard.ownerUserId,
                feature = feature,
                isCurrentSessionSuspend = sessionGuard::isCurrent
            )
        ) {
            ImageWorkbenchPendingDeliveryLookup.None -> return false
            is ImageWorkbenchPendingDeliveryLookup.Ready -> {
                restorePendingDelivery(workbenchState, lookup.delivery)
                // The crop session must follow the restored source files and selection, or it
                // would still point at the old ones.
                cropSession.updateSourceFiles(workbenchState.activeSourceFiles)
                cropSession.selectFile(workbenchState.selectedFile)
                messageHost.showMessage(
                    "已恢复待保存结果，请先完成保存后再重新处理",
                    AppMessageType.Warning
                )
                // True blocks new processing until the restored result is saved.
                return true
            }

            is ImageWorkbenchPendingDeliveryLookup.Invalid -> {
                messageHost.showMessage(
                    "检测到无法恢复的待保存结果：${lookup.message}。为避免覆盖结果，已停止新处理",
                    AppMessageType.Error
                )
                // A delivery that cannot be restored also blocks processing, so its output is not
                // overwritten.
                return true
            }
        }
    }

    private suspend fun showProcessingResult(
        command: ImageWorkbenchProcessingCommand,
        directSavedAutomatically: Boolean,
        savedCount: Int,
        failedCount: Int,
        result: ImageWorkbenchProcessResult
    ) {
        // Branch order matters: a direct save stays silent, a batch with no failures stays silent,
        // partial success gives a warning, and total failure reports the first failure reason.
        when {
            directSavedAutomatically -> Unit

            failedCount == 0 -> Unit

            savedCount > 0 -> {
                messageHost.showMessage(
                    "处理完成：成功 $savedCount 张，失败 $failedCount 张",
                    AppMessageType.Warning
                )
            }

            else -> {
                messageHost.showMessage(
                    command.definition.processFailureMessage(
                        featureState = command.featureState,
                        context = command.context,
                        rawError = result.failedFiles.firstOrNull()?.reason ?: "未知错误"
                    ),
                    AppMessageType.Error
                )
            }
        }
    }
}
