package com.ixlatia.txgj.pc.feature.image.workbench

import androidx.compose.ui.unit.IntSize

import com.ixlatia.txgj.cropper.core.crop.CropState
import com.ixlatia.txgj.cropper.txgjCropState

import kotlin.math.roundToInt

internal val CropPreviewMaxSize = IntSize(1600, 1600)
internal fun geometry(cropState: CropState): CropGeometry {
    return CropGeometry(
        transform = cropState.transform,
        region = cropState.region,
        shape = cropState.shape,
        aspectLock = cropState.aspectLock,
        signature = signature(cropState),
    )
}
internal fun restoreGeometry(
    cropState: CropState,
    geometry: CropGeometry,
) {
    // aspectLock stays off while transform, region and shape are assigned, and the saved value is
    // set last. Reordering may let the lock reshape the restored region.
    cropState.aspectLock = false
    cropState.transform = geometry.transform
    cropState.region = geometry.region
    cropState.shape = geometry.shape
    cropState.aspectLock = geometry.aspectLock
}

/**
 * 为渲染复制一份裁切状态。
 */
internal fun copyForRendering(cropState: CropState): CropState {
    // A new state on the same source with the geometry applied, so rendering works on its own
    // object.
    return txgjCropState(cropState.src).also { copy ->
        restoreGeometry(copy, geometry(cropState))
    }
}

/**
 * Scale and region become integer thousandths, so 0.12345 gives 123, while the angle is kept as
 * is.
 */
internal fun signature(cropState: CropState): CropSignature {
    val transform = cropState.transform
    val region = cropState.region
    val shape = cropState.shape
    return CropSignature(
        shape = shape,
        rotateDeg = transform.angleDeg,
        userScaleXMilli = transform.scale.scaleX.signatureComponent(),
        userScaleYMilli = transform.scale.scaleY.signatureComponent(),
        left = region.left.signatureComponent(),
        top = region.top.signatureComponent(),
        right = region.right.signatureComponent(),
        bottom = region.bottom.signatureComponent(),
    )
}

// 按千分位取整，便于比较
private fun Float.signatureComponent(): Int = (this * 1000f).roundToInt()
