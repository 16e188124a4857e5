/*
 * Loads an image file into a Compose ImageBitmap for use in composables, optionally shrunk to a
 * maximum long edge. The composable keys its state on the file's content version and the size
 * limit, then runs a coroutine that reads and decodes off the main thread. Decoding goes through
 * Skia: the encoded bytes become an Image, which is either converted directly or redrawn into a
 * smaller bitmap first.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.foundation.image.contentVersion
import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Image
import org.jetbrains.skia.SamplingMode

@Composable
fun rememberFileImageBitmap(
    file: File?,
    maxLongEdgePixels: Int? = null,
): ImageBitmap? {
    val sourceVersion = file?.contentVersion
    // Keying remember on the same values as the effect resets the result to null whenever the
    // content or limit changes, so callers see null until the new decode finishes.
    var bitmap by remember(sourceVersion, maxLongEdgePixels) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(sourceVersion, maxLongEdgePixels) {
        // A null file, or a path that is not a regular file, yields null without reading anything.
        bitmap = file
            ?.takeIf(File::isFile)
            ?.let { target ->
                loadDecodedImage(file = target) { image ->
                    decodeImage(
                        image = image,
                        maxLongEdgePixels = maxLongEdgePixels,
                    )
                }
            }
    }
    return bitmap
}

// Decodes on the IO dispatcher; decoding failures yield null, cancellation is rethrown.
private suspend fun <T> loadDecodedImage(
    file: File,
    block: (Image) -> T,
): T? = withContext(Dispatchers.IO) {
    try {
        // use closes the Skia Image once the block has built its result.
        Image.makeFromEncoded(file.readBytes()).use(block)
    } catch (throwable: Exception) {
        throwable.rethrowIfCancellation()
        null
    }
}

private fun decodeImage(
    image: Image,
    maxLongEdgePixels: Int?,
): ImageBitmap {
    // A null, zero or negative limit means no scaling.
    if (maxLongEdgePixels == null || maxLongEdgePixels <= 0) {
        return image.toComposeImageBitmap()
    }
    return image.toScaledImageBitmap(maxLongEdgePixels)
}

private fun Image.toScaledImageBitmap(
    maxLongEdgePixels: Int,
): ImageBitmap {
    val sourceLongEdge = max(width, height)
    // Images already within the limit are converted unchanged, so this never enlarges.
    if (sourceLongEdge <= maxLongEdgePixels) {
        return toComposeImageBitmap()
    }
    // For 4000x3000 with a limit of 1000, scale is 0.25, giving 1000x750.
    val scale = maxLongEdgePixels.toDouble() / sourceLongEdge
    // The floor of 1 keeps thin images valid: 10000x20 at limit 100 gives height 0.2, which rounds
    // to 0 and becomes 1.
    val targetWidth = (width * scale).roundToInt().coerceAtLeast(1)
    val targetHeight = (height * scale).roundToInt().coerceAtLeast(1)
    // The scaled pixels live in a temporary bitmap that is closed after being wrapped as a new
    // Image.
    Bitmap().use { bitmap ->
        check(bitmap.allocN32Pixels(targetWidth, targetHeight, false)) { "缩略图像素分配失败" }
        checkNotNull(bitmap.peekPixels()).use { pixmap ->
            check(scalePixels(pixmap, SamplingMode.LINEAR, false)) { "缩略图缩放失败" }
        }
        Image.makeFromBitmap(bitmap).use { scaledImage ->
            return scaledImage.toComposeImageBitmap()
        }
    }
}
