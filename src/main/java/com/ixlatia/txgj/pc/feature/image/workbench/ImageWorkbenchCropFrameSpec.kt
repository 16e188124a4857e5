/*
 * Holds the cropper's frame settings (target size, aspect lock, outline and region preference),
 * and derives outputSize, which is targetSize when resizeToTargetSize is set and null otherwise.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import androidx.compose.ui.unit.IntSize

/**
 * 裁剪器的“裁剪框”描述。
 *
 * 职责：
 * - 只表达裁剪器内部的框语义
 * - 不承载裁剪结果图片与任务所有权
 */
data class ImageWorkbenchCropFrameSpec(
    val targetSize: IntSize,
    val aspectLock: Boolean = true,
    val preferCurrentRegionSize: Boolean = true,
    val outline: CropOutlineOption = CropOutlineOption.Rect,
    val resizeToTargetSize: Boolean = true
) {
    val outputSize: IntSize?
        get() = if (resizeToTargetSize) targetSize else null
}
