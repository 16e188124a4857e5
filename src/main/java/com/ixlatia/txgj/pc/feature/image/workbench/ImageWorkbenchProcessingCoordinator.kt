/*
 * Runs one image-workbench processing pass. prepareCommand fixes the per-source plans up front,
 * and process drives the workbench state from Preparing through processing, result commit, an
 * optional direct save and user messages. Before any work, a pending delivery stored for a feature
 * that needs local consumption is either restored or blocks the run. Each run writes into a fresh
 * temporary result directory and records a provisional completion state first. On cancellation or
 * failure the code rolls back to the previous completion state and removes the new directory
 * unless it is committed or a pending delivery refers to it. The session guard is checked between
 * steps, and stage timings go to one shared logger.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.score.ScoreService
import com.ixlatia.txgj.pc.feature.image.workbench.export.ImageWorkbenchExecutionService
import com.ixlatia.txgj.pc.foundation.platform.DesktopAppPaths
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * Keeps no mutable state of its own. Everything a run changes lives in workbenchState, and the
 * crop session and save coordinator are shared with the rest of the workbench.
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
    /**
     * Per-source configuration is built only for a non-empty list. The command-level plan is then
     * the first file's plan. With an empty list, perSourceProcessing is null and the plan comes
     * from the definition for the unmodified context.
     */
    fun prepareCommand(
        files: List<File>,
        featureState: ImageFeatureSession,
        context: ImageWorkbenchContext,
        definition: ImageWorkbenchFeatureDefinition
    ): ImageWorkbenchProcessingCommand {
        val mark = TimeSource.Monotonic.markNow()
        val perSourceProcessing = files
            .takeIf { it.isNotEmpty() }
            ?.let { buildPerSourceProcessingConfiguration(it, featureState, context, definition) }
        // planFor(files.first()) cannot see an empty list here, because perSourceProcessing is
        // non-null only when files has at least one entry.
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
     * The two callbacks are only handed on to saveCoordinator.saveDirectly, so they fire only on
     * the direct-save path.
     */
    suspend fun process(
        command: ImageWorkbenchProcessingCommand,
        sessionGuard: ImageWorkbenchSessionGuard,
        onInsufficientScore: () -> Unit,
        onDirectSaveCompleted: () -> Unit
    ) {
        sessionGuard.ensureCurrent()
        val sourceFiles = command.files
        // An empty file list still records a sourceCount of 1 in every completion state written
        // below.
        val sourceFileCount = sourceFiles.size.coerceAtLeast(1)
        val processingStartMark = TimeSource.Monotonic.markNow()
        val previousCompletionState = workbenchState.completionState
        // The previous working directory becomes a cleanup candidate only when its result has
        // neither a recordId nor a local billing client record id. Otherwise this is null and the
        // previous directory is never deleted by this run.
        val previousWorkingOutputDir = previousCompletionState
            ?.takeIf { it.result.recordId == null && it.localBillingClientRecordId == null }
            ?.workingDirectory
        var workingOutputDir: File? = null
        var completionCommitted = false
        // Set once a pending delivery refers to the new output directory, which must then be kept.
        var deliveryPersisted = false
        // The phase moves into processing first, then progress shows Preparing with zero counts
        // until the executor reports real progress.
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
            // A restored or invalid pending delivery ends the run here, before any output
            // directory exists. The finally block still resets the phase and clears progress.
            if (measureWorkbenchOutputStage(feature, "pendingLookup", sourceFiles.size) { restoreOrBlockPendingDelivery(sessionGuard) }) {
                return
            }
            sessionGuard.ensureCurrent()
            val ownerUserId = sessionGuard.ownerUserId
            // Created only after the pending-delivery check, so an early return leaves no empty
            // directory behind.
            val outputDir = createWorkbenchResultDirectory(ownerUserId)
            workingOutputDir = outputDir
            sessionGuard.ensureCurrent()
            val needsLocalRecord = feature.requiresLocalFeatureConsumption
            // A fresh id of the form pc-batch-<random UUID> is generated per run, only for
            // features that need local consumption. The owner id is kept alongside it under the
            // same condition.
            val localBillingClientRecordId = if (needsLocalRecord) "pc-batch-${UUID.randomUUID()}" else null
            val localBillingOwnerUserId = sessionGuard.ownerUserId.takeIf { needsLocalRecord }
            // This provisional state with an Empty result makes the new directory and billing ids
            // visible in workbenchState while processing runs. Both catch blocks can replace it
            // with previousCompletionState.
            workbenchState.updateCompletionState(
                ImageWorkbenchCompletionState(
                    result = ImageWorkbenchProcessResult.Empty,
                    workingDirectory = outputDir,
                    sourceCount = sourceFileCount,
                    localBillingClientRecordId = localBillingClientRecordId,
                    localBillingOwnerUserId = localBillingOwnerUserId
                )
            )
            val perSourceProcessing = command.perSourceProcessing
            val result = measureWorkbenchOutputStage(feature, "process", sourceFiles.size) {
                ImageWorkbenchProcessRequest(
                    feature = feature,
                    sourceFiles = sourceFiles,
                    cropSession = cropSession,
                    outputDirectory = outputDir,
                    outputNamePrefix = workbenchState.outputNamePrefix,
                    outputNameSuffix = workbenchState.outputNameSuffix,
                    plan = command.plan,
                    cropEnabled = cropSession.cropEnabled || command.definition.presentation.processing.forceCropEnabled,
                    planForSource = perSourceProcessing?.let { processing -> processing::planFor },
                    cropFrameSpecForSource = perSourceProcessing?.let { processing -> processing::cropFrameSpecFor },
                    recordOwnerUserId = sessionGuard.ownerUserId,
                    authenticatedToken = sessionGuard.authenticatedToken,
                    ensureSessionCurrent = sessionGuard::ensureCurrent,
                    onProgress = { progress ->
                        val runtimeProgress = if (
                            progress.stage == ImageWorkbenchProgressStage.Processing &&
                            progress.totalCount > 0 &&
                            progress.completedCount >= progress.totalCount
                        ) {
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
                        workbenchState.markProcessed(
                            workingDirectory = outputDir,
                            result = partialResult,
                            sourceCount = sourceFileCount,
                            durationMillis = processingStartMark.elapsedNow().inWholeMilliseconds,
                            savedToLocal = false
                        )
                    },
                    onCloudTaskSubmitted = {
                        scoreService.refreshWalletAfterCloudSubmission(
                            sessionLease = checkNotNull(sessionGuard.authenticatedSessionLease)
                        )
                    }
                ).let { processRequest ->
                    executionService.process(processRequest)
                }
            }
            sessionGuard.ensureCurrent()
            // PreparingResults is set again here because the executor may finish without a final
            // report that reached its total.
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
            // Local consumption applies only when at least one file was actually processed. A run
            // where every file failed leaves no billing ids and persists no delivery.
            val shouldConsumeLocalFeature =
                feature.requiresLocalFeatureConsumption && result.processedFiles.isNotEmpty()
            val resultReady = ImageWorkbenchCompletionState(
                result = result,
                workingDirectory = outputDir,
                sourceCount = sourceFileCount,
                localBillingClientRecordId = workbenchState.completionState?.localBillingClientRecordId.takeIf {
                    shouldConsumeLocalFeature
                },
                localBillingOwnerUserId = workbenchState.completionState?.localBillingOwnerUserId.takeIf {
                    shouldConsumeLocalFeature
                },
                durationMillis = processingStartMark.elapsedNow().inWholeMilliseconds
            )
            if (shouldConsumeLocalFeature) {
                // Runs before the commit. If it throws, completionCommitted stays false and the
                // catch restores the previous state. A cancel that comes while the delivery is
                // written takes effect after the write, so a written delivery is always marked.
                measureWorkbenchOutputStage(feature, "prepareDelivery", sourceFiles.size) {
                    withContext(NonCancellable) {
                        ImageWorkbenchPendingDeliveryStore.persist(
                            delivery = resultReady.toPendingDelivery(
                                ownerUserId = sessionGuard.ownerUserId,
                                feature = feature,
                                sourceFiles = sourceFiles,
                                outputDirectory = workbenchState.selectedOutputDirectory,
                                outputNamePrefix = workbenchState.outputNamePrefix,
                                outputNameSuffix = workbenchState.outputNameSuffix
                            ),
                            ensureCurrent = sessionGuard::ensureCurrent
                        )
                    }
                }
                // Set only after persist returns. If persist throws, the new directory stays
                // eligible for deletion in the catch blocks.
                deliveryPersisted = true
            }
            sessionGuard.ensureCurrent()
            // This is the commit point. After it, a generic exception no longer restores the
            // previous state, while a cancellation still does if the session changed.
            workbenchState.updateCompletionState(resultReady)
            completionCommitted = true

            // The old directory is removed only after the new result is committed, so a failure
            // before this point never loses the previous output.
            val previousDir = previousWorkingOutputDir?.takeIf { it != outputDir }
            if (previousDir != null) {
                sessionGuard.ensureCurrent()
                measureWorkbenchOutputStage(feature, "previousCleanup", sourceFiles.size) {
                    previousDir.deleteRecursivelyOnIo()
                }
                sessionGuard.ensureCurrent()
            }
            // Direct save runs only when the definition saves directly and something was
            // processed. Otherwise the phase moves to Reviewing and no direct save is reported.
            val directSavedAutomatically = if (
                command.definition.savesDirectlyAfterProcessing && result.processedFiles.isNotEmpty()
            ) {
                saveCoordinator.saveDirectly(
                    sourceFiles = sourceFiles,
                    failureMessage = command.definition.directSaveFailureMessage,
                    sessionGuard = sessionGuard,
                    onInsufficientScore = onInsufficientScore,
                    onCompleted = onDirectSaveCompleted
                )
            } else {
                workbenchState.dispatch(ImageWorkbenchIntent.FinishOutput(ImageWorkbenchPhase.Reviewing))
                false
            }
            // Saved files already present in the result also count as a direct save for messaging.
            // This suppresses the partial-failure and failure messages in showProcessingResult.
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
                // The guard is checked once, and both the rollback decision and the directory
                // deletion depend on this single answer.
                !sessionGuard.isCurrent()
            }
            // Rolls back when nothing was committed yet, or when a commit happened but the session
            // changed in the meantime.
            if (!completionCommitted || sessionChangedDuringCleanup) {
                withContext(NonCancellable) {
                    // Only the new directory is removed, and not once a pending delivery refers to
                    // it. The previous one is never deleted here, even if it matches.
                    workingOutputDir?.takeIf { it != previousWorkingOutputDir && !deliveryPersisted }?.deleteRecursivelyOnIo()
                }
                workbenchState.updateCompletionState(previousCompletionState)
            }
            // The final phase is read from the state after any rollback. For example, a restored
            // state with processed files but savedToLocal false lands in Reviewing, and an empty
            // one lands in Editing.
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
            // Only failures before the commit roll back. A failure in the previous-directory
            // cleanup or the direct save keeps the new committed result.
            if (!completionCommitted) {
                workingOutputDir?.takeIf { it != previousWorkingOutputDir && !deliveryPersisted }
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
            // Catches any path that left the phase at Processing, choosing Reviewing if the
            // current completion state has processed files and Editing otherwise. Progress is
            // cleared on every exit.
            if (workbenchState.phase == ImageWorkbenchPhase.Processing) {
                val finishPhase = if (workbenchState.completionState?.result?.processedFiles?.isNotEmpty() == true) {
                    ImageWorkbenchPhase.Reviewing
                } else {
                    ImageWorkbenchPhase.Editing
                }
                workbenchState.dispatch(ImageWorkbenchIntent.FinishOutput(finishPhase))
            }
            workbenchState.dispatch(ImageWorkbenchIntent.ProgressChanged(null))
        }
    }

    /**
     * Returns true when processing must not start. It returns false for features without local
     * consumption and when no pending delivery exists. Ready restores the delivery and warns,
     * while Invalid only reports the lookup message and restores nothing.
     */
    private suspend fun restoreOrBlockPendingDelivery(
        sessionGuard: ImageWorkbenchSessionGuard
    ): Boolean {
        if (!feature.requiresLocalFeatureConsumption) return false
        when (
            val lookup = ImageWorkbenchPendingDeliveryStore.find(
                ownerUserId = sessionGuard.ownerUserId,
                feature = feature,
                ensureCurrent = sessionGuard::ensureCurrent
            )
        ) {
            ImageWorkbenchPendingDeliveryLookup.None -> return false
            is ImageWorkbenchPendingDeliveryLookup.Ready -> {
                workbenchState.restorePendingDelivery(lookup.delivery)
                // The crop session is resynced to the restored sources and selection, so it does
                // not keep pointing at files from the abandoned run.
                cropSession.updateSourceFiles(workbenchState.activeSourceFiles)
                cropSession.selectFile(workbenchState.selectedFile)
                messageHost.showMessage(
                    "已恢复待保存结果，请先完成保存后再重新处理",
                    AppMessageType.Warning
                )
                return true
            }

            is ImageWorkbenchPendingDeliveryLookup.Invalid -> {
                messageHost.showMessage(
                    "检测到无法恢复的待保存结果：${lookup.message}。为避免覆盖结果，已停止新处理",
                    AppMessageType.Error
                )
                return true
            }
        }
    }

    /**
     * Cases are checked in order: direct save and zero failures show nothing. Failures with some
     * saved files show a warning with both counts, such as 3 saved and 2 failed. Failures with
     * nothing saved show the definition's error built from the first failure reason.
     */
    private suspend fun showProcessingResult(
        command: ImageWorkbenchProcessingCommand,
        directSavedAutomatically: Boolean,
        savedCount: Int,
        failedCount: Int,
        result: ImageWorkbenchProcessResult
    ) {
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
                        state = command.featureState,
                        context = command.context,
                        reason = result.failedFiles.firstOrNull()?.reason ?: "未知错误"
                    ),
                    AppMessageType.Error
                )
            }
        }
    }
}

/**
 * Each file gets its own plan and crop frame spec, computed with a context whose selectedFile is
 * that file. Entries are keyed by absolute path, so duplicate paths collapse into one entry.
 */
internal fun buildPerSourceProcessingConfiguration(
    files: List<File>,
    state: ImageFeatureSession,
    context: ImageWorkbenchContext,
    definition: ImageWorkbenchFeatureDefinition
): PerSourceProcessingConfiguration {
    val bySourcePath = files.associate { file ->
        val fileContext = context.copy(selectedFile = file)
        file.absolutePath to SourceProcessingConfiguration(
            definition.buildProcessPlan(state, fileContext),
            definition.cropFrameSpec(state, fileContext)
        )
    }
    return PerSourceProcessingConfiguration(bySourcePath)
}

/**
 * Creates the per-user session directory if it is missing, then a new uniquely named result-
 * directory inside it, on the IO dispatcher. Every call returns a different directory.
 */
internal suspend fun createWorkbenchResultDirectory(ownerUserId: Long): File =
    withContext(Dispatchers.IO) {
        Files.createTempDirectory(
            Files.createDirectories(DesktopAppPaths.workbenchSessionDirectory(ownerUserId)),
            "result-"
        ).toFile()
    }

// Logs the elapsed time of the stage whether the block completes or throws.
suspend fun <T> measureWorkbenchOutputStage(
    feature: AppFeature,
    stage: String,
    fileCount: Int,
    block: suspend () -> T
): T {
    val startedAt = TimeSource.Monotonic.markNow()
    try {
        return block()
    } finally {
        WorkbenchOutputLogger.info(
            "Workbench output feature={} stage={} files={} elapsedMs={}",
            feature.code,
            stage,
            fileCount,
            startedAt.elapsedNow().inWholeMilliseconds
        )
    }
}

/**
 * One fixed-name logger shared by prepareCommand and measureWorkbenchOutputStage, so plan and
 * stage timings appear in the same log stream.
 */
private val WorkbenchOutputLogger = LoggerFactory.getLogger("com.ixlatia.txgj.pc.workbench.output")
