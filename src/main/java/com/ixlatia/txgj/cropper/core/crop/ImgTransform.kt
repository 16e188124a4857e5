package com.ixlatia.txgj.cropper.core.crop

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.layout.ScaleFactor
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.util.lerp
import kotlin.math.roundToInt

/** 图片变换：绕图片中心先缩放（负值为翻转）再旋转 [angleDeg] 度（顺时针）。 */
data class ImgTransform(
    val angleDeg: Int = 0,
    val scale: ScaleFactor = ScaleFactor(1f, 1f),
) {
    val hasTransform: Boolean
        get() = angleDeg != 0 || scale != ScaleFactor(1f, 1f)
}

/** 把 [imgSize] 大小的图片坐标映射到变换后坐标的矩阵。 */
fun ImgTransform.asMatrix(imgSize: IntSize): Matrix = Matrix().apply {
    val cx = imgSize.width / 2f
    val cy = imgSize.height / 2f
    // Compose 的 Matrix 操作作用在已有变换之前，所以实际顺序与书写顺序相反。
    translate(cx, cy)
    rotateZ(angleDeg.toFloat())
    scale(scale.scaleX, scale.scaleY)
    translate(-cx, -cy)
}

/** 变换改变时平滑过渡到新值，角度走较短的方向。 */
@Composable
fun animateImgTransform(target: ImgTransform): State<ImgTransform> {
    val state = remember { mutableStateOf(target) }
    LaunchedEffect(target) {
        val start = state.value
        val turn = ((target.angleDeg - start.angleDeg) % 360 + 540) % 360 - 180
        animate(0f, 1f, animationSpec = tween(250)) { fraction, _ ->
            state.value = ImgTransform(
                angleDeg = start.angleDeg + (turn * fraction).roundToInt(),
                scale = ScaleFactor(
                    lerp(start.scale.scaleX, target.scale.scaleX, fraction),
                    lerp(start.scale.scaleY, target.scale.scaleY, fraction),
                ),
            )
        }
        state.value = target
    }
    return state
}
