/*
 * Runs a workbench request locally. It returns early for empty input or for a plan-wide
 * unsupported plan, then makes a hidden temporary directory inside the output directory. It hands
 * all sources to LocalImageBatchProcessor in the batch mode chosen from the first source's plan.
 * Results are put back in source order and split into saved, processed and failed lists, and the
 * temporary directory is removed in a finally block. request.ensureSessionCurrent is checked
 * between stages, before each side effect.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.image.ImageEngine
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessPlan
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessRequest
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessResult
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessedFile
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

internal class LocalImageProcessor(
    imageEngine: ImageEngine,
    private val recordWriter: ImageWorkbenchRecordWriter,
) {
    /**
     * One batch processor serves every request this instance handles. Each request passes its own
     * temp directory and mutex.
     */
    private val batchProcessor = LocalImageBatchProcessor(LocalImageEngineOutputProcessor(imageEngine))

    suspend fun process(request: ImageWorkbenchProcessRequest): ImageWorkbenchProcessResult {
        request.ensureSessionCurrent()
        val sourceFiles = request.sourceFiles
        if (sourceFiles.isEmpty()) {
            return ImageWorkbenchProcessResult.Empty
        }

        // A plan-wide unsupported plan only applies when there is no per-source plan.
        val unsupportedReason =
            if (request.planForSource == null) {
                request.plan as? ImageWorkbenchProcessPlan.UnsupportedPlan
            } else {
                null
            }
        if (unsupportedReason != null) {
            return ImageWorkbenchProcessResult(
                savedFiles = emptyList(),
                failedFiles = sourceFiles.map { source ->
                    ImageExportFailure(source, unsupportedReason.reason)
                },
                recordId = null,
                processedFiles = emptyList(),
            )
        }

        prepareOutputDirectory(
            directory = request.outputDirectory,
            ensureSessionCurrent = request.ensureSessionCurrent,
        )

        // Keyed by absolute path, so later results for a path already present do not add a second
        // saved entry. Insertion order keeps the saved list in source order.
        val savedFilesByPath = linkedMapOf<String, File>()
        val processedFiles = mutableListOf<ImageWorkbenchProcessedFile>()
        val failedFiles = mutableListOf<ImageExportFailure>()
        val outputsBySourcePath = linkedMapOf<String, File>()
        // Shared by every branch below for the duration of one request.
        val outputFileMutex = Mutex()
        var temporaryDirectory: Path? = null
        try {
            request.ensureSessionCurrent()
            // NonCancellable lets the directory creation finish and its path reach
            // temporaryDirectory, so the finally block can still delete it if the coroutine is
            // cancelled.
            val createdTemporaryDirectory = withContext(Dispatchers.IO + NonCancellable) {
                Files.createTempDirectory(
                    request.outputDirectory.toPath(),
                    ".txgj-workbench-",
                ).also { temporaryDirectory = it }
            }
            request.ensureSessionCurrent()
            // The first source's plan decides the batch mode for the whole request. If that plan
            // is not a CropThenImageEnginePlan, batchMode is null and every source goes through
            // the per-source path.
            val firstSourcePlan =
                request.processingPlanFor(sourceFiles.first()) as? ImageWorkbenchProcessPlan.CropThenImageEnginePlan
            val batchMode = firstSourcePlan?.let { plan ->
                LocalImageProcessingRegistry.behaviorFor(plan).batchMode
            }
            val sourceResults = when (batchMode) {
                null,
                LocalImageBatchMode.PerSource -> batchProcessor.processItemsConcurrently(
                    request = request,
                    tempDirectory = createdTemporaryDirectory,
                    outputFileMutex = outputFileMutex,
                )

                LocalImageBatchMode.PdfPages -> {
                    // Cannot fail here, because a non-null batchMode is only produced from a
                    // non-null firstSourcePlan.
                    checkNotNull(firstSourcePlan)
                    batchProcessor.processPdfToImageBatch(
                        request = request,
                        plan = firstSourcePlan,
                        tempDirectory = createdTemporaryDirectory,
                        outputFileMutex = outputFileMutex,
                    )
                }

                LocalImageBatchMode.SharedOutput,
                LocalImageBatchMode.SingleOutput -> {
                    checkNotNull(firstSourcePlan)
                    batchProcessor.processSingleOutputBatch(
                        request = request,
                        plan = firstSourcePlan,
                        sharesOutputAcrossSources = batchMode == LocalImageBatchMode.SharedOutput,
                        tempDirectory = createdTemporaryDirectory,
                        outputFileMutex = outputFileMutex,
                    )
                }
            }
            request.ensureSessionCurrent()

            // Batch processors may return results in any order. Sorting restores the request's
            // source order for all three lists.
            sourceResults.orderedBySources(sourceFiles).forEach { result ->
                when (result) {
                    is WorkbenchItemResult.Success -> {
                        savedFilesByPath.addByPathIfAbsent(result.output)
                        processedFiles += ImageWorkbenchProcessedFile(
                            result.source,
                            result.output,
                            result.preview,
                            result.suggestedFileName,
                        )
                        outputsBySourcePath[result.source.absolutePath] = result.output
                    }

                    is WorkbenchItemResult.Failure -> {
                        failedFiles += ImageExportFailure(result.source, result.reason)
                    }
                }
            }
        } finally {
            // Runs on success, failure and cancellation alike. Outputs that must outlive the run
            // therefore cannot stay in the temporary directory.
            temporaryDirectory?.let { deleteTemporaryDirectory(it) }
        }

        val savedFiles = savedFilesByPath.values.toList()
        // Status is worked out from the deduplicated saved count. Two sources sharing one output
        // count as one saved file.
        val status = imageWorkbenchProcessStatus(savedFiles.size, failedFiles.size)
        request.ensureSessionCurrent()
        // The record is written with a null existing id, so every run that persists creates a new
        // record.
        val recordId = if (LocalImageProcessingRegistry.shouldPersistProcessingRecord(request.feature)) {
            recordWriter.persistResult(
                existingRecordId = null,
                request = request,
                savedFiles = savedFiles,
                failedFiles = failedFiles,
                outputsBySourcePath = outputsBySourcePath,
                status = status,
            )
        } else {
            null
        }
        request.ensureSessionCurrent()

        return ImageWorkbenchProcessResult(
            savedFiles = savedFiles,
            failedFiles = failedFiles,
            recordId = recordId,
            processedFiles = processedFiles,
        )
    }
}

/**
 * Parallelism budget for a workbench batch: available CPUs minus one (at
 * least one), capped at 4 and by the number of sources.
 */
internal fun workbenchParallelism(sourceCount: Int): Int {
    // With 8 CPUs the budget is min(sources, 7, 4), so 10 sources give 4. With 1 CPU, 0 is raised
    // to 1.
    val cores = (Runtime.getRuntime().availableProcessors() - 1).coerceAtLeast(1)
    return minOf(sourceCount, cores, 4)
}

/**
 * getValue throws if a result's source is not among the request sources. With duplicate source
 * paths, the last index wins. The sort is stable, so ties keep their incoming order.
 */
private fun List<WorkbenchItemResult>.orderedBySources(sources: List<File>): List<WorkbenchItemResult> {
    val order = sources.withIndex().associate { (index, file) -> file.absolutePath to index }
    return sortedBy { order.getValue(it.source.absolutePath) }
}
