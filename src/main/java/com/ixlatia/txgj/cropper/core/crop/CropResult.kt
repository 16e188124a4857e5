package com.ixlatia.txgj.cropper.core.crop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.unit.IntSize
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 按当前变换、裁切框与形状生成裁切结果，形状外透明。
 * 结果超出 [maxSize] 时等比缩小到放得进；裁切框为空时返回 null。
 */
fun CropState.createResult(maxSize: IntSize?): ImageBitmap? {
    val region = region
    if (region.isEmpty) return null
    val fit = maxSize
        ?.let { min(1f, min(it.width / region.width, it.height / region.height)) }
        ?: 1f
    val width = (region.width * fit).roundToInt().coerceAtLeast(1)
    val height = (region.height * fit).roundToInt().coerceAtLeast(1)
    val result = ImageBitmap(width, height)
    val matrix = transform.asMatrix(sourceSize).apply {
        timesAssign(
            Matrix().apply {
                scale(width / region.width, height / region.height)
                translate(-region.left, -region.top)
            },
        )
    }
    Canvas(result).apply {
        clipPath(shape.asPath(Rect(0f, 0f, width.toFloat(), height.toFloat())))
        concat(matrix)
        drawImage(src, Offset.Zero, Paint())
    }
    return result
}
