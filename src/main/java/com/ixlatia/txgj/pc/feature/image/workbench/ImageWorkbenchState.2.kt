package com.ixlatia.txgj.pc.feature.image.workbench

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.IntSize
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.foundation.image.isSupportedVideoFile
import com.ixlatia.txgj.pc.foundation.image.readImagePixelSize
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image

@Composable
internal fun rememberImageWorkbenchState(sessionId: Long, sourceFiles: List<File>): ImageWorkbenchState = remember(sessionId) {
    ImageWorkbenchState(sourceFiles = sourceFiles)
}

/**
 * A null file yields Failed rather than throwing. Only the pixel size is read, not the pixels.
 */
internal suspend fun loadWorkbenchImageSource(file: File?): ImageWorkbenchImageLoadState =
    when {
        file == null -> ImageWorkbenchImageLoadState.Failed("请选择图片")
        // Video files are not decoded here; they get a fixed 1280x720 size.
        file.isSupportedVideoFile() -> ImageWorkbenchImageLoadState.Ready(imagePixelSize = IntSize(1280, 720), null)
        else -> try {
            ImageWorkbenchImageLoadState.Ready(imagePixelSize = withContext(Dispatchers.IO) { file.readImagePixelSize() }, null)
        } catch (error: Exception) {
            // Cancellation is a subclass of Exception, so it must escape this catch or the
            // coroutine would keep running.
            rethrowIfCancellation(error)
            ImageWorkbenchImageLoadState.Failed(error.message ?: "图片加载失败")
        }
    }

/**
 * Any read or decode error returns null. Callers see null, not an exception.
 */
internal suspend fun File.toWorkbenchImageSrc(): ImageBitmap? = withContext(Dispatchers.IO) {
    try {
        // The Skia image is closed once converted.
        Image.makeFromEncoded(readBytes()).use { skiaImage ->
            skiaImage.toComposeImageBitmap()
        }
    } catch (error: Exception) {
        rethrowIfCancellation(error)
        null
    }
}
