package com.ixlatia.txgj.cropper.core.crop

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path

/** 裁剪形状抽象，定义如何在目标矩形内生成 Compose Path。 */
fun interface CropShape {
    /** 根据给定的 Rect 生成对应的 Path 裁剪边界。 */
    fun asPath(rect: Rect): Path
}
