package com.ixlatia.txgj.pc.feature.image.workbench

import com.ixlatia.txgj.cropper.core.crop.CropState

import kotlin.math.ceil
import kotlin.math.floor

/**
 * 将裁切状态转换为引擎裁切参数。
 */
internal fun imageEngineCropParameters(cropState: CropState): Map<String, String>? {
    // Any transform yields null; only an untransformed region maps to these parameters.
    if (cropState.transform.hasTransform) return null
    val defaultRegion = cropState.defaultRegion
    // The region is clamped into defaultRegion, and right and bottom never fall below left and
    // top.
    val left = cropState.region.left.coerceIn(defaultRegion.left, defaultRegion.right)
    val top = cropState.region.top.coerceIn(defaultRegion.top, defaultRegion.bottom)
    val right = cropState.region.right.coerceIn(left, defaultRegion.right)
    val bottom = cropState.region.bottom.coerceIn(top, defaultRegion.bottom)
    // Rounding outward keeps partial pixels: left 10.4 and right 20.2 give cropLeft 10 and width
    // 11.
    val cropLeft = floor(left).toInt().coerceAtLeast(0)
    val cropTop = floor(top).toInt().coerceAtLeast(0)
    val cropRight = ceil(right).toInt().coerceAtMost(defaultRegion.right.toInt())
    val cropBottom = ceil(bottom).toInt().coerceAtMost(defaultRegion.bottom.toInt())
    // Width and height are at least 1, even for an empty region.
    return mapOf(
        "cropLeft" to cropLeft.toString(),
        "cropTop" to cropTop.toString(),
        "cropWidth" to (cropRight - cropLeft).coerceAtLeast(1).toString(),
        "cropHeight" to (cropBottom - cropTop).coerceAtLeast(1).toString(),
    )
}
