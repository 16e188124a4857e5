package com.ixlatia.txgj.cropper.core.crop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.cropper.core.utils.abs

/** 裁切框内的参考线：横竖各 [count] 条。 */
data class CropperStyleGuidelines(
    val count: Int = 2,
    val color: Color = Color.White,
    val width: Dp = 1.dp,
)

/** 裁切器的视觉与交互样式。 */
class CropperStyle(
    val backgroundColor: Color,
    val rectColor: Color,
    val rectStrokeWidth: Dp,
    val touchRad: Dp,
    val guidelines: CropperStyleGuidelines?,
    val overlayColor: Color,
    val overlayCheckerboard: Boolean,
    val checkerboardLightColor: Color,
    val checkerboardDarkColor: Color,
    val checkerboardCellSize: Dp,
    val initialViewportScale: Float,
    val cropFrameHandlesEnabled: Boolean,
    val minCropSizePx: Float,
) {
    /** 拖动手柄的相对位置：四角与四边中点。 */
    val handles: List<Offset> = listOf(
        Offset(0f, 0f), Offset(1f, 0f), Offset(1f, 1f), Offset(0f, 1f),
        Offset(0.5f, 0f), Offset(1f, 0.5f), Offset(0.5f, 1f), Offset(0f, 0.5f),
    )

    /** 绘制参考线、裁切框描边，以及启用时的手柄。 */
    fun drawCropRect(scope: DrawScope, region: Rect) = with(scope) {
        guidelines?.let { lines ->
            for (i in 1..lines.count) {
                val fraction = i / (lines.count + 1f)
                val x = region.left + region.width * fraction
                val y = region.top + region.height * fraction
                drawLine(lines.color, Offset(x, region.top), Offset(x, region.bottom), lines.width.toPx())
                drawLine(lines.color, Offset(region.left, y), Offset(region.right, y), lines.width.toPx())
            }
        }
        val strokeWidth = rectStrokeWidth.toPx()
        drawRect(rectColor, region.topLeft, region.size, style = Stroke(strokeWidth))
        if (cropFrameHandlesEnabled) {
            handles.forEach { drawCircle(rectColor, radius = strokeWidth * 2f, center = region.abs(it)) }
        }
    }
}
