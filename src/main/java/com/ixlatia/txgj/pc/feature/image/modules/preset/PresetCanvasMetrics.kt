/*
 * Carries the computed canvas scale and the scaled content size in pixels.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

internal data class PresetCanvasMetrics(
    val scale: Float,
    val widthPx: Float,
    val heightPx: Float,
)
