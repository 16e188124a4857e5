/*
 * Holds per-file compression values, where a null field falls back to the shared default.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

internal data class CompressionSettingsOverride(
    val qualityPercent: Float? = null,
    val sizeRatioPercent: Float? = null
)
