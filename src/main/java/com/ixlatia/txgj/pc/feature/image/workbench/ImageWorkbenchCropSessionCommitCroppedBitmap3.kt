/*
 * Renders a crop state at the frame spec's output size and puts the bitmap, which may be null,
 * into the caller's object reference instead of returning it.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import androidx.compose.ui.graphics.ImageBitmap

import com.ixlatia.txgj.cropper.core.crop.CropState
import com.ixlatia.txgj.cropper.core.crop.createResult

import kotlin.jvm.internal.Ref

internal suspend fun commitCroppedBitmap(
    unpublishedBitmap: Ref.ObjectRef<ImageBitmap?>,
    renderingState: CropState,
    frameSpec: ImageWorkbenchCropFrameSpec?,
) {
    unpublishedBitmap.element = renderingState.createResult(frameSpec?.outputSize)
}
