/*
 * Runs the workbench's local image export over a request's source files in one of three ways: a
 * pool of worker coroutines that each take one file at a time, a single engine batch whose output
 * is credited to one or all sources, or a one-by-one PDF-to-image pass that can yield several
 * outputs per source. Each path reports progress through request.onProgress and calls
 * request.ensureSessionCurrent between steps, so a stale session stops the work. Placing files in
 * the output directory goes through the caller's shared outputFileMutex. The batch and PDF paths
 * turn ordinary errors into Failure results but rethrow cancellation.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.image.ImageRequest
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessPlan
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessRequest
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProgress
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Holds only the output processor; all state for a call lives in that call's locals.
 */
internal class LocalImageBatchProcessor(
    private val outputProcessor: LocalImageEngineOutputProcessor,
) {
    /**
     * Starts a pool of workers that claim source indices from a shared counter, and collects
     * exactly one result per source from a channel. Results come back in completion order, so with
     * more than one worker the list order need not match the order of sourceFiles. If any worker
     * throws, coroutineScope cancels the other workers and the receive loop, then rethrows.
     */
    suspend fun processItemsConcurrently(
        request: ImageWorkbenchProcessRequest,
        tempDirectory: Path,
        outputFileMutex: Mutex,
    ): List<WorkbenchItemResult> = coroutineScope {
        val sources = request.sourceFiles
        // getAndIncrement hands each index to exactly one worker, so no source is processed twice.
        val nextIndex = AtomicInteger()
        // Capacity equals the source count, so send never suspends even if the receiving loop
        // falls behind.
        val results = Channel<WorkbenchItemResult>(sources.size)
        // Renaming runs on a single worker, so files are handled one at a time in source order.
        val parallelism = if (request.feature == AppFeature.CHANGE_FILENAME) {
            1
        } else {
            workbenchParallelism(sources.size)
        }
        repeat(parallelism) {
            launch(Dispatchers.Default) {
                while (true) {
                    request.ensureSessionCurrent()
                    val index = nextIndex.getAndIncrement()
                    // Past the end getOrNull yields null and the worker stops. For example, with 3
                    // sources and 2 workers, the claims of index 3 and index 4 end the two
                    // workers.
                    val source = sources.getOrNull(index) ?: break
                    val result = outputProcessor.processItem(
                        request = request,
                        source = source,
                        sourceIndex = index,
                        tempDirectory = tempDirectory,
                        outputFileMutex = outputFileMutex,
                    )
                    // Checked again after the work, so a result finished under a stale session is
                    // never sent.
                    request.ensureSessionCurrent()
                    results.send(result)
                }
            }
        }

        val itemResults = ArrayList<WorkbenchItemResult>(sources.size)
        // Reports 0 done before any result arrives. With no sources the name is null and the loop
        // below receives nothing.
        request.onProgress(
            ImageWorkbenchProgress(
                completedCount = 0,
                totalCount = sources.size,
                currentFileName = sources.firstOrNull()?.name,
            ),
        )
        // Progress counts results as they arrive. The file name shown is the one that just
        // finished, not the next one to start.
        repeat(sources.size) { completedIndex ->
            val result = results.receive()
            request.ensureSessionCurrent()
            itemResults.add(result)
            request.onProgress(
                ImageWorkbenchProgress(
                    completedCount = completedIndex + 1,
                    totalCount = sources.size,
                    currentFileName = result.source.name,
                ),
            )
        }
        itemResults
    }

    /**
     * Makes one engine batch call for the whole request and counts it as a single progress step of
     * 1.
     */
    suspend fun processSingleOutputBatch(
        request: ImageWorkbenchProcessRequest,
        plan: ImageWorkbenchProcessPlan.CropThenImageEnginePlan,
        sharesOutputAcrossSources: Boolean,
        tempDirectory: Path,
        outputFileMutex: Mutex,
    ): List<WorkbenchItemResult> {
        val sources = request.sourceFiles
        // first() throws if sourceFiles is empty, before any progress is reported.
        val firstSource = sources.first()
        request.ensureSessionCurrent()
        request.onProgress(
            ImageWorkbenchProgress(
                completedCount = 0,
                totalCount = 1,
                currentFileName = firstSource.name,
            ),
        )

        val itemResults = try {
            val output = outputProcessor.processImageEngineBatch(
                request = request,
                plan = plan,
                tempDirectory = tempDirectory,
                outputFileMutex = outputFileMutex,
            )
            // When the output is shared, every source gets a Success pointing at the same file.
            // For example, 3 sources give 3 Success entries with one output. Otherwise only the
            // first source is credited.
            if (sharesOutputAcrossSources) {
                sources.map { source ->
                    WorkbenchItemResult.Success(
                        source = source,
                        output = output.output,
                        preview = output.preview,
                    )
                }
            } else {
                listOf(
                    WorkbenchItemResult.Success(
                        source = firstSource,
                        output = output.output,
                        preview = output.preview,
                    ),
                )
            }
        } catch (error: Exception) {
            // Cancellation propagates. Any other error becomes one Failure charged to the first
            // source.
            error.rethrowIfCancellation()
            listOf(
                WorkbenchItemResult.Failure(
                    source = firstSource,
                    reason = error.imageExportFailureMessage(),
                ),
            )
        }
        request.ensureSessionCurrent()
        request.onProgress(
            ImageWorkbenchProgress(
                completedCount = 1,
                totalCount = 1,
                currentFileName = firstSource.name,
            ),
        )
        return itemResults
    }

    /**
     * Exports PDF pages one source at a time. Each source runs in its own engine temp directory,
     * and each of its successful pages is moved into the output directory. One source can add many
     * Success entries but at most one Failure, and progress is counted per source.
     */
    suspend fun processPdfToImageBatch(
        request: ImageWorkbenchProcessRequest,
        plan: ImageWorkbenchProcessPlan.CropThenImageEnginePlan,
        tempDirectory: Path,
        outputFileMutex: Mutex,
    ): List<WorkbenchItemResult> {
        val sources = request.sourceFiles
        val itemResults = ArrayList<WorkbenchItemResult>()
        request.onProgress(
            ImageWorkbenchProgress(
                completedCount = 0,
                totalCount = sources.size,
                currentFileName = sources.first().name,
            ),
        )

        sources.forEachIndexed { index, source ->
            request.ensureSessionCurrent()
            // Tracks every output path reserved for this source, so a failure partway through can
            // remove them all.
            val reservedOutputs = ArrayList<Path>()
            try {
                val engineTempDirectory = outputProcessor.createEngineTempDirectory(
                    parent = tempDirectory,
                    prefix = "pdf-pages-",
                    ensureSessionCurrent = request.ensureSessionCurrent,
                )
                // The source's position and the total count are added to the plan's parameters.
                // Since the map on the right wins, these keys replace any of the same name in
                // plan.parameters.
                val results = outputProcessor.runImageEngineBatch(
                    request = ImageRequest(
                        featureId = plan.operation.featureId,
                        sourceFiles = listOf(source.toPath()),
                        outputDirectory = engineTempDirectory,
                        parameters = plan.parameters + mapOf(
                            "pdfSourceIndex" to index.toString(),
                            "pdfSourceCount" to sources.size.toString(),
                        ),
                    ),
                    ensureSessionCurrent = request.ensureSessionCurrent,
                )
                val successes = results.filter { result ->
                    result.success && result.outputFile != null
                }
                // If no page succeeded, this throws with the first engine error, or the fixed
                // default message, so the catch records a Failure.
                if (successes.isEmpty()) {
                    throw IllegalStateException(results.firstOrNull()?.errorMessage ?: "PDF 页面导出失败")
                }
                // Results of this source are added only once every page has been moved.
                itemResults.addAll(
                    successes.map { result ->
                        val output = requireNotNull(result.outputFile)
                        // Reserves a name under the output directory based on the engine's file
                        // name, holding the shared mutex so concurrent exports do not claim the
                        // same name.
                        val reservedOutput = reserveProcessedOutputFile(
                            mutex = outputFileMutex,
                            outputDirectory = request.outputDirectory.toPath(),
                            fileName = output.fileName.toString(),
                            ensureSessionCurrent = request.ensureSessionCurrent,
                        )
                        reservedOutputs.add(reservedOutput)
                        request.ensureSessionCurrent()
                        moveToReservedOutput(
                            mutex = outputFileMutex,
                            source = output,
                            output = reservedOutput,
                        )
                        request.ensureSessionCurrent()
                        WorkbenchItemResult.Success(
                            source = source,
                            output = reservedOutput.toFile(),
                        )
                    },
                )
            } catch (error: Exception) {
                // Deletes every reserved output of this source, including pages already moved,
                // before deciding whether to rethrow. Cleanup therefore also runs on cancellation.
                reservedOutputs.forEach { reservedOutput ->
                    reservedOutput.deleteReservedOutput()
                }
                error.rethrowIfCancellation()
                itemResults.add(
                    WorkbenchItemResult.Failure(
                        source = source,
                        reason = error.imageExportFailureMessage("PDF 页面导出失败"),
                    ),
                )
            }
            // Reported whether the source succeeded or failed. For example, 2 PDFs report 1/2 and
            // then 2/2, whatever their page counts.
            request.onProgress(
                ImageWorkbenchProgress(
                    completedCount = index + 1,
                    totalCount = sources.size,
                    currentFileName = source.name,
                ),
            )
            request.ensureSessionCurrent()
        }
        // The list can be longer than sourceFiles. For example, sources with 3 good pages and with
        // none give 3 Success entries plus 1 Failure.
        return itemResults
    }
}
