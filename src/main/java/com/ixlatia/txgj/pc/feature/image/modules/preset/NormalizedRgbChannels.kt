/*
 * Immutable holder for four float values (max, min, delta, hue) that describe one RGB colour.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

internal data class NormalizedRgbChannels(
    val max: Float,
    val min: Float,
    val delta: Float,
    val hue: Float,
)
