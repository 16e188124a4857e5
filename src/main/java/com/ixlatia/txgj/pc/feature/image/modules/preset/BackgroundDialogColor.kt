/*
 * Holds the state of a background color dialog as an immutable value, linking a HEX text field,
 * RGB text fields and hue, saturation and brightness values. Typed text is stored raw and flagged
 * in pendingInput. commitInput turns valid text into previewHex and new HSV values. withHsv goes
 * the other way, from slider values to a committed hex.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import java.awt.Color
import java.util.Locale

internal data class BackgroundDialogColor(
    val input: String,
    val previewHex: String,
    val hue: Float,
    val saturation: Float,
    val brightness: Float,
    val rgbInputs: List<String> = backgroundColorRgbInputs(previewHex),
    val pendingInput: BackgroundDialogInput? = null
) {
    fun withInput(value: String): BackgroundDialogColor {
        // Keeps only hex digits, at most six of them, so "#ff00zz11" becomes "ff0011".
        return copy(
            input = value.filter { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }.take(6),
            pendingInput = BackgroundDialogInput.Hex
        )
    }

    fun withRgbInput(index: Int, value: String): BackgroundDialogColor {
        return copy(
            rgbInputs = rgbInputs.toMutableList().also { it[index] = value },
            pendingInput = BackgroundDialogInput.Rgb
        )
    }

    fun commitInput(source: BackgroundDialogInput? = null): BackgroundDialogColor {
        // Returns the state unchanged when no edit is pending, when the caller names a different
        // source than the pending one, or when the pending text does not resolve.
        if (pendingInput == null || source != null && source != pendingInput) return this
        val committed = resolvedHex
        return committed?.let(::withCommittedHex) ?: this
    }

    val resolvedHex: String?
        get() = when (pendingInput) {
            null -> previewHex
            BackgroundDialogInput.Hex -> input.takeIf { it.length == 6 }?.let(::normalizeCloudBackgroundHex)
            BackgroundDialogInput.Rgb -> rgbInputHex()
        }

    val inputError: String?
        get() = if (resolvedHex != null) null else when (pendingInput) {
            null -> null
            BackgroundDialogInput.Hex -> "请输入 6 位 HEX 色值"
            BackgroundDialogInput.Rgb -> "请输入 0–255 的 RGB 数值"
        }

    private fun withCommittedHex(hex: String): BackgroundDialogColor {
        // Drops the first character, expecting a leading '#' as in the "#%06X" strings built here.
        val rgb = hex.drop(1).toInt(16)
        val hsv = backgroundColorHsv(rgb)
        val samePresetColor = hex == previewHex
        // Gray and black leave hue or saturation undefined, so the current values are kept then.
        return copy(
            input = hex.removePrefix("#"),
            previewHex = hex,
            hue = if (!samePresetColor && hsv[1] > 0f) hsv[0] * 360f else hue,
            saturation = if (!samePresetColor && hsv[2] > 0f) hsv[1] else saturation,
            brightness = if (samePresetColor) brightness else hsv[2],
            rgbInputs = backgroundColorRgbInputs(hex),
            pendingInput = null
        )
    }

    fun withHsv(
        hue: Float = this.hue,
        saturation: Float = this.saturation,
        brightness: Float = this.brightness
    ): BackgroundDialogColor {
        val h = hue.coerceIn(0f, 360f)
        val s = saturation.coerceIn(0f, 1f)
        val v = brightness.coerceIn(0f, 1f)
        val rgb = Color.HSBtoRGB(h / 360f, s, v) and 0x00FFFFFF
        // The clamped values are applied after committing, so they survive when the hex cannot
        // carry them. For example, hue 400 with saturation 0 and brightness 1 gives "#FFFFFF" but
        // keeps hue 360.
        return withCommittedHex(String.format(Locale.ROOT, "#%06X", rgb))
            .copy(hue = h, saturation = s, brightness = v)
    }

    private fun rgbInputHex(): String? {
        // Any blank, non-numeric or out-of-range entry makes the whole result null. Only the first
        // three entries are read, so "255", "128", "0" gives "#FF8000".
        val channels = rgbInputs.map { input -> input.trim().toIntOrNull()?.takeIf { it in 0..255 } ?: return null }
        val rgb = (channels[0] shl 16) or (channels[1] shl 8) or channels[2]
        return String.format(Locale.ROOT, "#%06X", rgb)
    }
}
