/*
 * Pairs a rotation value in degrees with a float range for the control.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import kotlin.ranges.ClosedFloatingPointRange

data class ImageWorkbenchRotationControl(
    val degrees: Float,
    val range: ClosedFloatingPointRange<Float>
)
