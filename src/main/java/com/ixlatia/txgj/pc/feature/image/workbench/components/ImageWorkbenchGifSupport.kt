/*
 * Turns GIF workbench settings held in an image feature session into preview timing, playback
 * order, canvas size and video trim range. Text settings are read only when the session is an
 * ImageFeatureValueSession, and fixed defaults apply otherwise. A composable probes source file
 * dimensions on the IO dispatcher, and gifCanvasSize uses that result when the context has no
 * selected image size. Every size passes through safeGifCanvasSize, so the canvas stays within
 * 240–720 wide and 160–1200 high.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntSize
import com.ixlatia.txgj.image.parseImageHexColorOrNull
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureValueSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.foundation.image.contentVersion
import com.ixlatia.txgj.pc.foundation.image.isSupportedVideoFile
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.roundToInt

private val GifDefaultCanvasSize = IntSize(480, 480)
private val GifVideoDefaultCanvasSize = IntSize(1280, 720)

/**
 * Missing or non-numeric text gives 300 ms, and other values are clamped, so "20" becomes 50 and
 * "9000" becomes 5000.
 */
internal fun ImageFeatureSession.gifPreviewFrameDurationMillis(): Long =
    ((this as? ImageFeatureValueSession)?.textValue("imageFrameDurationMs")?.toLongOrNull()?.coerceIn(50L, 5_000L) ?: 300L)

internal fun ImageFeatureSession.gifPreviewPlaybackMode(): String =
    snapshotSelectedValue("selectedPlaybackId") ?: "forward"

internal fun String?.toGifCanvasBackgroundColor(fallback: Color): Color =
    parseImageHexColorOrNull(this)?.let { Color(it.argb) } ?: fallback

@Composable
internal fun rememberGifSourceMaxSize(
    sourceFiles: List<File>,
    enabled: Boolean,
): IntSize? {
    // The state and effect are keyed on these contentVersion values, so a change in any of them
    // restarts the probe.
    val sourceVersions = sourceFiles.map { it.contentVersion }
    // New keys create a fresh state that reads null until the probe finishes, so a size from the
    // old inputs is never returned.
    val sourceMaxSize = remember(sourceVersions, enabled) {
        mutableStateOf<IntSize?>(null)
    }
    LaunchedEffect(sourceVersions, enabled) {
        // While disabled, the state stays null.
        if (!enabled) return@LaunchedEffect
        sourceMaxSize.value = withContext(Dispatchers.IO) {
            // Video files are not decoded and count as 1280x720. Images that cannot be read are
            // dropped by mapNotNull.
            val sizes = sourceFiles.mapNotNull { file ->
                if (file.isSupportedVideoFile()) {
                    GifVideoDefaultCanvasSize
                } else {
                    file.readGifSourceImageSize()
                }
            }
            // Width and height are maximised separately, so 300x900 and 700x200 give 700x900. An
            // empty list yields null.
            sizes
                .takeIf { it.isNotEmpty() }
                ?.fold(IntSize.Zero) { maxSize, size ->
                    IntSize(max(maxSize.width, size.width), max(maxSize.height, size.height))
                }
                ?.safeGifCanvasSize()
        }
    }
    return sourceMaxSize.value
}

/**
 * Returns null when there is no stream, no ImageIO reader, or any exception. Only image index 0 is
 * measured.
 */
internal fun File.readGifSourceImageSize(): IntSize? =
    runCatching {
        ImageIO.createImageInputStream(this)?.use { input ->
            val readers = ImageIO.getImageReaders(input)
            if (!readers.hasNext()) return@use null
            val reader = readers.next()
            try {
                reader.setInput(input)
                IntSize(reader.getWidth(0), reader.getHeight(0)).safeGifCanvasSize()
            } finally {
                // Disposing in finally releases the reader even when reading the size throws.
                reader.dispose()
            }
        }
    }.getOrNull()

internal fun ImageFeatureSession.gifCanvasSize(
    context: ImageWorkbenchContext,
    sourceMaxSize: IntSize?,
): IntSize {
    val aspectId = (this as? ImageFeatureValueSession)?.selectedValue("selectedAspectId") ?: "source"
    // Precedence is the context's selected image size, then the probed maximum, then 480x480.
    val sourceSize = (context.selectedImageSize ?: sourceMaxSize ?: GifDefaultCanvasSize).safeGifCanvasSize()
    val outputWidth = (this as? ImageFeatureValueSession)
        ?.textValue("outputWidth")
        ?.toIntOrNull()
        ?.coerceIn(240, 720)
        ?: 480
    val width: Int
    val height: Int
    when (aspectId) {
        "source" -> {
            width = outputWidth
            // For example, 480 wide with a 1920x1080 source gives 480*1080/1920 = 270.
            height = (outputWidth.toDouble() * sourceSize.height / sourceSize.width.coerceAtLeast(1)).roundToInt()
        }
        "four_five" -> {
            width = outputWidth
            height = outputWidth * 5 / 4
        }
        "landscape" -> {
            width = outputWidth
            // Integer division truncates, so 250 gives 140, which the final clamp raises to 160.
            height = outputWidth * 9 / 16
        }
        else -> {
            width = outputWidth
            height = outputWidth
        }
    }
    return IntSize(width, height).safeGifCanvasSize()
}

// Clamps each side to the supported canvas range; non-positive sides fall back to the default canvas.
private fun IntSize.safeGifCanvasSize(): IntSize {
    val safeWidth = this.width.takeIf { it > 0 }?.coerceIn(240, 720) ?: GifDefaultCanvasSize.width
    val safeHeight = this.height.takeIf { it > 0 }?.coerceIn(160, 1200) ?: GifDefaultCanvasSize.height
    return IntSize(safeWidth, safeHeight)
}

internal fun ImageFeatureSession.gifVideoStartMillis(): Int =
    gifVideoMillis("videoStartMs", 0, 0)

internal fun ImageFeatureSession.gifVideoEndMillis(): Int =
    gifVideoMillis("videoEndMs", 5_000, 100)

private fun ImageFeatureSession.gifVideoMillis(
    key: String,
    defaultValue: Int,
    minimumValue: Int,
): Int =
    ((this as? ImageFeatureValueSession)?.textValue(key)?.toIntOrNull() ?: defaultValue).coerceAtLeast(minimumValue)

internal fun ImageFeatureSession.updateGifVideoStartMillis(value: Int) {
    (this as? ImageFeatureValueSession)?.updateTextValue("videoStartMs", value.coerceAtLeast(0).toString())
}

internal fun ImageFeatureSession.updateGifVideoEndMillis(value: Int) {
    (this as? ImageFeatureValueSession)?.updateTextValue("videoEndMs", value.coerceAtLeast(100).toString())
}

internal fun nextGifPreviewFrame(
    currentIndex: Int,
    frameCount: Int,
    playbackMode: String,
    direction: Int,
): GifPreviewFrame {
    // With zero or one frame, this returns frame 0 and avoids taking a modulo by zero.
    if (frameCount <= 1) return GifPreviewFrame(0, 1)
    return when (playbackMode) {
        "reverse" -> GifPreviewFrame((currentIndex - 1 + frameCount) % frameCount, -1)
        "ping_pong" -> {
            val nextIndex = currentIndex + direction
            if (nextIndex in 0 until frameCount) {
                GifPreviewFrame(nextIndex, direction)
            } else {
                // Bounces at either end: index 3 of 4 frames moving +1 becomes index 2 moving -1.
                GifPreviewFrame(currentIndex + (-direction), -direction)
            }
        }
        else -> GifPreviewFrame((currentIndex + 1) % frameCount, 1)
    }
}

internal fun Modifier.clearGifMaterialActivationOnPointerDown(
    enabled: Boolean,
    onClear: () -> Unit,
): Modifier {
    if (!enabled) return this
    // The pointerInput is keyed on onClear, so passing a new lambda restarts the gesture loop.
    return pointerInput(onClear) {
        awaitEachGesture {
            // Listening in the Initial pass with requireUnconsumed false fires onClear on every
            // press, before children can consume it.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            onClear()
        }
    }
}
