package com.ixlatia.txgj.cropper.core.utils

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import kotlin.math.max
import kotlin.math.min

/** 相对坐标（0..1）换算为矩形内的绝对坐标，如 (1, 0.5) 为右边中点。 */
fun Rect.abs(rel: Offset): Offset = Offset(left + rel.x * width, top + rel.y * height)

/**
 * 按拖动手柄移动对应的边：手柄 x/y 为 0 时移动左/上边，为 1 时移动右/下边，其余不动。
 * 每边都不会越过对边减去 [minSize]。
 */
fun Rect.resize(handle: Offset, delta: Offset, minSize: Float): Rect = Rect(
    left = if (handle.x == 0f) min(left + delta.x, right - minSize) else left,
    top = if (handle.y == 0f) min(top + delta.y, bottom - minSize) else top,
    right = if (handle.x == 1f) max(right + delta.x, left + minSize) else right,
    bottom = if (handle.y == 1f) max(bottom + delta.y, top + minSize) else bottom,
)

/** 平移到与 [outer] 同心。 */
fun Rect.centerIn(outer: Rect): Rect = translate(outer.center - center)

/** 平移回 [bounds] 内；比 [bounds] 大的一边对齐到 [bounds] 的左/上边。 */
fun Rect.constrainOffset(bounds: Rect): Rect {
    val x = left.coerceAtMost(bounds.right - width).coerceAtLeast(bounds.left)
    val y = top.coerceAtMost(bounds.bottom - height).coerceAtLeast(bounds.top)
    return Rect(Offset(x, y), size)
}

/** 同心、放得进本矩形的最大的 [aspect]（宽/高）比例矩形。 */
fun Rect.setAspect(aspect: Float): Rect {
    val newWidth = min(width, height * aspect)
    return Rect(Offset.Zero, Size(newWidth, newWidth / aspect)).centerIn(this)
}
