/*
 * Routes an image batch request to one handler by its feature id and collects timed results.
 * Per-file features go through processFiles, which calls the handler once per source file and
 * records each outcome as an ImageResult. Collage, print, GIF, PDF and PDF-to-image features take
 * the whole request at once. All handlers share one codec built from the same naming policy.
 * Results reach the callback only after the whole batch has finished, and are then returned.
 */
package com.ixlatia.txgj.image

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.time.TimeSource

class KotlinImageEngine(
    outputNamingPolicy: ImageOutputNamingPolicy = ImageOutputNamingPolicy(),
) : ImageEngine {
    /**
     * This single codec instance is passed to every handler that takes one.
     */
    private val codec = KotlinImageCodec(outputNamingPolicy)
    private val basicTransforms = KotlinBasicTransformHandler(outputNamingPolicy, codec)
    private val layoutComposition = KotlinLayoutCompositionHandler(outputNamingPolicy, codec)
    private val filterWatermark = KotlinFilterWatermarkHandler(codec)
    private val gifPdf = KotlinGifPdfHandler(codec)

    override suspend fun processBatch(
        request: ImageRequest,
        onResult: suspend (ImageResult) -> Unit,
    ): List<ImageResult> {
        // The directory is created before the feature id is checked, so an unsupported request
        // still leaves it on disk.
        request.outputDirectory.createDirectories()
        // An unknown feature id stops the batch with an error naming that id, and no results are
        // produced.
        val operation = ImageFeatureOperation.fromFeatureId(request.featureId)
            ?: error("当前 JVM 图像引擎不支持功能: ${request.featureId}")

        val results = when (operation) {
            ImageFeatureOperation.ChangeFilename -> request.processFiles(basicTransforms::processRename)
            ImageFeatureOperation.ExifInfo -> request.processFiles(basicTransforms::processExifReport)
            ImageFeatureOperation.ChangeSize,
            ImageFeatureOperation.ModifyResolution,
            ImageFeatureOperation.ModifyPixel,
            -> request.processFiles(basicTransforms::processResize)

            ImageFeatureOperation.ChangeDpi -> request.processFiles(basicTransforms::processDpi)
            ImageFeatureOperation.FormatConvert -> request.processFiles(basicTransforms::processFormatConvert)
            ImageFeatureOperation.Compression -> request.processFiles(basicTransforms::processCompression)
            ImageFeatureOperation.PhotoSheet -> request.processFiles(layoutComposition::processPhotoSheet)
            ImageFeatureOperation.ImageCrop -> request.processFiles(layoutComposition::processCrop)
            ImageFeatureOperation.CircleImage -> request.processFiles(layoutComposition::processCircleImage)
            ImageFeatureOperation.ImageFilter -> request.processFiles(filterWatermark::processFilter)
            ImageFeatureOperation.TextExtract -> request.processFiles(filterWatermark::processTextExtract)
            ImageFeatureOperation.ImageWatermark -> request.processFiles(filterWatermark::processWatermark)
            // These features take the whole request and yield exactly one result, however many
            // source files were given.
            ImageFeatureOperation.ImageCollage -> listOf(layoutComposition.processCollage(request))
            ImageFeatureOperation.ImagePrint -> listOf(layoutComposition.processImagePrintBatch(request))
            ImageFeatureOperation.GifMaker -> listOf(gifPdf.processGifMaker(request))
            ImageFeatureOperation.ImageToPdf -> listOf(gifPdf.processPdf(request))
            ImageFeatureOperation.PdfToImage -> gifPdf.processPdfToImageBatch(request)
        }

        // The callback runs in result order only after all work is done, so it gives no progress
        // during the batch.
        results.forEach { onResult(it) }
        return results
    }

    /**
     * Files run one after another in source order, and one file's exception does not stop the
     * rest.
     */
    private fun ImageRequest.processFiles(handler: (ImageRequest, Path) -> Path?): List<ImageResult> =
        sourceFiles.map { source ->
            val startedAt = TimeSource.Monotonic.markNow()
            var output: Path? = null
            var error: String? = null
            try {
                output = handler(this, source)
            } catch (throwable: Exception) {
                // The caught exception goes through rethrowIfCancellation before it is recorded as
                // a failure.
                throwable.rethrowIfCancellation()
                // An exception with no message falls back to its class's simple name.
                error = throwable.message ?: throwable::class.simpleName
            }
            // Success needs a non-null path that also exists. A handler that returns a path it
            // never wrote counts as a failure, with errorMessage still null.
            ImageResult(
                sourceFile = source,
                outputFile = output,
                success = output != null && Files.exists(output),
                elapsedMillis = startedAt.elapsedNow().inWholeMilliseconds,
                errorMessage = error,
                engine = ImageEngineKind.KotlinFallback,
            )
        }
}
