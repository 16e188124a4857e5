/*
 * Allowed compression percentage, from 10 to 100 with both ends included.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

val compressionPercentRange: ClosedFloatingPointRange<Float> = 10f..100f
