/*
 * Turns workbench source images into exported files, either by cropping and re-encoding a bitmap
 * directly or by running ImageEngine on the original or a cropped temp copy and moving the
 * engine's result into the output directory. processItem picks the path from the request's
 * processing plan and turns any failure that rethrowIfCancellation lets through into a
 * WorkbenchItemResult.Failure, while processImageEngineBatch sends all sources to the engine in
 * one request and lets exceptions reach its caller. Every path reserves its final name through the
 * caller's Mutex before writing, does the write or move inside withWorkbenchOutputRollback, and
 * re-runs the request's ensureSessionCurrent check between stages.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import androidx.compose.ui.graphics.asSkiaBitmap
import com.ixlatia.txgj.image.ImageEngine
import com.ixlatia.txgj.image.ImageRequest
import com.ixlatia.txgj.image.ImageResult
import com.ixlatia.txgj.image.circleImageOutputFileName
import com.ixlatia.txgj.image.imageFilterOutputFileName
import com.ixlatia.txgj.image.imageWatermarkOutputFileName
import com.ixlatia.txgj.image.textExtractOutputFileName
import com.ixlatia.txgj.pc.feature.image.workbench.CropOutlineOption
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessPlan
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessRequest
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.extension
import kotlin.io.path.extension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

/**
 * Keeps no state besides the engine; the Mutex passed into each call is what serializes
 * output-name reservation when several items run at once, so callers must share one Mutex per
 * output directory.
 */
internal class LocalImageEngineOutputProcessor(
    private val imageEngine: ImageEngine,
) {
    suspend fun processItem(
        request: ImageWorkbenchProcessRequest,
        source: File,
        sourceIndex: Int,
        tempDirectory: Path,
        outputFileMutex: Mutex,
    ): WorkbenchItemResult = try {
        // The session is checked both before planning and after processing, so a result finished
        // under an outdated session is not reported as Success.
        request.ensureSessionCurrent()
        val plan = request.processingPlanFor(source)
        val processed = when (plan) {
            ImageWorkbenchProcessPlan.CropOnlyPlan ->
                processCropOnly(request, source, sourceIndex, outputFileMutex)
            is ImageWorkbenchProcessPlan.CropThenImageEnginePlan ->
                processImageEngine(request, source, sourceIndex, plan, tempDirectory, outputFileMutex)
            is ImageWorkbenchProcessPlan.CloudAiTaskPlan ->
                error("云端任务应通过提交链路处理")
            is ImageWorkbenchProcessPlan.UnsupportedPlan ->
                error(plan.reason)
        }
        request.ensureSessionCurrent()
        WorkbenchItemResult.Success(
            source = source,
            output = processed.output,
            preview = processed.preview,
            suggestedFileName = processed.suggestedFileName,
        )
    } catch (cause: Exception) {
        // Cancellation is let through before the conversion, so only ordinary errors become
        // per-item Failures.
        cause.rethrowIfCancellation()
        WorkbenchItemResult.Failure(source, cause.imageExportFailureMessage())
    }

    private suspend fun processCropOnly(
        request: ImageWorkbenchProcessRequest,
        source: File,
        sourceIndex: Int,
        outputFileMutex: Mutex,
    ): WorkbenchProcessedOutput {
        request.ensureSessionCurrent()
        // The bitmap is created before the try, so the finally only closes a bitmap that actually
        // exists.
        val croppedBitmap = createCroppedBitmap(request, source)
        try {
            // Format depends on the crop outline, for example "photo.JPEG" with a Rect outline
            // gives ("jpeg", JPEG), while any other outline gives ("png", PNG).
            val (extension, format) = cropOutputFormat(request, source)
            val output = reserveOutputFile(
                mutex = outputFileMutex,
                sourceFile = source.toPath(),
                request = request,
                extension = extension,
                sourceIndex = sourceIndex,
            )
            return output.withWorkbenchOutputRollback {
                request.ensureSessionCurrent()
                output.toFile().outputStream().use { stream ->
                    val data = Image.makeFromBitmap(croppedBitmap.asSkiaBitmap()).use { image -> image.encodeToData(format) }
                        ?: throw IOException("裁剪图片编码失败")
                    data.use { stream.write(it.bytes) }
                    // Syncing the file descriptor pushes the bytes to disk before the stream
                    // closes and the result is reported.
                    stream.fd.sync()
                }
                request.ensureSessionCurrent()
                WorkbenchProcessedOutput(
                    output = output.toFile(),
                    suggestedFileName = if (extension.equals(source.extension, ignoreCase = true)) null else output.fileName.toString(),
                )
            }
        } finally {
            // Runs even when encoding or writing throws, so the Skia bitmap behind the cropped
            // image is closed on every exit.
            croppedBitmap.asSkiaBitmap().close()
        }
    }

    private suspend fun cropOutputFormat(
        request: ImageWorkbenchProcessRequest,
        source: File,
    ): Pair<String, EncodedImageFormat> = when (withContext(Dispatchers.Main) { loadCropOutline(request, source) }) {
        CropOutlineOption.Rect -> when (source.extension.lowercase()) {
            "png" -> "png" to EncodedImageFormat.PNG
            "jpg", "jpeg" -> source.extension.lowercase() to EncodedImageFormat.JPEG
            "webp" -> "webp" to EncodedImageFormat.WEBP
            else -> "jpg" to EncodedImageFormat.JPEG
        }
        else -> "png" to EncodedImageFormat.PNG
    }

    private suspend fun processImageEngine(
        request: ImageWorkbenchProcessRequest,
        source: File,
        sourceIndex: Int,
        plan: ImageWorkbenchProcessPlan.CropThenImageEnginePlan,
        tempDirectory: Path,
        outputFileMutex: Mutex,
    ): WorkbenchProcessedOutput {
        request.ensureSessionCurrent()
        val explicitCropParameters = explicitImageEngineCropParameters(
            request = request,
            source = source,
            plan = plan,
        )
        val sourcePath = source.toPath()
        // With explicit crop parameters the engine crops the original itself, so a cropped temp
        // copy is written only when cropping is on and no explicit parameters were found.
        val engineSource = if (!request.cropEnabled || explicitCropParameters != null) {
            sourcePath
        } else {
            writeCroppedTempInput(
                request = request,
                source = source,
                tempDirectory = tempDirectory,
            )
        }
        val behavior = LocalImageProcessingRegistry.behaviorFor(plan)
        return processSingleImageEngineResult(
            engineRequest = ImageRequest(
                featureId = plan.operation.featureId,
                sourceFiles = listOf(engineSource),
                outputDirectory = createEngineTempDirectory(
                    parent = tempDirectory,
                    prefix = "engine-",
                    ensureSessionCurrent = request.ensureSessionCurrent,
                ),
                parameters = explicitCropParameters ?: plan.parameters,
            ),
            outputFileMutex = outputFileMutex,
            request = request,
            sourcePath = sourcePath,
            sourceIndex = sourceIndex,
            outputNaming = behavior.perSourceOutputNaming,
            inheritSourceDpi = true,
        )
    }

    suspend fun processImageEngineBatch(
        request: ImageWorkbenchProcessRequest,
        plan: ImageWorkbenchProcessPlan.CropThenImageEnginePlan,
        tempDirectory: Path,
        outputFileMutex: Mutex,
    ): WorkbenchProcessedOutput {
        request.ensureSessionCurrent()
        // first() throws on an empty source list, and the first source then stands in for naming
        // the single combined output with index 0.
        val firstSource = request.sourceFiles.first()
        // Unlike the per-item path, explicit crop parameters are not consulted here: with cropping
        // on, every source is written as a cropped temp copy.
        val engineSources = if (!request.cropEnabled) {
            request.sourceFiles.map(File::toPath)
        } else {
            request.sourceFiles.map { source ->
                writeCroppedTempInput(
                    request = request,
                    source = source,
                    tempDirectory = tempDirectory,
                )
            }
        }
        val behavior = LocalImageProcessingRegistry.behaviorFor(plan)
        return processSingleImageEngineResult(
            engineRequest = ImageRequest(
                featureId = plan.operation.featureId,
                sourceFiles = engineSources,
                outputDirectory = createEngineTempDirectory(
                    parent = tempDirectory,
                    prefix = "engine-",
                    ensureSessionCurrent = request.ensureSessionCurrent,
                ),
                parameters = plan.parameters,
            ),
            outputFileMutex = outputFileMutex,
            request = request,
            sourcePath = firstSource.toPath(),
            sourceIndex = 0,
            outputNaming = behavior.batchOutputNaming,
            inheritSourceDpi = false,
        )
    }

    private suspend fun reserveOperationOutput(
        naming: LocalOutputNaming,
        request: ImageWorkbenchProcessRequest,
        sourcePath: Path,
        processed: Path,
        sourceIndex: Int,
        outputFileMutex: Mutex,
    ): Path = when (naming) {
        LocalOutputNaming.ProcessedFileName -> reserveProcessedOutputFile(
            mutex = outputFileMutex,
            outputDirectory = request.outputDirectory.toPath(),
            fileName = processed.fileName.toString(),
            ensureSessionCurrent = request.ensureSessionCurrent,
        )
        LocalOutputNaming.CircleImage -> reserveProcessedOutputFile(
            mutex = outputFileMutex,
            outputDirectory = request.outputDirectory.toPath(),
            fileName = circleImageOutputFileName(sourcePath, processed.extension),
            ensureSessionCurrent = request.ensureSessionCurrent,
        )
        LocalOutputNaming.ImageFilter -> reserveProcessedOutputFile(
            mutex = outputFileMutex,
            outputDirectory = request.outputDirectory.toPath(),
            fileName = imageFilterOutputFileName(sourcePath, processed.extension),
            ensureSessionCurrent = request.ensureSessionCurrent,
        )
        LocalOutputNaming.TextExtract -> reserveProcessedOutputFile(
            mutex = outputFileMutex,
            outputDirectory = request.outputDirectory.toPath(),
            fileName = textExtractOutputFileName(sourcePath),
            ensureSessionCurrent = request.ensureSessionCurrent,
        )
        LocalOutputNaming.ImageWatermark -> reserveProcessedOutputFile(
            mutex = outputFileMutex,
            outputDirectory = request.outputDirectory.toPath(),
            fileName = imageWatermarkOutputFileName(sourcePath, processed.extension),
            ensureSessionCurrent = request.ensureSessionCurrent,
        )
        LocalOutputNaming.RequestRule -> reserveOutputFile(
            mutex = outputFileMutex,
            sourceFile = sourcePath,
            request = request,
            extension = processed.extension.ifBlank { "png" },
            sourceIndex = sourceIndex,
        )
    }

    private suspend fun processSingleImageEngineResult(
        engineRequest: ImageRequest,
        outputFileMutex: Mutex,
        request: ImageWorkbenchProcessRequest,
        sourcePath: Path,
        sourceIndex: Int,
        outputNaming: LocalOutputNaming,
        inheritSourceDpi: Boolean,
    ): WorkbenchProcessedOutput {
        request.ensureSessionCurrent()
        val result = runImageEngineBatch(
            request = engineRequest,
            ensureSessionCurrent = request.ensureSessionCurrent,
        ).singleOrNull() ?: error("图片处理失败")
        // A result counts only if it reports success and names a file; otherwise the engine's
        // message, or the generic one, becomes the error.
        val processed = result.outputFile?.takeIf { result.success } ?: error(result.errorMessage ?: "图片处理失败")
        val output = reserveOperationOutput(
            naming = outputNaming,
            request = request,
            sourcePath = sourcePath,
            processed = processed,
            sourceIndex = sourceIndex,
            outputFileMutex = outputFileMutex,
        )
        return output.withWorkbenchOutputRollback {
            request.ensureSessionCurrent()
            // REPLACE_EXISTING lets the move land on the path just reserved; with ATOMIC_MOVE,
            // Files.move throws instead of falling back to copying when an atomic move is not
            // possible.
            Files.move(
                processed,
                output,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
            if (inheritSourceDpi) {
                // Only an IOException from DPI copying is swallowed; the moved main image stays in
                // place and other exceptions still fail the item.
                try {
                    inheritDpi(sourcePath, output)
                } catch (cause: IOException) {
                    // DPI 继承失败时保留处理后的主图
                }
            }
            request.ensureSessionCurrent()
            WorkbenchProcessedOutput(
                output = output.toFile(),
                preview = movePreviewFile(
                    mutex = outputFileMutex,
                    outputDirectory = request.outputDirectory.toPath(),
                    output = output,
                    preview = result.previewFile,
                    ensureSessionCurrent = request.ensureSessionCurrent,
                ),
            )
        }
    }

    suspend fun runImageEngineBatch(
        request: ImageRequest,
        ensureSessionCurrent: suspend () -> Unit,
    ): List<ImageResult> = withContext(Dispatchers.Default) {
        val batch = imageEngine.processBatch(request)
        ensureSessionCurrent()
        batch
    }

    suspend fun createEngineTempDirectory(
        parent: Path,
        prefix: String,
        ensureSessionCurrent: suspend () -> Unit,
    ): Path {
        // Checking on both sides of directory creation keeps a stale session from starting or
        // using a new temp directory.
        ensureSessionCurrent()
        return withContext(Dispatchers.IO) {
            createEngineDirectory(parent, prefix)
        }.also { ensureSessionCurrent() }
    }

    private suspend fun explicitImageEngineCropParameters(
        request: ImageWorkbenchProcessRequest,
        source: File,
        plan: ImageWorkbenchProcessPlan.CropThenImageEnginePlan,
    ): Map<String, String>? {
        request.ensureSessionCurrent()
        if (!request.cropEnabled) return null
        val cropParameters = withContext(Dispatchers.Main) {
            loadExplicitCropParameters(request, source)
        } ?: return null
        request.ensureSessionCurrent()
        // Map addition lets crop parameters override plan parameters that share a key.
        return plan.parameters + cropParameters
    }

    private suspend fun movePreviewFile(
        mutex: Mutex,
        outputDirectory: Path,
        output: Path,
        preview: Path?,
        ensureSessionCurrent: suspend () -> Unit,
    ): File? {
        ensureSessionCurrent()
        // A missing preview, or a path that is not a regular file, means no preview and no
        // reservation.
        val sourcePreview = preview?.takeIf(Files::isRegularFile) ?: return null
        val previewOutput = reserveProcessedOutputFile(
            mutex = mutex,
            outputDirectory = outputDirectory,
            fileName = previewFileName(output, sourcePreview),
            ensureSessionCurrent = ensureSessionCurrent,
        )
        return previewOutput.withWorkbenchOutputRollback {
            ensureSessionCurrent()
            Files.move(
                sourcePreview,
                previewOutput,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
            previewOutput.toFile()
        }
    }

    /**
     * For example output "cat.png" and preview "p.webp" give "cat.png.preview.webp"; a preview
     * without an extension gets "jpg".
     */
    private fun previewFileName(output: Path, preview: Path): String {
        val extension = preview.extension.ifBlank { "jpg" }
        return "${output.fileName}.preview.$extension"
    }
}
