package com.ixlatia.txgj.pc.foundation.image

import androidx.compose.ui.unit.IntSize
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

/**
 * Reads an image's pixel width and height by decoding it with Skia.
 */
internal fun File.readImagePixelSize(): IntSize {
    // Skia decodes the whole file just to read its size, and use releases the native image
    // afterwards.
    Image.makeFromEncoded(readBytes()).use { image ->
        return IntSize(width = image.width, height = image.height)
    }
}

/**
 * Reads the file with ImageIO and, when that fails, decodes it with Skia and
 * transcodes it through PNG so ImageIO can read it.
 */
@Suppress("ReturnCount")
internal fun File.readPrintCompatibleBufferedImage(): BufferedImage? {
    // ImageIO.read returns null when no registered reader handles the format, and exceptions also
    // become null, so either case falls through to Skia.
    runCatching { ImageIO.read(this) }.getOrNull()?.let { return it }

    // Any failure while decoding or while encoding to PNG yields null instead of throwing.
    return runCatching {
        Image.makeFromEncoded(readBytes()).use { skiaImage ->
            skiaImage.encodeToData(EncodedImageFormat.PNG, quality = 100)?.use { encodedData ->
                ByteArrayInputStream(encodedData.bytes).use { input ->
                    ImageIO.read(input)
                }
            }
        }
    }.getOrNull()
}
