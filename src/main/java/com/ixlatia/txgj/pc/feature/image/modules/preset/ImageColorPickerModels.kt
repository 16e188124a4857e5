/*
 * Describes the six color-picker result fields and stores them as text in the preset session's
 * textValues under fixed keys. A pick writes all six keys together, and a clear removes all six.
 * The presence of the HEX key alone marks whether a result exists. The shared helpers for
 * percentages and hue are also used by the HSL and HSV formatters.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchInfoRow
import kotlin.enums.EnumEntries
import kotlin.math.roundToInt

/** 取色结果字段：标签、存储键和占位文本。 */
internal enum class ImageColorPickerResultField(
    val label: String,
    val key: String,
    val placeholder: String,
) {
    Hex("HEX", "image_color_picker_hex", "#000000"),
    Rgb("RGB", "image_color_picker_rgb", "rgb(0, 0, 0)"),
    Hsl("HSL", "image_color_picker_hsl", "hsl(0, 0%, 0%)"),
    Hsv("HSV", "image_color_picker_hsv", "hsv(0, 0%, 0%)"),
    Cmyk("CMYK", "image_color_picker_cmyk", "cmyk(0%, 0%, 0%, 0%)"),
    Coordinate("坐标", "image_color_picker_coordinate", "x=0, y=0"),
}

val imageColorPickerSupportedExtensions: Set<String> = setOf("jpg", "jpeg", "png", "webp")

private val ImageColorPickerResultFields: EnumEntries<ImageColorPickerResultField> = ImageColorPickerResultField.entries

/**
 * Pairs each field label with its placeholder, in enum order, for the section shown before any
 * pick.
 */
val ImageColorPickerPlaceholderRows: List<Pair<String, String>> =
    ImageColorPickerResultFields.map { it.label to it.placeholder }

/**
 * The check relies on all six keys being written together, as updateImageColorPickerResult does; a
 * HEX entry without the others would make getValue below throw.
 */
internal fun PresetImageFeatureSession.imageColorPickerHasResult(): Boolean {
    return textValues.containsKey(ImageColorPickerResultField.Hex.key)
}

internal fun PresetImageFeatureSession.imageColorPickerMainCopyText(): String? {
    return textValues[ImageColorPickerResultField.Hex.key]
}

/**
 * 有取色结果时按固定字段顺序生成信息行，否则返回 fallbackRows。
 */
internal fun PresetImageFeatureSession.imageColorPickerInfoRows(
    fallbackRows: List<ImageWorkbenchInfoRow>,
): List<ImageWorkbenchInfoRow> {
    if (!imageColorPickerHasResult()) return fallbackRows
    // Rows follow the enum declaration order, so reordering the enum entries reorders the
    // displayed rows.
    return ImageColorPickerResultFields.map { field ->
        ImageWorkbenchInfoRow(field.label, textValues.getValue(field.key))
    }
}

internal fun PresetImageFeatureSession.updateImageColorPickerResult(color: ImageColorPickerPickedColor) {
    textValues[ImageColorPickerResultField.Hex.key] = color.hexText()
    textValues[ImageColorPickerResultField.Rgb.key] = color.rgbText()
    textValues[ImageColorPickerResultField.Hsl.key] = color.hslText()
    textValues[ImageColorPickerResultField.Hsv.key] = color.hsvText()
    textValues[ImageColorPickerResultField.Cmyk.key] = color.cmykText()
    textValues[ImageColorPickerResultField.Coordinate.key] = color.coordinateText()
}

internal fun PresetImageFeatureSession.clearImageColorPickerResult() {
    ImageColorPickerResultFields.forEach { field -> textValues.remove(field.key) }
}

/**
 * Turns a 0–1 fraction into a whole percent, for example 0.456 becomes 45.6 and then 46.
 */
internal fun Float.roundedPercent(): Int = (this * 100f).roundToInt()

internal fun colorHueDegrees(red: Float, green: Float, blue: Float, maxValue: Float, delta: Float): Float {
    // Gray colors have no hue; returning 0 here also avoids dividing by a zero delta.
    if (delta == 0f) return 0f
    // When channels tie for the maximum, red is checked first, then green. For r=1, g=0.5, b=0 the
    // red branch gives 0.5 × 60 = 30.
    val hue = when (maxValue) {
        red -> ((green - blue) / delta) % 6f
        green -> ((blue - red) / delta) + 2f
        else -> ((red - green) / delta) + 4f
    } * 60f
    // Kotlin's % keeps the sign of the dividend. For example, r=1, g=0, b=0.5 gives −0.5 × 60 =
    // −30, which shifts to 330.
    return if (hue < 0f) hue + 360f else hue
}
