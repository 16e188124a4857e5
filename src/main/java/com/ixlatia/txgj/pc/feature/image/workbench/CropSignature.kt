/*
 * Holds a crop's shape, angle, scale and edges as integers; generated equality compares all eight
 * fields together.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import com.ixlatia.txgj.cropper.core.crop.CropShape

internal data class CropSignature(
    private val shape: CropShape,
    private val angleDegrees: Int,
    private val scaleX: Int,
    private val scaleY: Int,
    private val left: Int,
    private val top: Int,
    private val right: Int,
    private val bottom: Int,
)
