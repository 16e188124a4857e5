/*
 * Computes pixel crop rectangles in two ways: centered on the image for a target aspect ratio, or
 * read from string parameters and clamped to the image bounds.
 */
package com.ixlatia.txgj.image

import kotlin.math.roundToInt

/**
 * A pixel rectangle inside an image: left/top offsets plus width and height.
 */
data class ImageCropRect(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
)

/**
 * Keeps the full height when the image is wider than the target ratio, and otherwise the full
 * width, then centers the other axis. For example, 400x200 at ratio 1.0 gives a width of 200 at
 * left 100.
 */
fun centeredImageCropRect(imageWidth: Int, imageHeight: Int, targetRatio: Double): ImageCropRect {
    require(imageWidth > 0 && imageHeight > 0) { "image dimensions must be positive" }
    /**
     * Non-finite, zero or negative ratios fall back to a square crop.
     */
    val safeRatio = targetRatio.takeIf { it.isFinite() && it > 0.0 } ?: 1.0
    val sourceRatio = imageWidth.toDouble() / imageHeight.toDouble()
    val cropWidth: Int
    val cropHeight: Int
    if (sourceRatio > safeRatio) {
        cropHeight = imageHeight
        cropWidth = (imageHeight * safeRatio).roundToInt()
    } else {
        cropWidth = imageWidth
        cropHeight = (imageWidth / safeRatio).roundToInt()
    }
    return ImageCropRect(
        left = ((imageWidth - cropWidth) / 2).coerceAtLeast(0),
        top = ((imageHeight - cropHeight) / 2).coerceAtLeast(0),
        width = cropWidth.coerceAtLeast(1),
        height = cropHeight.coerceAtLeast(1),
    )
}

fun Map<String, String>.imageCropRectOrNull(
    imageWidth: Int,
    imageHeight: Int,
): ImageCropRect? {
    if (imageWidth <= 0 || imageHeight <= 0) return null
    // Any missing or unparsable key makes the whole result null, never a partial rect.
    val left = this["cropLeft"]?.trim()?.toIntOrNull() ?: return null
    val top = this["cropTop"]?.trim()?.toIntOrNull() ?: return null
    val width = this["cropWidth"].positiveIntOrNull() ?: return null
    val height = this["cropHeight"].positiveIntOrNull() ?: return null
    // Offsets are clamped inside the image, then size is cut to reach the edge at most. For
    // example, left 350 on a 300-wide image becomes 299 with width 1.
    val safeLeft = left.coerceIn(0, imageWidth - 1)
    val safeTop = top.coerceIn(0, imageHeight - 1)
    return ImageCropRect(
        left = safeLeft,
        top = safeTop,
        width = width.coerceAtMost(imageWidth - safeLeft),
        height = height.coerceAtMost(imageHeight - safeTop),
    )
}
