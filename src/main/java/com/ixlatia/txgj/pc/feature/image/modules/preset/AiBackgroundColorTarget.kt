/*
 * Gives each background colour slot its text-state key and a fallback hex for absent or invalid
 * stored values.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

internal enum class AiBackgroundColorTarget(
    val stateKey: String,
    val defaultHex: String,
) {
    Solid(stateKey = "customColor", defaultHex = "#FFFFFF"),
    GradientStart(stateKey = "gradientColor1", defaultHex = "#FFFFFF"),
    GradientEnd(stateKey = "gradientColor2", defaultHex = "#4A90E2"),
}
