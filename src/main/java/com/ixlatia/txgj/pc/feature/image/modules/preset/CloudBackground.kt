/*
 * Describes a background: a type string plus optional colors and gradient direction, all
 * defaulting to null.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

internal data class CloudBackground(
    val type: String,
    val color1: String? = null,
    val color2: String? = null,
    val gradientDirection: String? = null
)
