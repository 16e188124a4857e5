/*
 * Captures a crop's image transform, region rectangle, shape and aspect-lock flag, along with its
 * CropSignature.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import androidx.compose.ui.geometry.Rect

import com.ixlatia.txgj.cropper.core.crop.CropShape
import com.ixlatia.txgj.cropper.core.crop.ImgTransform

internal data class CropGeometry(
    val transform: ImgTransform,
    val region: Rect,
    val shape: CropShape,
    val aspectLock: Boolean,
    val signature: CropSignature,
)
