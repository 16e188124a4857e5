/*
 * Ready-made CropShape values, each building a new Path fitted to the given Rect. They are a plain
 * rectangle, an oval inscribed in the rect (a circle only when the rect is square), a five-pointed
 * star from a fixed 32×32 outline, and a rounded rectangle whose radius follows the shorter side.
 */
package com.ixlatia.txgj.cropper.core.crop

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path

val rectCropShape: CropShape = CropShape { rect -> Path().apply { addRect(rect) } }

val circleCropShape: CropShape = CropShape { rect -> Path().apply { addOval(rect) } }

/**
 * The per-axis factors map grid units onto the rect. For example, a 64×32 rect gives sx = 2 and sy
 * = 1, so the star stretches rather than keeping its proportions.
 */
val starCropShape: CropShape = CropShape { rect ->
    val sx = (rect.right - rect.left) / 32f
    val sy = (rect.bottom - rect.top) / 32f
    // 五角星顶点 (x, y)，以 32×32 网格为基准，再缩放到目标矩形
    val starPath = floatArrayOf(
        31.95f, 12.418856f,
        20.63289f, 11.223692f,
        16f, 0.83228856f,
        11.367113f, 11.223692f,
        0.05000003f, 12.418856f,
        8.503064f, 20.03748f,
        6.1431603f, 31.167711f,
        16f, 25.48308f,
        25.85684f, 31.167711f,
        23.496937f, 20.03748f,
    )
    Path().apply {
        moveTo(
            starPath[0] * sx + rect.left,
            starPath[1] * sy + rect.top,
        )
        // Starts at 1 because vertex 0 was used by moveTo. With 10 vertices this draws 9 lines,
        // and close() adds the last edge.
        for (i in 1 until starPath.size / 2) {
            lineTo(
                starPath[i * 2] * sx + rect.left,
                starPath[i * 2 + 1] * sy + rect.top,
            )
        }
        close()
    }
}

/** 圆角矩形，圆角半径为短边的 [cornerPercent]%。 */
data class RoundRectCropShape(private val cornerPercent: Int) : CropShape {
    override fun asPath(rect: Rect): Path {
        // For example, a 200×100 rect with cornerPercent 25 gives radius 100 × 25 / 100 = 25.
        val radius = minOf(rect.width, rect.height) * cornerPercent / 100f
        return Path().apply { addRoundRect(RoundRect(rect, CornerRadius(radius))) }
    }
}
