/*
 * Fits content inside a padded viewport, then applies zoom, returning the scale and the scaled
 * size.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

/**
 * 统一预设画布的尺寸计算。
 */
internal fun fitPresetCanvas(
    viewportWidthPx: Float,
    viewportHeightPx: Float,
    contentPaddingPx: Float,
    contentWidth: Float,
    contentHeight: Float,
    zoom: Float,
    allowUpscale: Boolean = true,
): PresetCanvasMetrics {
    val availableWidth = (viewportWidthPx - contentPaddingPx * 2f).coerceAtLeast(1f)
    val availableHeight = (viewportHeightPx - contentPaddingPx * 2f).coerceAtLeast(1f)
    // Example: a 1000×800 viewport with padding 20 leaves 960×760, so 1920×1080 content gives
    // min(0.5, 0.70) = 0.5, and zoom 2 makes the scale 1.0.
    val candidateFitScale = minOf(
        availableWidth / contentWidth,
        availableHeight / contentHeight,
    )
    // A zero content size gives an infinite or NaN scale, which falls back to 1.
    val fitScale = (if (allowUpscale) candidateFitScale else candidateFitScale.coerceAtMost(1f))
        .takeIf { it.isFinite() && it > 0f } ?: 1f
    val canvasScale = fitScale * zoom
    return PresetCanvasMetrics(
        scale = canvasScale,
        widthPx = contentWidth * canvasScale,
        heightPx = contentHeight * canvasScale,
    )
}
