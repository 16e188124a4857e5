/*
 * Shared inclusive bounds that the quality and size-ratio readers clamp values into.
 */
package com.ixlatia.txgj.image

import kotlin.ranges.ClosedFloatingPointRange

object ImageParameters {
    val qualityRange: ClosedFloatingPointRange<Double> = 0.1..1.0
    val sizeRatioRange: ClosedFloatingPointRange<Double> = 0.1..1.0
}
