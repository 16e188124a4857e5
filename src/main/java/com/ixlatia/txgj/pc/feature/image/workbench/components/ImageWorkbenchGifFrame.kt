/*
 * Animates a GIF result preview by cycling a remembered frame index in a coroutine and returning
 * that frame's bitmap. The index and the loop restart whenever the file's content version, the
 * frame list or the delay list changes.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import com.ixlatia.txgj.pc.foundation.image.contentVersion
import kotlinx.coroutines.delay
import java.io.File

@Composable
internal fun rememberResultGifFrame(file: File, preview: ImageWorkbenchResultGifPreview): ImageBitmap? {
    val fileVersion = file.contentVersion
    val frames = preview.frames
    // Keyed like the effect, so a new file version or frame list starts again at frame 0.
    val frameIndex = remember(fileVersion, frames) { mutableIntStateOf(0) }
    val delaysMs = preview.delaysMillis
    // Restart from the first frame and advance using each frame's own delay
    LaunchedEffect(fileVersion, frames, delaysMs) {
        frameIndex.intValue = 0
        while (true) {
            // Empty or single-frame previews need no animation, so the loop ends.
            if (preview.frames.size <= 1) {
                return@LaunchedEffect
            }
            val delayMs = preview.frameDelayMillis(frameIndex.intValue)
            delay(delayMs)
            // Wraps around: with 3 frames, index 2 goes back to 0.
            frameIndex.intValue = (frameIndex.intValue + 1) % preview.frames.size
        }
    }
    // Null when there are no frames.
    return preview.frames.getOrNull(frameIndex.intValue)
}
