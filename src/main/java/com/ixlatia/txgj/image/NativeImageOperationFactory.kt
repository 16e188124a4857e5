/*
 * Turns an image feature request into a NativeImageOperation for the native engine. create works
 * out one output format string for the request and uses it both for the NativeImageFormat and for
 * the output file's extension. It also sets the output path, quality and background colour, then
 * branches on the feature operation to choose the operation type, target size, DPI and crop
 * rectangle. Crop rectangles and centered crops need the source's pixel size, which imageSize
 * reads through ImageIO. Compression builds its operation in a separate extension function.
 */
package com.ixlatia.txgj.image

import com.ixlatia.txgj.image.nativebridge.NativeImageColor
import com.ixlatia.txgj.image.nativebridge.NativeImageFormat
import com.ixlatia.txgj.image.nativebridge.NativeImageOperation
import com.ixlatia.txgj.image.nativebridge.NativeImageOperationType
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.extension
import kotlin.math.roundToInt

internal class NativeImageOperationFactory(
    private val outputNamingPolicy: ImageOutputNamingPolicy,
) {
    fun create(
        request: ImageRequest,
        source: Path,
        operation: ImageFeatureOperation,
    ): NativeImageOperation {
        // The format string is null when no format is requested and the source has no extension;
        // toNativeImageFormat then gives Auto, while the file name below falls back to "jpg".
        val format = toNativeImageFormat(requestedNativeOutputFormat(request, source, operation))
        // Compression outputs are named by compressedImageOutputFile without the feature id; every
        // other operation goes through the naming policy, which also receives request.featureId.
        val output = if (operation == ImageFeatureOperation.Compression) {
            compressedImageOutputFile(request.outputDirectory, source, requestedNativeOutputFormat(request, source, operation) ?: source.extension.ifBlank { "jpg" })
        } else {
            outputNamingPolicy.resolveOutputFile(request.outputDirectory, source, request.featureId, requestedNativeOutputFormat(request, source, operation) ?: source.extension.ifBlank { "jpg" })
        }
        // Default quality for every branch except Compression, which passes 0.75 as its own
        // default to qualityValue.
        val quality = request.parameters.qualityValue()
        // A missing or unparseable backgroundColor becomes white; whether one was given at all is
        // checked separately by shouldPreserveAlpha.
        val backgroundColor = request.parameters["backgroundColor"].toNativeImageColor()

        // Features not listed in these branches fail with an IllegalStateException from error().
        return when (operation) {
            ImageFeatureOperation.ChangeSize,
            ImageFeatureOperation.ModifyResolution,
            ImageFeatureOperation.ModifyPixel,
            -> {
                // Width and height fall back to 295 and 413 when absent; the DPI defaults to 0,
                // and negative values are clamped to 0.
                val width = request.parameters.positiveIntValue("width", 295)
                val height = request.parameters.positiveIntValue("height", 413)
                val dpi = request.parameters.intValue("dpi", 0).coerceAtLeast(0)
                val mode = request.parameters["resizeMode"] ?: "fit"
                // An explicit crop rectangle always wins. Only without one does resizeMode "crop"
                // cut a centered region with the target's aspect ratio, e.g. 300×400 gives ratio
                // 0.75. Any other mode, including the default "fit", resizes the whole image.
                val cropRect = request.parameters.nativeCropRectOrNull(source)
                    ?: if (mode == "crop") {
                        centerCropRect(source, width.toDouble() / height.toDouble())
                    } else {
                        null
                    }
                NativeImageOperation(
                    sourceFile = source,
                    outputFile = output,
                    type = if (cropRect == null) NativeImageOperationType.Resize else NativeImageOperationType.CropResize,
                    cropRect = cropRect,
                    targetWidth = width,
                    targetHeight = height,
                    targetDpi = dpi,
                    outputFormat = format,
                    quality = quality,
                )
            }

            // No size or crop is set; the type is Convert and the DPI defaults to 300.
            ImageFeatureOperation.ChangeDpi -> NativeImageOperation(
                sourceFile = source,
                outputFile = output,
                type = NativeImageOperationType.Convert,
                targetDpi = request.parameters.positiveIntValue("dpi", 300),
                outputFormat = format,
                quality = quality,
            )

            // Always produces a crop: without explicit crop parameters, a centered rectangle with
            // cropAspectRatioValue's ratio is used.
            ImageFeatureOperation.ImageCrop -> NativeImageOperation(
                sourceFile = source,
                outputFile = output,
                type = NativeImageOperationType.Crop,
                cropRect = request.parameters.nativeCropRectOrNull(source)
                    ?: centerCropRect(source, request.parameters.cropAspectRatioValue()),
                outputFormat = format,
                quality = quality,
            )

            ImageFeatureOperation.FormatConvert -> {
                // With crop parameters the conversion is sent as a Crop with the same output
                // format; otherwise it is a plain Convert.
                val crop = request.parameters.nativeCropRectOrNull(source)
                NativeImageOperation(
                    sourceFile = source,
                    outputFile = output,
                    type = if (crop == null) NativeImageOperationType.Convert else NativeImageOperationType.Crop,
                    cropRect = crop,
                    backgroundColor = backgroundColor,
                    outputFormat = format,
                    quality = quality,
                    preserveAlpha = request.shouldPreserveAlpha(format),
                )
            }

            ImageFeatureOperation.Compression -> request.compressionOperation(
                source = source,
                output = output,
                format = format,
                quality = request.parameters.qualityValue(0.75),
                backgroundColor = backgroundColor,
            )

            else -> error("feature is not supported by native engine: ${request.featureId}")
        }
    }

    /**
     * Reads the source's pixel size and lets centeredImageCropRect place a rectangle of the given
     * width-to-height ratio inside it.
     */
    private fun centerCropRect(source: Path, targetRatio: Double): ImageCropRect {
        val size = imageSize(source)
        return centeredImageCropRect(size.width, size.height, targetRatio)
    }

    /**
     * Opens the file through ImageIO, reads the first image's width and height with the first
     * matching reader, then disposes that reader; use closes the stream. If no stream or reader is
     * available, error throws an IllegalStateException naming the file.
     */
    private fun imageSize(source: Path): ImageSize = ImageIO.createImageInputStream(source.toFile())?.use { input ->
        val reader = ImageIO.getImageReaders(input).takeIf { it.hasNext() }?.next() ?: return@use null
        try {
            reader.input = input
            ImageSize(reader.getWidth(0), reader.getHeight(0))
        } finally {
            reader.dispose()
        }
    } ?: error("无法读取图片尺寸: ${source.fileName}")

    /**
     * Compression can crop, scale, do both or do neither; the scale comes from sizeRatioValue and
     * applies to the cropped region when there is one.
     */
    private fun ImageRequest.compressionOperation(
        source: Path,
        output: Path,
        format: NativeImageFormat,
        quality: Double,
        backgroundColor: NativeImageColor,
    ): NativeImageOperation {
        val cropRect = parameters.nativeCropRectOrNull(source)
        val ratio = parameters.sizeRatioValue()
        // Ratios this close to 1 are treated as "keep the original size".
        val shouldResize = ratio < 0.999
        // Scaling starts from the crop size, not the full image, e.g. a 1000×800 crop at ratio 0.5
        // becomes a 500×400 CropResize. Without a crop, the file is read only when resizing.
        val baseSize = when {
            cropRect != null -> ImageSize(cropRect.width, cropRect.height)
            shouldResize -> imageSize(source)
            else -> ImageSize(0, 0)
        }
        // Target sizes are rounded and kept at least 1 pixel, e.g. 1000 × 0.0004 rounds to 0 and
        // becomes 1. They stay 0 when not resizing, so the zero base size is never used.
        return NativeImageOperation(
            sourceFile = source,
            outputFile = output,
            type = when {
                cropRect != null && shouldResize -> NativeImageOperationType.CropResize
                cropRect != null -> NativeImageOperationType.Crop
                shouldResize -> NativeImageOperationType.Resize
                else -> NativeImageOperationType.Convert
            },
            cropRect = cropRect,
            targetWidth = if (shouldResize) (baseSize.width * ratio).roundToInt().coerceAtLeast(1) else 0,
            targetHeight = if (shouldResize) (baseSize.height * ratio).roundToInt().coerceAtLeast(1) else 0,
            backgroundColor = backgroundColor,
            outputFormat = format,
            quality = quality,
            preserveAlpha = shouldPreserveAlpha(format),
        )
    }

    /**
     * FormatConvert takes only the explicit output format parameter. Other features use the
     * "extension" parameter, else the source's extension if it is not blank, else null.
     */
    private fun requestedNativeOutputFormat(request: ImageRequest, source: Path, operation: ImageFeatureOperation): String? =
        if (operation == ImageFeatureOperation.FormatConvert) {
            request.parameters.outputFormatOrNull()
        } else {
            request.parameters["extension"] ?: source.extension.takeIf { it.isNotBlank() }
        }

    /**
     * Matching ignores a leading dot and letter case, so ".JPEG" maps to Jpeg; anything
     * unrecognised, including null, maps to Auto.
     */
    private fun toNativeImageFormat(format: String?): NativeImageFormat = when (format?.removePrefix(".")?.lowercase()) {
        "jpg", "jpeg" -> NativeImageFormat.Jpeg
        "png" -> NativeImageFormat.Png
        "webp" -> NativeImageFormat.Webp
        "tif", "tiff" -> NativeImageFormat.Tiff
        else -> NativeImageFormat.Auto
    }

    /**
     * Alpha is kept for PNG output, or whenever no background colour was supplied or it is blank.
     */
    private fun ImageRequest.shouldPreserveAlpha(format: NativeImageFormat): Boolean =
        format == NativeImageFormat.Png || parameters["backgroundColor"].isNullOrBlank()

    /**
     * Whatever parseImageHexColorOrNull cannot turn into a colour falls back to white.
     */
    private fun String?.toNativeImageColor(): NativeImageColor = parseImageHexColorOrNull(this, false)?.let { NativeImageColor(it.red, it.green, it.blue) } ?: NativeImageColor.White

    /**
     * Reads the image size on every call, even when the request has no crop parameters, so an
     * unreadable source fails here; imageCropRectOrNull then turns the parameters into a rectangle
     * for that size.
     */
    private fun Map<String, String>.nativeCropRectOrNull(source: Path): ImageCropRect? {
        val size = imageSize(source)
        return imageCropRectOrNull(size.width, size.height)
    }

    private data class ImageSize(
        val width: Int,
        val height: Int,
    )

}
