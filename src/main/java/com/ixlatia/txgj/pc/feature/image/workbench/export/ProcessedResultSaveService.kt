/*
 * Saves the processed results of an image workbench run into the output directory and records the
 * run through the record writer. For each source file, in order, it takes the next processed
 * result for that path. It then either reuses an output already copied for the same prepared file,
 * or reserves a new output name and writes or copies the result there. Every reserved path is
 * tracked in one set, and those files are deleted unless the record is persisted. Progress is
 * reported while files are saved and again when the record is written.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessResult
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessedFile
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProgress
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProgressStage
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSaveProcessedRequest
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import java.io.File
import java.io.IOException
import java.nio.file.Path
import kotlin.collections.ArrayDeque
import kotlin.io.path.extension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

/**
 * All save state lives in local variables of each save call, so the only field shared between
 * calls is the record writer.
 */
internal class ProcessedResultSaveService(
    private val recordWriter: ImageWorkbenchRecordWriter,
) {
    suspend fun save(request: ImageWorkbenchSaveProcessedRequest): ImageWorkbenchProcessResult {
        val ensureSessionCurrent = request.ensureSessionCurrent
        ensureSessionCurrent()
        val sourceFiles = request.sourceFiles
        // Results are queued per source absolute path, so a source listed twice takes its
        // processed results in their original order. For example, two results for a.pdf go to its
        // first and second occurrence.
        val processedFilesBySourcePath = request.processedFiles
            .groupBy { it.sourceFile.absolutePath }
            .mapValues { entry -> ArrayDeque(entry.value) }
        val failedFiles = request.failedFiles.toMutableList()
        // A set of failed paths, so a source whose results run out is reported as a failure only
        // once, however often it appears.
        val failedSourcePaths = failedFiles.mapTo(mutableSetOf()) { failure -> failure.sourceFile.absolutePath }
        val uniqueOutputs = mutableMapOf<String, File>()
        val outputsBySourcePath = mutableMapOf<String, File>()
        // Both maps are keyed by the processed output's absolute path. They let a later source
        // that points at the same prepared output reuse the copy and preview made the first time.
        val preservedOutputsByPreviewKey = mutableMapOf<String, File>()
        val preservedPreviewsByOutputKey = mutableMapOf<String, File>()
        val previewFilesBySourcePath = mutableMapOf<String, File>()
        val pdfPageCountsBySourcePath = mutableMapOf<String, Int>()
        val savedProcessedFiles = mutableListOf<ImageWorkbenchProcessedFile>()
        // One mutex is passed to every output and preview reservation in this call.
        val outputMutex = Mutex()
        val usePreparedOutput = request.shouldPreserveProcessedOutput()
        val preserveProcessedOutputName = request.shouldPreserveProcessedOutputName()
        val reservedOutputPaths = mutableSetOf<Path>()
        // This stays false until persistResult returns, and the finally block uses it to decide
        // whether reserved files are removed.
        var metadataCommitted = false
        try {
        // The output directory is prepared before the first progress report or any reservation.
        prepareOutputDirectory(request.outputDirectory, ensureSessionCurrent)
        val total = sourceFiles.size
        request.onProgress(ImageWorkbenchProgress(0, total, sourceFiles.firstOrNull()?.name, ImageWorkbenchProgressStage.SavingFiles))
        sourceFiles.forEachIndexed { index, source ->
            ensureSessionCurrent()
            try {
                val sourceKey = source.absolutePath
                val processed = processedFilesBySourcePath[sourceKey]?.removeFirstOrNull()
                if (processed == null) {
                    // When add returns false, the path was already failed, either by the request
                    // or by an earlier occurrence, so no duplicate failure is added.
                    if (failedSourcePaths.add(sourceKey)) {
                        failedFiles += ImageExportFailure(source, "没有可保存的处理结果")
                    }
                } else {
                    // A reuse happens only when prepared output is in use and an earlier iteration
                    // stored a copy for this exact processed output file. Otherwise the run block
                    // writes a new file.
                    val savedOutput = preservedOutputsByPreviewKey[processed.outputFile.absolutePath]
                        ?.takeIf { usePreparedOutput }
                        ?.also { reusedOutput ->
                            outputsBySourcePath[sourceKey] = reusedOutput
                            preservedPreviewsByOutputKey[processed.outputFile.absolutePath]?.let { reusedPreview ->
                                previewFilesBySourcePath[sourceKey] = reusedPreview
                            }
                        }
                        ?: run {
                            // For PDF_TO_IMAGE, the page number comes from the output file when
                            // workbenchPdfPageNumber finds one. Otherwise it is the count of
                            // results seen so far for this source; for example, the third result
                            // of a.pdf gets 3.
                            val pdfPageNumber = if (request.feature == AppFeature.PDF_TO_IMAGE) {
                                val nextSourcePageNumber = (pdfPageCountsBySourcePath[sourceKey] ?: 0) + 1
                                pdfPageCountsBySourcePath[sourceKey] = nextSourcePageNumber
                                processed.outputFile.workbenchPdfPageNumber() ?: nextSourcePageNumber
                            } else {
                                null
                            }
                            val targetOutputExtension =
                                if (usePreparedOutput) processed.outputFile.extension.ifBlank { "png" } else "png"
                            val targetOutput = if (preserveProcessedOutputName) {
                                reserveProcessedOutputFile(
                                    mutex = outputMutex,
                                    outputDirectory = request.outputDirectory.toPath(),
                                    fileName = processed.suggestedFileName ?: processed.outputFile.name,
                                    ensureSessionCurrent = ensureSessionCurrent,
                                )
                            } else {
                                reserveNamedOutputFile(
                                    mutex = outputMutex,
                                    outputDirectory = request.outputDirectory.toPath(),
                                    sourceFile = processed.sourceFile.toPath(),
                                    extension = targetOutputExtension,
                                    operationTag = request.feature.outputNameTag(),
                                    outputNamePrefix = request.outputNamePrefix,
                                    outputNameSuffix = request.outputNameSuffix,
                                    sourceIndex = index,
                                    pageNumber = pdfPageNumber,
                                    ensureSessionCurrent = ensureSessionCurrent,
                                )
                            }
                            // The path is tracked right after it is reserved, so a failure in the
                            // copy or write that follows still leads to its deletion.
                            reservedOutputPaths.add(targetOutput)
                            targetOutput.toFile().also { targetOutputFile ->
                                if (usePreparedOutput) {
                                    ensureSessionCurrent()
                                    withContext(Dispatchers.IO) {
                                        copyProcessedOutput(processed, targetOutput)
                                    }
                                    ensureSessionCurrent()
                                    // A preview is copied only for prepared output. Its target is
                                    // stored under both the source path and the processed output
                                    // key, so a reuse can attach the same preview.
                                    processed.previewFile
                                        ?.let { sourcePreview -> 
                                            copyPreviewFile(
                                                sourcePreview = sourcePreview,
                                                output = targetOutput,
                                                mutex = outputMutex,
                                                onReserved = { reservedOutputPaths.add(it) },
                                                ensureSessionCurrent = ensureSessionCurrent,
                                            )?.let { targetPreview -> 
                                                previewFilesBySourcePath[sourceKey] = targetPreview
                                                preservedPreviewsByOutputKey[processed.outputFile.absolutePath] = targetPreview
                                            }
                                        }
                                    // This is stored only after the copy succeeds, so a failed
                                    // copy is never offered for reuse.
                                    preservedOutputsByPreviewKey[processed.outputFile.absolutePath] = targetOutputFile
                                } else {
                                    writeSavedProcessedFile(
                                        source = processed.outputFile,
                                        output = targetOutput,
                                        ensureSessionCurrent = ensureSessionCurrent,
                                    )
                                }
                                ensureSessionCurrent()
                            }
                        }
                    // savedFiles and the status count come from uniqueOutputs, not from
                    // savedProcessedFiles, which gets one entry per saved source.
                    uniqueOutputs.addByPathIfAbsent(savedOutput)
                    outputsBySourcePath[sourceKey] = savedOutput
                    savedProcessedFiles += ImageWorkbenchProcessedFile(
                        sourceFile = source,
                        outputFile = savedOutput,
                        previewFile = previewFilesBySourcePath[sourceKey],
                        suggestedFileName = processed.suggestedFileName,
                    )
                }
            } catch (e: Exception) {
                e.rethrowIfCancellation()
                // Unlike a missing result, any exception here ends the whole save. Cancellation is
                // rethrown as is, and every other exception is wrapped with the source name in
                // front.
                throw IOException("${source.name}：${e.imageExportFailureMessage("保存失败")}", e)
            }
            // The loop never reports the last file as done; the next report is the SavingRecord
            // stage.
            if (index + 1 < sourceFiles.size) {
                request.onProgress(ImageWorkbenchProgress(index + 1, sourceFiles.size, source.name, ImageWorkbenchProgressStage.SavingFiles))
            }
            ensureSessionCurrent()
        }
        ensureSessionCurrent()
        val savedFiles = uniqueOutputs.values.toList()
        // The status is derived from the number of distinct outputs and the number of failures.
        val status = imageWorkbenchProcessStatus(savedFiles.size, failedFiles.size)
        request.onProgress(ImageWorkbenchProgress(0, 0, null, ImageWorkbenchProgressStage.SavingRecord))
        val recordId = recordWriter.persistResult(
            existingRecordId = request.existingRecordId,
            request = request.toProcessRecordRequest(),
            savedFiles = savedFiles,
            failedFiles = failedFiles,
            outputsBySourcePath = outputsBySourcePath,
            status = status,
        )
        // This is set right after persistence returns, so a failure in the check below leaves the
        // saved files in place.
        metadataCommitted = true
        ensureSessionCurrent()
        return ImageWorkbenchProcessResult(savedFiles, failedFiles, recordId, savedProcessedFiles)
        } finally {
            // Reserved outputs are removed unless the record was persisted.
            if (!metadataCommitted) {
                // Every path reserved in this call is passed to deleteReservedOutput, previews
                // included.
                reservedOutputPaths.forEach { it.deleteReservedOutput() }
            }
        }
    }

    /**
     * Returns null, without reserving anything, when the source preview is not a regular file.
     * Otherwise the preview target is reserved in the same directory as the output.
     */
    private suspend fun copyPreviewFile(
        sourcePreview: File,
        output: Path,
        mutex: Mutex,
        onReserved: (Path) -> Unit,
        ensureSessionCurrent: suspend () -> Unit,
    ): File? {
        ensureSessionCurrent()
        if (!sourcePreview.isFile) return null
        val sourcePreviewPath = sourcePreview.toPath()
        val targetPreview = reserveProcessedOutputFile(
            mutex = mutex,
            outputDirectory = output.parent,
            fileName = previewFileName(output, sourcePreviewPath),
            ensureSessionCurrent = ensureSessionCurrent,
        )
        // The target is handed to the caller's reserved set before copying, so a partial preview
        // copy is also cleaned up.
        onReserved(targetPreview)
        ensureSessionCurrent()
        withContext(Dispatchers.IO) {
            copyPreviewOutput(sourcePreviewPath, targetPreview)
        }
        ensureSessionCurrent()
        return targetPreview.toFile()
    }

    private fun previewFileName(
        output: Path,
        sourcePreview: Path,
    ): String {
        val extension = sourcePreview.extension.ifBlank { "jpg" }
        // For example, output photo.png with preview p.webp gives photo.png.preview.webp. A
        // preview with no extension gives photo.png.preview.jpg.
        return "${output.fileName}.preview.$extension"
    }
}
