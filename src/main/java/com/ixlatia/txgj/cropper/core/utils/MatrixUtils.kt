package com.ixlatia.txgj.cropper.core.utils

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Matrix

/** 设为把 [src] 缩放平移到 [dst] 的矩阵。 */
fun Matrix.setRectToRect(src: Rect, dst: Rect) {
    reset()
    translate(dst.left, dst.top)
    scale(dst.width / src.width, dst.height / src.height)
    translate(-src.left, -src.top)
}

/** 先做本矩阵的变换，再做 [other] 的。 */
operator fun Matrix.times(other: Matrix): Matrix = copy().apply { timesAssign(other) }

fun Matrix.copy(): Matrix = Matrix(values.copyOf())
