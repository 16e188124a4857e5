/*
 * Holds rasterized text pixels together with their layout measurements and warnings.
 */
package com.ixlatia.txgj.editor

data class RasterizedEditorText(
    val pixels: EditorPreview,
    val baseline: Float,
    val textWidth: Float,
    val padding: Int,
    val warnings: List<String>,
)
