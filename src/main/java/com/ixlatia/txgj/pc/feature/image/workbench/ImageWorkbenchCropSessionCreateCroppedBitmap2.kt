/*
 * Renders a crop state at the frame spec's output size and throws IllegalStateException instead of
 * returning null when rendering yields no bitmap.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import androidx.compose.ui.graphics.ImageBitmap

import com.ixlatia.txgj.cropper.core.crop.CropState
import com.ixlatia.txgj.cropper.core.crop.createResult

internal suspend fun createCroppedBitmap(
    cropState: CropState,
    frameSpec: ImageWorkbenchCropFrameSpec?,
): ImageBitmap {
    val result = cropState.createResult(frameSpec?.outputSize)
    return result ?: error("裁剪结果生成失败")
}
