/*
 * Lists the closed set of canvas modes: a GIF mode carrying its source, size, colour and text
 * settings, and two modes that carry no data.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntSize

import java.io.File

sealed interface ImageWorkbenchCanvasMode {
    /**
     * Both file and bitmapOverride are nullable, and fitMode and textPosition are plain strings,
     * so this type accepts any value.
     */
    data class Gif(
        val file: File?,
        val bitmapOverride: ImageBitmap?,
        val canvasSize: IntSize,
        val backgroundColor: Color,
        val fitMode: String,
        val text: String,
        val textPosition: String,
    ) : ImageWorkbenchCanvasMode

    data object Feature : ImageWorkbenchCanvasMode
    data object Cropper : ImageWorkbenchCanvasMode
}
