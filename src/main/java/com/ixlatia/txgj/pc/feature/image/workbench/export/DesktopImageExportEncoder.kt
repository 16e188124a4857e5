/*
 * Encodes an ImageBitmap into a byte array on the Default dispatcher by wrapping its Skia bitmap
 * in a Skia Image and encoding it. The default format is PNG, and the Image is closed after
 * encoding.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

suspend fun ImageBitmap.encodeForWorkbenchExport(
    quality: Float,
    format: EncodedImageFormat = WorkbenchEncodedImageFormat,
): ByteArray = withContext(Dispatchers.Default) {
    val image = Image.makeFromBitmap(asSkiaBitmap())
    image.use {
        // PNG always gets the fixed value 40. Other formats use the caller's quality, so 0.85
        // becomes 85.
        val encodingQuality = if (format == EncodedImageFormat.PNG) {
            40
        } else {
            quality.encodingQualityPercent()
        }
        // A null result from encodeToData raises an IllegalStateException carrying the message
        // text.
        it.encodeToData(format, encodingQuality)?.use { data -> data.bytes } ?: error("图片编码失败。")
    }
}
