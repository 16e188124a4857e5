/*
 * Saves processed image results to a local directory. prepareLocalSave turns the current
 * completion state and output directory into a command. saveToLocal then runs that command in
 * stages: owner check, pending-delivery persistence, score consumption, file writing and
 * completion, each wrapped in measureWorkbenchOutputStage. The billing-related steps return at
 * once unless requiresLocalFeatureConsumption holds. The session guard is re-checked between
 * stages, and every progress or phase change goes through workbenchState.dispatch.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.score.ScoreService
import com.ixlatia.txgj.pc.feature.image.workbench.export.ImageWorkbenchExecutionService
import com.ixlatia.txgj.pc.foundation.platform.DesktopAppPaths
import com.ixlatia.txgj.pc.foundation.platform.DesktopFileManager
import com.ixlatia.txgj.pc.foundation.platform.requireWritableSaveDirectory
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * True only for non-AI features that charge score in either tier. For example, requiredScore 0
 * with vipRequiredScore 5 gives true, while an AI feature gives false whatever its scores.
 */
internal val AppFeature.requiresLocalFeatureConsumption: Boolean
    get() = !isAiFeature && (requiredScore > 0 || vipRequiredScore > 0)

/**
 * Replaces the completion state with a fresh one for a finished run. The billing record ID and
 * owner ID are carried over from the previous completion state, or are null when there was none.
 */
internal fun ImageWorkbenchState.markProcessed(
    workingDirectory: File?,
    result: ImageWorkbenchProcessResult,
    sourceCount: Int,
    durationMillis: Long,
    savedToLocal: Boolean,
    outputDirectory: File? = null,
) {
    updateCompletionState(ImageWorkbenchCompletionState(
        result = result,
        sourceCount = sourceCount,
        durationMillis = durationMillis,
        workingDirectory = workingDirectory,
        outputDirectory = outputDirectory,
        savedToLocal = savedToLocal,
        localBillingClientRecordId = completionState?.localBillingClientRecordId,
        localBillingOwnerUserId = completionState?.localBillingOwnerUserId,
    ))
}

/**
 * Does nothing when a directory is already selected. Otherwise it derives one from the active
 * sources, or from the single selected file, together with the user home or working directory.
 */
internal fun ImageWorkbenchState.ensureDefaultOutputDirectory() {
    if (selectedOutputDirectory != null) return
    val home = DesktopAppPaths.userHomeDirectoryOrWorkingDirectory().toFile()
    val sources = activeSourceFiles.ifEmpty { listOfNotNull(selectedFile) }
    dispatch(ImageWorkbenchIntent.ChangeOutputDirectory(
        defaultWorkbenchOutputDirectory(sources, home),
    ))
}

/**
 * 在 IO 调度器上删除目录树，删除失败时忽略。
 */
internal suspend fun File.deleteRecursivelyOnIo() {
    withContext(Dispatchers.IO) {
        runCatching { DesktopFileManager.deleteTreeIfExists(toPath()) }
    }
}

internal class ImageWorkbenchSaveCoordinator(
    private val feature: AppFeature,
    private val presentation: ImageWorkbenchSavePresentation,
    private val workbenchState: ImageWorkbenchState,
    private val executionService: ImageWorkbenchExecutionService,
    private val scoreService: ScoreService,
    private val messageHost: AppMessageHostState
) {
    /**
     * Returns null when no output directory is selected, no completion exists, or either the
     * chosen sources or the processed files are empty.
     */
    fun prepareLocalSave(exportSourceFiles: List<File>): ImageWorkbenchLocalSaveCommand? {
        val outputDirectory = workbenchState.selectedOutputDirectory ?: return null
        val completion = workbenchState.completionState ?: return null
        val processedFiles = completion.result.processedFiles
        // Example: in OriginalSourceWhenSingleResult mode with one processed file, the source is
        // that file's original. With two processed files the mode falls through to else, which
        // uses exportSourceFiles or, when that is empty, the processed files' sources.
        val sourceFiles = when {
            presentation.sourceMode == ImageWorkbenchLocalSaveSourceMode.OriginalSourceWhenSingleResult &&
                processedFiles.size == 1 -> listOf(processedFiles.first().sourceFile)
            presentation.sourceMode == ImageWorkbenchLocalSaveSourceMode.ProcessedSources ->
                processedFiles.map { it.sourceFile }
            else -> exportSourceFiles.ifEmpty { processedFiles.map { it.sourceFile } }
        }
        if (sourceFiles.isEmpty() || processedFiles.isEmpty()) {
            return null
        }
        return ImageWorkbenchLocalSaveCommand(
            outputDirectory = outputDirectory,
            completionState = completion,
            sourceFiles = sourceFiles
        )
    }

    /**
     * Returns true only when every stage finishes. Each early false, thrown exception or
     * cancellation returns false after a message is shown, and the completion state is left as it
     * was so the save can be retried.
     */
    suspend fun saveToLocal(
        command: ImageWorkbenchLocalSaveCommand,
        sessionGuard: ImageWorkbenchSessionGuard,
        onInsufficientScore: () -> Unit,
        onCompleted: () -> Unit
    ): Boolean {
        sessionGuard.ensureCurrent()
        // The mark is taken before any stage so that the elapsed time can stand in for a missing
        // processing duration further down.
        val savingStartedAt = TimeSource.Monotonic.markNow()
        workbenchState.dispatch(
            ImageWorkbenchIntent.BeginSaving
        )
        workbenchState.dispatch(
            ImageWorkbenchIntent.ProgressChanged(
                ImageWorkbenchProgress(0, 0, null, ImageWorkbenchProgressStage.Preparing)
            )
        )
        return try {
            // Returning false here still runs the finally block, which moves the phase out of
            // Saving.
            if (!hasMatchingDeliveryOwner(command.completionState, sessionGuard)) {
                return false
            }
            // The pending delivery is stored before any score is consumed and before any file is
            // written. It is cleared only in completeSave, so a failure after this point leaves it
            // stored.
            measureWorkbenchOutputStage(feature, "prepareSave", command.sourceFiles.size) {
                requireWritableSaveDirectory(command.outputDirectory)
                persistPendingDelivery(
                    completionState = command.completionState,
                    sourceFiles = command.sourceFiles,
                    outputDirectory = command.outputDirectory,
                    sessionGuard = sessionGuard
                )
            }
            // The CheckingAccess stage is shown only when authorizeLocalDelivery will actually
            // consume score.
            if (feature.requiresLocalFeatureConsumption) {
                workbenchState.dispatch(
                    ImageWorkbenchIntent.ProgressChanged(
                        ImageWorkbenchProgress(0, 0, null, ImageWorkbenchProgressStage.CheckingAccess)
                    )
                )
            }
            if (
                !measureWorkbenchOutputStage(feature, "authorizeDelivery", command.sourceFiles.size) {
                    authorizeLocalDelivery(
                        completionState = command.completionState,
                        sessionGuard = sessionGuard,
                        onInsufficientScore = onInsufficientScore
                    )
                }
            ) {
                return false
            }
            sessionGuard.ensureCurrent()
            // Progress goes back to Preparing before the file write, which then reports its own
            // progress through saveProcessedResults.
            workbenchState.dispatch(
                ImageWorkbenchIntent.ProgressChanged(
                    ImageWorkbenchProgress(0, 0, null, ImageWorkbenchProgressStage.Preparing)
                )
            )
            val saveResult = measureWorkbenchOutputStage(feature, "writeFilesAndRecord", command.sourceFiles.size) {
                saveProcessedResults(
                    sourceFiles = command.sourceFiles,
                    completionState = command.completionState,
                    outputDirectory = command.outputDirectory,
                    sessionGuard = sessionGuard
                )
            }
            sessionGuard.ensureCurrent()
            // A save that wrote nothing counts as a failure. The first failure reason, or a
            // default text, becomes the exception whose message the catch below shows.
            if (saveResult.savedFiles.isEmpty()) {
                throw IllegalStateException(saveResult.failedFiles.firstOrNull()?.reason ?: "未保存任何文件")
            }
            // Example: with sourceCountFromCompletion set, a completion sourceCount of 0 and three
            // source files give 3. A positive completion count is used as is.
            val sourceCount = if (presentation.sourceCountFromCompletion) {
                command.completionState.sourceCount.takeIf { it > 0 } ?: command.sourceFiles.size
            } else {
                command.sourceFiles.size
            }
            // A positive processing duration is kept. A value of 0 or less is replaced by the time
            // this save has taken so far.
            val durationMillis = command.completionState.durationMillis.takeIf { it > 0L }
                ?: savingStartedAt.elapsedNow().inWholeMilliseconds
            workbenchState.dispatch(
                ImageWorkbenchIntent.ProgressChanged(
                    ImageWorkbenchProgress(0, 0, null, ImageWorkbenchProgressStage.PreparingResults)
                )
            )
            measureWorkbenchOutputStage(feature, "finishDelivery", command.sourceFiles.size) {
                completeSave(
                    sourceCount = sourceCount,
                    completionState = command.completionState.copy(durationMillis = durationMillis),
                    saveResult = saveResult,
                    outputDirectory = command.outputDirectory,
                    sessionGuard = sessionGuard,
                    onCompleted = onCompleted
                )
            }
            true
        } catch (cancellation: CancellationException) {
            messageHost.showMessage(
                "已停止保存，处理结果已保留，可重试保存",
                AppMessageType.Warning
            )
            false
        } catch (error: Exception) {
            messageHost.showMessage(
                "${presentation.failureMessage ?: "保存失败"}：${error.localizedMessage ?: "未知错误"}。处理结果已保留，可重试保存",
                AppMessageType.Error
            )
            false
        } finally {
            // Only a save that never reached Saved is rolled back to Reviewing, since completeSave
            // has already set Saved on success. Progress is cleared in every case.
            if (workbenchState.phase == ImageWorkbenchPhase.Saving) {
                workbenchState.dispatch(ImageWorkbenchIntent.FinishOutput(ImageWorkbenchPhase.Reviewing))
            }
            workbenchState.dispatch(ImageWorkbenchIntent.ProgressChanged(null))
        }
    }

    /**
     * Passes the processing result's processed and failed files, its existing record ID and the
     * current name prefix and suffix to the execution service. Each progress update is forwarded
     * into workbench state.
     */
    private suspend fun saveProcessedResults(
        sourceFiles: List<File>,
        completionState: ImageWorkbenchCompletionState,
        outputDirectory: File,
        sessionGuard: ImageWorkbenchSessionGuard
    ): ImageWorkbenchProcessResult = executionService.saveProcessedResults(
        ImageWorkbenchSaveProcessedRequest(
            feature = feature,
            sourceFiles = sourceFiles,
            processedFiles = completionState.result.processedFiles,
            failedFiles = completionState.result.failedFiles,
            outputDirectory = outputDirectory,
            existingRecordId = completionState.result.recordId,
            outputNamePrefix = workbenchState.outputNamePrefix,
            outputNameSuffix = workbenchState.outputNameSuffix,
            recordOwnerUserId = sessionGuard.ownerUserId,
            authenticatedToken = sessionGuard.authenticatedToken,
            ensureSessionCurrent = sessionGuard::ensureCurrent,
            onProgress = { progress ->
                workbenchState.dispatch(ImageWorkbenchIntent.ProgressChanged(progress))
            }
        )
    )

    /**
     * This runs under NonCancellable because files are already written and score already consumed.
     * The state is marked as saved, with the working directory and billing IDs cleared, before
     * cleanup runs, so a cleanup failure cannot undo the saved result.
     */
    private suspend fun completeSave(
        sourceCount: Int,
        completionState: ImageWorkbenchCompletionState,
        saveResult: ImageWorkbenchProcessResult,
        outputDirectory: File,
        sessionGuard: ImageWorkbenchSessionGuard,
        onCompleted: () -> Unit
    ) = withContext(NonCancellable) {
        sessionGuard.ensureCurrent()
        workbenchState.updateCompletionState(
            completionState.copy(
                result = saveResult,
                workingDirectory = null,
                sourceCount = sourceCount,
                localBillingClientRecordId = null,
                localBillingOwnerUserId = null,
                outputDirectory = outputDirectory,
                savedToLocal = true,
            ),
        )
        // 清理失败不影响保存结果
        runCatching {
            // The store entry is cleared with the completion state passed in, which still holds
            // the billing IDs that the updated state no longer has.
            ImageWorkbenchPendingDeliveryStore.clear(
                feature = feature,
                completionState = completionState,
                ensureCurrent = sessionGuard::ensureCurrent,
            )
            val oldWorkingDirectory = completionState.workingDirectory
            // The working directory is kept when it is the output directory itself; deleting it
            // would remove the saved files along with it.
            if (oldWorkingDirectory != null && oldWorkingDirectory != outputDirectory) {
                oldWorkingDirectory.deleteRecursivelyOnIo()
            }
        }
        onCompleted()
        workbenchState.dispatch(ImageWorkbenchIntent.FinishOutput(ImageWorkbenchPhase.Saved))
    }

    /**
     * Returns true without charging when the feature needs no local consumption. Otherwise it
     * needs an authenticated session lease and throws if there is none. It also needs a non-blank
     * billing record ID, and returns false with a message if that is missing or blank.
     */
    private suspend fun authorizeLocalDelivery(
        completionState: ImageWorkbenchCompletionState,
        sessionGuard: ImageWorkbenchSessionGuard,
        onInsufficientScore: () -> Unit
    ): Boolean {
        if (!feature.requiresLocalFeatureConsumption) {
            return true
        }
        sessionGuard.ensureCurrent()
        val session = sessionGuard.authenticatedSessionLease
            ?: throw IllegalStateException("积分功能需要已登录会话")
        val clientRecordId = completionState.localBillingClientRecordId
            ?.takeIf { it.isNotBlank() }
            ?: run {
                messageHost.showMessage("计费标识缺失，临时结果已保留，请重新处理后再保存", AppMessageType.Error)
                return false
            }
        sessionGuard.ensureCurrent()
        // When the error message mentions insufficient score, the wallet is refreshed and
        // onInsufficientScore is called before the failure message is shown. Any other error only
        // shows the message.
        when (val result = scoreService.consumeLocalFeature(feature, clientRecordId, session)) {
            is AppResult.Success -> {
                sessionGuard.ensureCurrent()
                return true
            }
            is AppResult.Error -> {
                sessionGuard.ensureCurrent()
                if (result.message.contains("积分不足")) {
                    sessionGuard.ensureCurrent()
                    scoreService.refreshWalletForSession(session)
                    sessionGuard.ensureCurrent()
                    onInsufficientScore()
                }
                messageHost.showMessage(
                    "消费失败：${result.errorMessage()}，临时结果已保留，可重试保存",
                    AppMessageType.Error
                )
                return false
            }
        }
    }

    /**
     * Passes for features without local consumption. Otherwise the completion's owner must be
     * non-null and equal both the session guard's owner and the score service's current owner. If
     * not, a message is shown and false is returned.
     */
    private suspend fun hasMatchingDeliveryOwner(
        completionState: ImageWorkbenchCompletionState,
        sessionGuard: ImageWorkbenchSessionGuard
    ): Boolean {
        if (!feature.requiresLocalFeatureConsumption) {
            return true
        }
        val completionOwner = completionState.localBillingOwnerUserId
        sessionGuard.ensureCurrent()
        val matches = completionOwner != null &&
            completionOwner == sessionGuard.ownerUserId &&
            scoreService.currentOwnerUserId() == completionOwner
        sessionGuard.ensureCurrent()
        if (!matches) {
            messageHost.showMessage("当前账号与待保存结果不一致，请切换回原账号后重试", AppMessageType.Error)
        }
        return matches
    }

    /**
     * Picks a default output directory if needed, then builds and runs the save. A null command
     * throws IllegalStateException with failureMessage outside saveToLocal's try, so that
     * exception reaches the caller.
     */
    suspend fun saveDirectly(
        sourceFiles: List<File>,
        failureMessage: String,
        sessionGuard: ImageWorkbenchSessionGuard,
        onInsufficientScore: () -> Unit,
        onCompleted: () -> Unit
    ): Boolean {
        sessionGuard.ensureCurrent()
        workbenchState.ensureDefaultOutputDirectory()
        val request = prepareLocalSave(sourceFiles)
            ?: throw IllegalStateException(failureMessage)
        return saveToLocal(
            command = request,
            sessionGuard = sessionGuard,
            onInsufficientScore = onInsufficientScore,
            onCompleted = onCompleted
        )
    }

    /**
     * Skipped for features without local consumption. Otherwise the completion must carry an owner
     * ID that matches the session guard's, or it throws. The stored delivery records the sources,
     * the output directory and the naming prefix and suffix.
     */
    private suspend fun persistPendingDelivery(
        completionState: ImageWorkbenchCompletionState,
        sourceFiles: List<File>,
        outputDirectory: File,
        sessionGuard: ImageWorkbenchSessionGuard
    ) {
        if (!feature.requiresLocalFeatureConsumption) {
            return
        }
        sessionGuard.ensureCurrent()
        val ownerUserId = completionState.localBillingOwnerUserId
            ?: throw IllegalStateException("待保存结果缺少所属账号")
        if (ownerUserId != sessionGuard.ownerUserId) {
            throw IllegalStateException("待保存结果所属会话不一致")
        }
        ImageWorkbenchPendingDeliveryStore.persist(
            delivery = completionState.toPendingDelivery(
                ownerUserId = ownerUserId,
                feature = feature,
                sourceFiles = sourceFiles,
                outputDirectory = outputDirectory,
                outputNamePrefix = workbenchState.outputNamePrefix,
                outputNameSuffix = workbenchState.outputNameSuffix
            ),
            ensureCurrent = sessionGuard::ensureCurrent
        )
        sessionGuard.ensureCurrent()
    }
}
