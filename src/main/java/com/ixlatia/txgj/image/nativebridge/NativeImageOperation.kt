/*
 * Bundles the inputs of one native image job: source and output paths, operation type, and crop,
 * sizing, format, quality and render settings; needsAsciiPathWorkaround inspects both of its
 * paths.
 */
package com.ixlatia.txgj.image.nativebridge

import com.ixlatia.txgj.image.ImageCropRect
import java.nio.file.Path

/**
 * Apart from the paths and type, only outputFormat and quality have no defaults; unset numeric
 * fields default to zero.
 */
data class NativeImageOperation(
    val sourceFile: Path,
    val outputFile: Path,
    val type: NativeImageOperationType,
    val cropRect: ImageCropRect? = null,
    val targetWidth: Int = 0,
    val targetHeight: Int = 0,
    val targetDpi: Int = 0,
    val outputFormat: NativeImageFormat,
    val quality: Double,
    val autoRotate: Boolean = true,
    val preserveAlpha: Boolean = false,
    val stripMetadata: Boolean = true,
    val renderWidth: Int = 0,
    val renderHeight: Int = 0,
    val renderTransform: NativeImageAffineTransform = NativeImageAffineTransform.Identity,
    val cropShape: NativeImageCropShape = NativeImageCropShape.Rect,
    val cropShapeParam: Int = 0,
    val clipResultToShape: Boolean = false,
    val backgroundColor: NativeImageColor = NativeImageColor.White
)
