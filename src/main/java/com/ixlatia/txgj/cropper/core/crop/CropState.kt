package com.ixlatia.txgj.cropper.core.crop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ScaleFactor
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize
import com.ixlatia.txgj.cropper.core.utils.constrainOffset
import com.ixlatia.txgj.cropper.core.utils.copy
import kotlin.math.min

/**
 * 一张图片的裁切状态。[region] 以变换后的图片坐标表示，并始终留在 [imageBounds] 内；
 * [aspectLock] 打开时，改变大小的赋值保持原宽高比。
 */
class CropState(val src: ImageBitmap) {
    val sourceSize: IntSize = IntSize(src.width, src.height)

    /** 未变换时整张图片的区域。 */
    val defaultRegion: Rect = Rect(Offset.Zero, sourceSize.toSize())

    var aspectLock by mutableStateOf(false)

    var shape: CropShape by mutableStateOf(rectCropShape)

    private var transformState by mutableStateOf(ImgTransform())
    private var regionState by mutableStateOf(defaultRegion)

    /** 改变变换时，裁切框随图片内容一起旋转、翻转。 */
    var transform: ImgTransform
        get() = transformState
        set(value) {
            val toImage = transformState.asMatrix(sourceSize).copy().apply { invert() }
            val imageRegion = toImage.map(regionState)
            transformState = value
            regionState = value.asMatrix(sourceSize).map(imageRegion)
        }

    var region: Rect
        get() = regionState
        set(value) {
            regionState = updateRegion(regionState, value, imageBounds, aspectLock)
        }

    /** 变换后整张图片所占的区域。 */
    val imageBounds: Rect
        get() = transform.asMatrix(sourceSize).map(defaultRegion)

    fun reset() {
        aspectLock = false
        transform = ImgTransform()
        region = defaultRegion
    }
}

fun CropState.rotLeft() {
    transform = transform.copy(angleDeg = (transform.angleDeg + 270) % 360)
}

fun CropState.rotRight() {
    transform = transform.copy(angleDeg = (transform.angleDeg + 90) % 360)
}

/** 沿屏幕水平方向翻转：旋转了 90°/270° 时翻转的是图片的纵向。 */
fun CropState.flipHorizontal() {
    val scale = transform.scale
    transform = transform.copy(
        scale = if ((transform.angleDeg / 90) % 2 == 0) {
            ScaleFactor(-scale.scaleX, scale.scaleY)
        } else {
            ScaleFactor(scale.scaleX, -scale.scaleY)
        },
    )
}

/**
 * 大小不变的赋值只平移回 [bounds] 内；改变大小时越界的边停在 [bounds] 边上，
 * 锁定比例时再按原比例调整，没动的边保持不动。
 */
private fun updateRegion(old: Rect, new: Rect, bounds: Rect, aspectLock: Boolean): Rect {
    if (new.size == old.size) return new.constrainOffset(bounds)
    val clamped = new.intersect(bounds)
    if (!aspectLock || old.isEmpty || clamped.isEmpty) return clamped
    val aspect = old.width / old.height
    // 只拖一条边时由那条边决定大小，拖角时取放得进的最大尺寸。
    val wanted = when {
        clamped.height == old.height -> clamped.width
        clamped.width == old.width -> clamped.height * aspect
        else -> min(clamped.width, clamped.height * aspect)
    }
    val width = min(wanted, min(bounds.width, bounds.height * aspect))
    val height = width / aspect
    val x = when {
        clamped.left == old.left -> clamped.left
        clamped.right == old.right -> clamped.right - width
        else -> clamped.center.x - width / 2f
    }
    val y = when {
        clamped.top == old.top -> clamped.top
        clamped.bottom == old.bottom -> clamped.bottom - height
        else -> clamped.center.y - height / 2f
    }
    return Rect(Offset(x, y), Size(width, height)).constrainOffset(bounds)
}
