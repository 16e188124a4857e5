/*
 * Public entry points over the core crop package: a CropState built from a source bitmap, a style
 * builder that cleans its numeric inputs, extension aliases for rotate, flip and reset, and a
 * composable preview. Callers make the state and style once, pass both to TxgjCropperPreview, and
 * call the extensions on that same state object.
 */
package com.ixlatia.txgj.cropper

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.cropper.core.crop.CropState
import com.ixlatia.txgj.cropper.core.crop.CropperStyle
import com.ixlatia.txgj.cropper.core.crop.CropperStyleGuidelines
import com.ixlatia.txgj.cropper.core.crop.flipHorizontal
import com.ixlatia.txgj.cropper.core.crop.rotLeft
import com.ixlatia.txgj.cropper.core.crop.rotRight
import com.ixlatia.txgj.cropper.ui.CropperPreview

/** 根据源图创建裁剪状态。 */
fun txgjCropState(src: ImageBitmap): CropState = CropState(src)

/**
 * Non-finite or out-of-range values fall back to their defaults. A stroke of NaN or -1.dp becomes
 * 2.dp, but 0.dp is kept because the check is >= 0. touchRad, cell size and minCropSizePx must be
 * strictly positive. initialViewportScale is only checked for finiteness, so zero or negative
 * scales pass through. The overlay parameter maps to overlayColor.
 */
fun txgjCropperStyle(
    backgroundColor: Color,
    rectColor: Color,
    rectStrokeWidth: Dp = 2.dp,
    overlay: Color,
    overlayCheckerboard: Boolean = false,
    checkerboardLightColor: Color = Color.White,
    checkerboardDarkColor: Color = Color.LightGray,
    checkerboardCellSize: Dp = 12.dp,
    touchRad: Dp = 20.dp,
    guidelines: CropperStyleGuidelines? = CropperStyleGuidelines(),
    initialViewportScale: Float = 1f,
    cropFrameHandlesEnabled: Boolean = true,
    minCropSizePx: Float = 50f,
): CropperStyle = CropperStyle(
    backgroundColor = backgroundColor,
    rectColor = rectColor,
    rectStrokeWidth = rectStrokeWidth.takeIf { it.value.isFinite() && it.value >= 0f } ?: 2.dp,
    touchRad = touchRad.takeIf { it.value.isFinite() && it.value > 0f } ?: 20.dp,
    guidelines = guidelines,
    overlayColor = overlay,
    overlayCheckerboard = overlayCheckerboard,
    checkerboardLightColor = checkerboardLightColor,
    checkerboardDarkColor = checkerboardDarkColor,
    checkerboardCellSize = checkerboardCellSize.takeIf { it.value.isFinite() && it.value > 0f } ?: 12.dp,
    initialViewportScale = initialViewportScale.takeIf { it.isFinite() } ?: 1f,
    cropFrameHandlesEnabled = cropFrameHandlesEnabled,
    minCropSizePx = minCropSizePx.takeIf { it.isFinite() && it > 0f } ?: 50f,
)

/**
 * These public names delegate one-to-one to the core CropState operations, and add no logic of
 * their own.
 */
fun CropState.rotateLeft() = rotLeft()
fun CropState.rotateRight() = rotRight()
fun CropState.flipHorizontally() = flipHorizontal()
fun CropState.resetCrop() = reset()

/** 裁剪编辑区
 * @param state 裁剪状态管理对象
 * @param style 裁剪器视觉样式
 * @param modifier 修饰符
 * @param viewportInteractionEnabled 是否允许视口交互（默认 true）
*/
@Composable
fun TxgjCropperPreview(
    state: CropState,
    style: CropperStyle,
    modifier: Modifier = Modifier,
    viewportInteractionEnabled: Boolean = true,
    viewportResetKey: Int = 0,
    onViewportScaleChange: (Float) -> Unit = {},
) {
    // Keying on the state instance drops all remembered preview state when a different CropState
    // is passed. Without it, positions or gestures held for the previous image would carry over to
    // the new one.
    key(state) {
        CropperPreview(
            state = state,
            style = style,
            modifier = modifier,
            viewportInteractionEnabled = viewportInteractionEnabled,
            viewportResetKey = viewportResetKey,
            onViewportScaleChange = onViewportScaleChange,
        )
    }
}
