/*
 * Holds a colour as four integer channels and converts it to a Compose Color or to a hex string.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.ui.graphics.Color

internal data class PresetRgbaColor(
    val red: Int,
    val green: Int,
    val blue: Int,
    val alpha: Int
) {
    fun toComposeColor(): Color {
        // Each channel is clamped to 0..255 first, so red 300 is packed as 255.
        val rgb = ((red.coerceIn(0, 255) shl 16) or (green.coerceIn(0, 255) shl 8) or blue.coerceIn(0, 255))
        // Alpha is shifted as a Long, because shifting 128 or more into bit 24 of an Int would set
        // the sign bit.
        val argb = (alpha.coerceIn(0, 255).toLong() shl 24) or rgb.toLong()
        return Color(argb)
    }

    fun toHexColor(includeAlpha: Boolean = true): String {
        return buildString {
            append('#')
            append(red.presetHexByte())
            append(green.presetHexByte())
            append(blue.presetHexByte())
            // The hex order is RRGGBBAA, with alpha last, unlike the ARGB packing above.
            if (includeAlpha) append(alpha.presetHexByte())
        }
    }
}
