/*
 * Extension helpers that derive numbers from a PresetImageFeatureSession's selection and text
 * stores. Typed text is trimmed, and text that is not a number, or is zero or negative, counts as
 * absent. The crop and edit checks compare the typed target size with a known source size.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.ui.unit.IntSize

/**
 * Both bounds are inclusive: 30 and 1200 pass, 29 fails, and null fails.
 */
internal fun Int?.isValidImageDpi(): Boolean =
    this != null && this in 30..1200

/**
 * In "common" mode with a known preset key, the preset wins outright. In custom mode, or when no
 * preset resolves, typed sizes override each axis on its own: custom with targetWidth "800" and a
 * blank height gives IntSize(800, presetSize.height).
 */
internal fun PresetImageFeatureSession.changeSizeTargetSize(): IntSize {
    val mode = selectedValues["mode"] ?: "common"
    val selectedPresetSize = selectedValues["selectedSize"]
        ?.let { key -> imageSizePresets[key] }
    val presetSize = selectedPresetSize ?: changeSizeDefaultPixelSize
    val shouldUseTextSize = mode == "custom" || selectedPresetSize == null
    if (!shouldUseTextSize) return presetSize
    return IntSize(
        width = positiveIntText("targetWidth") ?: presetSize.width,
        height = positiveIntText("targetHeight") ?: presetSize.height,
    )
}

internal fun PresetImageFeatureSession.targetTextSize(): IntSize? {
    // Tries targetWidth, then outputWidth. Both axes must resolve, or there is no target.
    val width = positiveIntText("targetWidth", "outputWidth") ?: return null
    val height = positiveIntText("targetHeight", "outputHeight") ?: return null
    return IntSize(width, height)
}

internal fun PresetImageFeatureSession.targetTextSizeNeedsCrop(sourceSize: IntSize?): Boolean {
    val targetSize = targetTextSize() ?: return false
    val source = sourceSize?.takeIf { it.width > 0 && it.height > 0 } ?: return false
    // Compares aspect ratios by cross-multiplying in Long to avoid division and Int overflow. For
    // example, 800x600 against 1600x1200 gives 800*1200 = 1600*600, so no crop is needed.
    return targetSize.width.toLong() * source.height != source.width.toLong() * targetSize.height
}

internal fun PresetImageFeatureSession.targetTextSizeNeedsEditing(sourceSize: IntSize?): Boolean {
    val targetSize = targetTextSize() ?: return false
    val source = sourceSize?.takeIf { it.width > 0 && it.height > 0 } ?: return false
    // Any difference counts, even at the same ratio. A missing source, or one with a zero or
    // negative side, yields false.
    return targetSize != source
}

/**
 * The first key that yields a positive Int wins: " 42 " gives 42, while "0" falls through to the
 * next key.
 */
internal fun PresetImageFeatureSession.positiveIntText(vararg keys: String): Int? =
    keys.firstNotNullOfOrNull { key ->
        textValues[key]
            ?.trim()
            ?.toIntOrNull()
            ?.takeIf { it > 0 }
    }

internal fun PresetImageFeatureSession.positiveDoubleText(vararg keys: String): Double? =
    keys.firstNotNullOfOrNull { key ->
        textValues[key]
            ?.trim()
            ?.toDoubleOrNull()
            ?.takeIf { it.isFinite() && it > 0.0 }
    }
