/*
 * Runs cloud AI image tasks for the workbench and records each one through the record writer. With
 * one source, or none for text-to-image, it submits a single task, writes one record and returns
 * only that record id. With several sources it creates batch records first, then for each source
 * submits, polls, downloads and updates that item's record, reporting a partial result after every
 * item. Record writes and the post-submission callback run under NonCancellable so they still
 * happen when the calling coroutine is cancelled.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.CloudImageTaskGateway
import com.ixlatia.txgj.pc.core.network.FileTransferGateway
import com.ixlatia.txgj.pc.core.network.ModelTaskSubmitResult
import com.ixlatia.txgj.pc.core.record.ProcessingRecord
import com.ixlatia.txgj.pc.core.record.RecordStatus
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCloudAiTaskKind
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessPlan
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessRequest
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessResult
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessedFile
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProgress
import com.ixlatia.txgj.pc.feature.support.withCloudPrompt
import com.ixlatia.txgj.pc.feature.support.withCloudSyncIssue
import com.ixlatia.txgj.pc.ui.feature.presentation
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CancellationException

/**
 * The two gateways are only used to build the submitter, poller and downloader; the record writer
 * is shared by the single and batch paths.
 */
internal class CloudImageProcessor(
    cloudImageTaskGateway: CloudImageTaskGateway,
    fileTransferGateway: FileTransferGateway,
    private val recordWriter: ImageWorkbenchRecordWriter,
) {
    private val taskSubmitter = CloudImageTaskSubmitter(cloudImageTaskGateway, fileTransferGateway)
    private val taskPoller = CloudImageTaskPoller(cloudImageTaskGateway)
    private val resultDownloader = CloudImageResultDownloader(fileTransferGateway)

    /**
     * Outcome of one batch source; the source is kept on both branches so a failure can be listed
     * against the file that caused it.
     */
    private sealed interface CloudItemResult {
        data class Success(val source: File, val output: File) : CloudItemResult
        data class Failure(val source: File, val reason: String) : CloudItemResult
    }

    /**
     * More than one source goes to the batch path. Otherwise one task is submitted and the result
     * carries no files, only the id of the record that follows the task.
     */
    suspend fun process(
        request: ImageWorkbenchProcessRequest,
        plan: ImageWorkbenchProcessPlan.CloudAiTaskPlan,
    ): ImageWorkbenchProcessResult {
        request.ensureSessionCurrent()
        if (request.sourceFiles.size > 1) {
            return processCloudAiTaskBatchRequest(request, plan)
        }
        val source = request.sourceFiles.firstOrNull()
        // An empty source list is accepted only for text-to-image; for any other kind it returns
        // Empty before touching the output directory or the network.
        if (source == null && plan.kind != ImageWorkbenchCloudAiTaskKind.TextToImage) {
            return ImageWorkbenchProcessResult.Empty
        }
        prepareOutputDirectory(request.outputDirectory, request.ensureSessionCurrent)
        // Without a source, the feature's display name labels progress and a virtual file from
        // cloudVirtualSourceFile stands in as the failed source.
        val displayName = source?.name ?: request.feature.presentation.displayName
        val failureSource = source ?: request.cloudVirtualSourceFile()
        request.onProgress(ImageWorkbenchProgress(0, 1, "提交云端任务：$displayName"))
        val submitResult = taskSubmitter.submit(
            request = request,
            source = source,
            plan = plan,
        )
        // A submission error returns here, before the try, so no record is written and
        // onCloudTaskSubmitted is not called.
        val result = when (submitResult) {
            is AppResult.Success -> submitResult.data
            is AppResult.Error -> {
                return ImageWorkbenchProcessResult.failure(
                    sourceFile = failureSource,
                    reason = submitResult.message,
                )
            }
        }

        // Once a submission has succeeded, the finally block calls onCloudTaskSubmitted even if
        // the session check or the record write throws.
        try {
            request.ensureSessionCurrent()
            // A submission without result URL, record id or task id cannot be tracked.
            val invalidSubmission = result.normalizedResultUrl == null &&
                result.resolvedRecordId == null &&
                result.taskId.isNullOrBlank()
            val invalidSubmissionMessage = "提交结果无效，请稍后重试"
            val submissionSummary = if (invalidSubmission) {
                invalidSubmissionMessage
            } else {
                result.cloudRecordSummary(plan.prompt)
            }
            // NonCancellable keeps the record write running after cancellation, so an accepted
            // submission is never left without a record.
            val submissionRecord = withContext(NonCancellable) {
                recordWriter.createCloudRecord(
                    request = request,
                    source = source,
                    status = if (invalidSubmission) RecordStatus.Failed else result.toRecordStatus(),
                    summary = submissionSummary,
                )
            }
            // An untrackable submission still gets a Failed record, and its id is returned so the
            // failure can be shown against that record.
            if (invalidSubmission) {
                return ImageWorkbenchProcessResult.failure(
                    sourceFile = failureSource,
                    reason = invalidSubmissionMessage,
                    recordId = submissionRecord.id,
                )
            }
            // Progress jumps to 1 of 1 once the record exists; the text comes from the submission
            // result rather than the file name.
            request.onProgress(
                ImageWorkbenchProgress(
                    completedCount = 1,
                    totalCount = 1,
                    currentFileName = result.progressText(displayName),
                ),
            )
            request.ensureSessionCurrent()
            // No output files are returned here. The submission is followed through the record id
            // in recordId.
            return ImageWorkbenchProcessResult(
                savedFiles = emptyList(),
                failedFiles = emptyList(),
                recordId = submissionRecord.id,
                processedFiles = emptyList(),
            )
        } finally {
            refreshWalletAfterSubmission(request)
        }
    }

    /**
     * NonCancellable lets this suspend call complete even when it runs from a finally block during
     * cancellation.
     */
    private suspend fun refreshWalletAfterSubmission(request: ImageWorkbenchProcessRequest) {
        withContext(NonCancellable) {
            request.onCloudTaskSubmitted()
        }
    }

    /**
     * Sources are handled one at a time in list order; each item's record is updated as it passes
     * through submit, poll and download.
     */
    private suspend fun processCloudAiTaskBatchRequest(
        request: ImageWorkbenchProcessRequest,
        fallbackPlan: ImageWorkbenchProcessPlan.CloudAiTaskPlan,
    ): ImageWorkbenchProcessResult {
        val sources = request.sourceFiles
        if (sources.isEmpty()) return ImageWorkbenchProcessResult.Empty
        request.ensureSessionCurrent()
        prepareOutputDirectory(request.outputDirectory, request.ensureSessionCurrent)
        // Insertion order is kept, so savedFiles follow the order in which sources succeeded.
        val outputFiles = linkedMapOf<String, File>()
        val processedFiles = ArrayList<ImageWorkbenchProcessedFile>(sources.size)
        val failures = ArrayList<ImageExportFailure>(sources.size)
        val total = sources.size
        val outputFileMutex = Mutex()
        // The batch record and one item record per source are created before any submission;
        // items[index] relies on the items matching sources in count and order.
        val cloudRecords = withContext(NonCancellable) {
            recordWriter.createCloudBatchRecords(request, "等待提交云端任务")
        }

        try {
            sources.forEachIndexed { index, source ->
                request.ensureSessionCurrent()
                // A source-specific plan overrides the batch plan only when it is also a cloud AI
                // task plan; any other plan type falls back.
                val plan = request.processingPlanFor(source)
                    as? ImageWorkbenchProcessPlan.CloudAiTaskPlan
                    ?: fallbackPlan
                // Before submitting the second of three sources, progress reads 1 of 3; after that
                // item resolves it reads 2 of 3.
                request.onProgress(ImageWorkbenchProgress(index, total, "提交云端任务：${source.name}"))
                val item = processCloudAiTaskBatchItem(
                    request = request,
                    source = source,
                    plan = plan,
                    index = index,
                    total = total,
                    outputFileMutex = outputFileMutex,
                    cloudRecord = cloudRecords.items[index],
                )
                when (item) {
                    is CloudItemResult.Success -> {
                        outputFiles.addByPathIfAbsent(item.output)
                        processedFiles += ImageWorkbenchProcessedFile(
                            sourceFile = item.source,
                            outputFile = item.output,
                        )
                        request.onProgress(
                            ImageWorkbenchProgress(
                                completedCount = index + 1,
                                totalCount = total,
                                currentFileName = item.output.name,
                            ),
                        )
                    }
                    is CloudItemResult.Failure -> {
                        failures += ImageExportFailure(item.source, item.reason)
                        request.onProgress(
                            ImageWorkbenchProgress(
                                completedCount = index + 1,
                                totalCount = total,
                                currentFileName = item.source.name,
                            ),
                        )
                    }
                }
                // Each partial result is built from copies, so later additions to these lists do
                // not change what was already handed out.
                request.onPartialResult(
                    ImageWorkbenchProcessResult(
                        savedFiles = outputFiles.values.toList(),
                        failedFiles = failures.toList(),
                        recordId = cloudRecords.batch.id,
                        processedFiles = processedFiles.toList(),
                    ),
                )
                request.ensureSessionCurrent()
            }
        } catch (error: CancellationException) {
            withContext(NonCancellable) {
                recordWriter.cancelCloudBatchRecords(request, cloudRecords)
            }
            throw error
        } catch (error: Exception) {
            val message = error.localizedMessage
                ?.takeIf { it.isNotBlank() }
                ?: "未知错误"
            withContext(NonCancellable) {
                recordWriter.failWaitingCloudBatchRecords(
                    request = request,
                    records = cloudRecords,
                    summary = message,
                )
            }
            throw error
        }

        val successOutputFiles = outputFiles.values.toList()
        // After all items finish, the batch record is refreshed so it reflects its item records.
        withContext(NonCancellable) {
            recordWriter.refreshCloudBatchRecord(
                request = request,
                record = cloudRecords.batch,
            )
        }
        request.ensureSessionCurrent()
        return ImageWorkbenchProcessResult(
            savedFiles = successOutputFiles,
            failedFiles = failures,
            recordId = cloudRecords.batch.id,
            processedFiles = processedFiles,
        )
    }

    /**
     * Failures at the submit, poll or download step update this item's record and return Failure
     * instead of throwing, so the batch loop moves on to the next source.
     */
    private suspend fun processCloudAiTaskBatchItem(
        request: ImageWorkbenchProcessRequest,
        source: File,
        plan: ImageWorkbenchProcessPlan.CloudAiTaskPlan,
        index: Int,
        total: Int,
        outputFileMutex: Mutex,
        cloudRecord: ProcessingRecord,
    ): CloudItemResult {
        val submitResult = taskSubmitter.submit(
            request = request,
            source = source,
            plan = plan,
        )
        val result = when (submitResult) {
            is AppResult.Success -> submitResult.data
            is AppResult.Error -> {
                // Nothing was submitted, so the record is marked Failed with the gateway message
                // and onCloudTaskSubmitted is skipped.
                recordWriter.updateCloudRecord(
                    request = request,
                    record = cloudRecord,
                    status = RecordStatus.Failed,
                    output = null,
                    summary = submitResult.message,
                )
                return CloudItemResult.Failure(source, submitResult.message)
            }
        }

        val submissionSummary = result.cloudRecordSummary(plan.prompt)
        // onCloudTaskSubmitted runs for each accepted submission, even if the record update
        // throws.
        try {
            withContext(NonCancellable) {
                recordWriter.updateCloudRecord(
                    request = request,
                    record = cloudRecord,
                    status = result.toRecordStatus(),
                    output = null,
                    summary = submissionSummary,
                )
            }
        } finally {
            refreshWalletAfterSubmission(request)
        }
        val displayName = source.name
        // completedCount stays at index because this item is still unresolved.
        request.onProgress(
            ImageWorkbenchProgress(
                completedCount = index,
                totalCount = total,
                currentFileName = result.progressText(displayName),
            ),
        )
        // A missing or blank token throws IllegalStateException; inside the batch loop this
        // reaches the general catch, which fails the waiting records and rethrows.
        val token = checkNotNull(request.authenticatedToken?.takeIf { it.isNotBlank() }) {
            "云端任务缺少已绑定的登录凭据"
        }
        // Progress from the poller is reported with the batch counts in place of its own.
        val taskOutcome = taskPoller.resolve(
            submitResult = result,
            fallbackName = displayName,
            authenticatedToken = token,
            ensureSessionCurrent = request.ensureSessionCurrent,
            onProgress = { progress ->
                request.onProgress(
                    progress.copy(
                        completedCount = index,
                        totalCount = total,
                    ),
                )
            },
        )
        val resultUrl = when (taskOutcome) {
            is CloudAiResolvedResult.Success -> taskOutcome.resultUrl
            is CloudAiResolvedResult.Failure -> {
                // A retryable failure leaves the record active: the submission's status if it is
                // active, otherwise Running, with the sync issue added to the summary. A
                // non-retryable failure marks it Failed with the message and prompt.
                val pendingStatus = result.toRecordStatus()
                    .takeIf { it.isActive }
                    ?: RecordStatus.Running
                recordWriter.updateCloudRecord(
                    request = request,
                    record = cloudRecord,
                    status = if (taskOutcome.retryable) pendingStatus else RecordStatus.Failed,
                    output = null,
                    summary = if (taskOutcome.retryable) {
                        submissionSummary.withCloudSyncIssue(taskOutcome.message)
                    } else {
                        taskOutcome.message.withCloudPrompt(plan.prompt)
                    },
                )
                return CloudItemResult.Failure(source, taskOutcome.message)
            }
        }
        // The same mutex is passed for every item in the batch, so all downloads share one lock
        // for choosing output files.
        val downloadResult = resultDownloader.download(
            record = cloudRecord,
            resultUrl = resultUrl,
            request = request,
            source = source,
            outputFileMutex = outputFileMutex,
        )
        return when (downloadResult) {
            is AppResult.Success -> {
                val outputFile = downloadResult.data
                recordWriter.updateCloudRecord(
                    request = request,
                    record = cloudRecord,
                    status = RecordStatus.Success,
                    output = outputFile,
                    summary = taskOutcome.summary.withCloudPrompt(plan.prompt),
                )
                CloudItemResult.Success(source, outputFile)
            }
            is AppResult.Error -> {
                // The task resolved but its file was not saved, so the record stays Running with
                // the download error added as a sync issue rather than being marked Failed.
                recordWriter.updateCloudRecord(
                    request = request,
                    record = cloudRecord,
                    status = RecordStatus.Running,
                    output = null,
                    summary = taskOutcome.summary
                        .withCloudPrompt(plan.prompt)
                        .withCloudSyncIssue(downloadResult.message),
                )
                CloudItemResult.Failure(source, downloadResult.message)
            }
        }
    }
}
