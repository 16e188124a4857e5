package com.ixlatia.txgj.cropper.core.utils

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerId

/** 手势回调：拖动开始（位置、是否只平移）、拖动、拖动结束、缩放（倍数、中心、平移）。 */
internal class GestureCallbacks(
    val onDragStart: (Offset, Boolean) -> Unit,
    val onDrag: (Offset) -> Unit,
    val onDragEnd: () -> Unit,
    val onZoom: (Float, Offset, Offset) -> Unit,
)

/** 一次触控手势的进行状态。 */
internal class GestureData {
    var dragPointerId: PointerId? = null
    var initialPosition = Offset.Zero
    var currentPosition = Offset.Zero
    var pointerCount = 0
    var panOnly = false
    var dragActive = false
    var zoomActive = false
}
