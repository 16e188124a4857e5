/*
 * Holds the watermark tool's defaults, allowed ranges and option lists, and turns the session's
 * loose selectedValues, textValues and sliderValues maps into one ImageWatermarkSettings. Slider
 * entries are kept in percent units, while the settings carry fractions, so each numeric read is
 * divided by 100 and clamped. Picking a preset position writes both the position id and the
 * matching center sliders. A manual drag only flags the position as custom. Validation reads the
 * same settings, so a slider or text edit shows up in both validation and the built settings.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.image.WatermarkParameters
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOption
import com.ixlatia.txgj.pc.foundation.image.contentVersion
import java.io.File

/**
 * Defaults go through toPercentFloat so they share the percent units of the slider map and fall
 * back cleanly inside normalizedWatermarkPercent.
 */
internal val imageWatermarkDefaultOpacityPercent = 0.82.toPercentFloat()

internal val imageWatermarkDefaultTextSizePercent = 0.1.toPercentFloat()

internal val imageWatermarkDefaultImageSizePercent = 0.22.toPercentFloat()

internal val imageWatermarkDefaultRotationDegrees = 0f

internal val imageWatermarkDefaultTileSpacingPercent = 0.2.toPercentFloat()

internal val imageWatermarkDefaultCenterPercent = 0.5.toPercentFloat()

internal val imageWatermarkTextSizePercentRange = WatermarkParameters.textSizeFractionRange.toPercentFloatRange()

internal val imageWatermarkImageSizePercentRange = WatermarkParameters.imageScaleFractionRange.toPercentFloatRange()

internal val imageWatermarkOpacityPercentRange = WatermarkParameters.opacityFractionRange.toPercentFloatRange()

/**
 * Rotation stays in plain degrees; unlike the others it is never scaled by 100.
 */
internal val imageWatermarkRotationRange = WatermarkParameters.rotationDegreesRange.toFloatRange()

internal val imageWatermarkTileSpacingPercentRange = WatermarkParameters.tileSpacingFractionRange.toPercentFloatRange()

internal val imageWatermarkCenterPercentRange = WatermarkParameters.centerRatioRange.toPercentFloatRange()

/**
 * The ids matter: imageWatermarkValidationError treats only "text" as text mode and any other mode
 * as image mode.
 */
internal val imageWatermarkModeOptions = listOf(
    ImageWorkbenchOption("text", "文字水印"),
    ImageWorkbenchOption("image", "图片水印")
)

/**
 * Ids are strings because the session stores selections as text; the settings read tiling as true
 * only for the exact id "true".
 */
internal val imageWatermarkTileOptions = listOf(
    ImageWorkbenchOption("false", "固定位置"),
    ImageWorkbenchOption("true", "平铺")
)

/**
 * Each preset value matches ImageWatermarkColorRegex, so picking one always passes validation.
 */
internal val imageWatermarkColorOptions = listOf(
    ImageWorkbenchOption("#FFFFFF", "白色"),
    ImageWorkbenchOption("#111111", "黑色"),
    ImageWorkbenchOption("#F44336", "红色"),
    ImageWorkbenchOption("#1976D2", "蓝色")
)

/**
 * A preset watermark position; x and y are fractions of the image size.
 */
private data class WatermarkPosition(val id: String, val title: String, val x: Float, val y: Float)

/**
 * A three-by-three grid at 10, 50 and 90 percent of each axis, inset from the edges.
 */
private val ImageWatermarkPositions = listOf(
    WatermarkPosition("top_start", "左上", 0.10f, 0.10f),
    WatermarkPosition("top", "上", 0.50f, 0.10f),
    WatermarkPosition("top_end", "右上", 0.90f, 0.10f),
    WatermarkPosition("start", "左", 0.10f, 0.50f),
    WatermarkPosition("center", "中", 0.50f, 0.50f),
    WatermarkPosition("end", "右", 0.90f, 0.50f),
    WatermarkPosition("bottom_start", "左下", 0.10f, 0.90f),
    WatermarkPosition("bottom", "下", 0.50f, 0.90f),
    WatermarkPosition("bottom_end", "右下", 0.90f, 0.90f)
)

internal val imageWatermarkPositionOptions = ImageWatermarkPositions.map {
    ImageWorkbenchOption(it.id, it.title)
}

private val ImageWatermarkSupportedExtensions = setOf("jpg", "jpeg", "png", "webp")

private val ImageWatermarkColorRegex = Regex("^#[0-9A-Fa-f]{6}$")

/**
 * An unknown id returns early and leaves everything unchanged. For "top_end" the sliders become 90
 * and 10, about 0.9 and 0.1 once normalized.
 */
internal fun PresetImageFeatureSession.selectImageWatermarkPosition(id: String) {
    val position = ImageWatermarkPositions.firstOrNull { it.id == id } ?: return
    selectedValues["position"] = position.id
    sliderValues["centerXPercent"] = position.x * 100
    sliderValues["centerYPercent"] = position.y * 100
}

/**
 * Once "custom" is stored, no preset title matches it, so the label becomes the custom-position
 * text.
 */
internal fun PresetImageFeatureSession.markImageWatermarkCustomPosition() {
    selectedValues["position"] = "custom"
}

/**
 * Returns the first failing check's message, or null when the watermark can be applied. The checks
 * run in order: source image, then text or watermark-image settings.
 */
internal fun PresetImageFeatureSession.imageWatermarkValidationError(context: ImageWorkbenchContext): String? {
    // An explicitly selected file takes priority; otherwise the first source file is checked.
    val source = context.selectedFile ?: context.sourceFiles.firstOrNull()
    if (source == null) return "请先选择图片"
    if (source.extension.lowercase() !in ImageWatermarkSupportedExtensions) return "仅支持 JPG、PNG、WEBP 图片"
    val settings = imageWatermarkSettings()
    if (settings.mode == "text") {
        if (settings.text.isBlank()) return "请输入水印文字"
        if (!ImageWatermarkColorRegex.matches(settings.color)) return "请输入 6 位十六进制颜色"
    } else {
        val imageFile = settings.imageFile ?: return "请选择水印图片"
        if (imageFile.extension.lowercase() !in ImageWatermarkSupportedExtensions) return "请选择 JPG、PNG、WEBP 水印图片"
        if (!imageFile.isFile) return "水印图片读取失败，请重新选择"
        // Readability is cached per content version elsewhere; a missing entry means the read
        // hasn't finished, so the user sees a waiting message, not a failure.
        when (imageWatermarkSourceReadability[imageFile.contentVersion]) {
            true -> Unit
            false -> return "水印图片读取失败，请重新选择"
            null -> return "正在读取水印图片"
        }
    }
    return null
}

internal fun PresetImageFeatureSession.resetImageWatermarkDefaults() {
    selectedValues["watermarkMode"] = "text"
    selectedValues["tiled"] = "false"
    selectedValues["position"] = "center"
    textValues["text"] = "默认水印文字"
    textValues["watermarkImagePath"] = ""
    textValues["textColor"] = "#FFFFFF"
    sliderValues["textSizePercent"] = imageWatermarkDefaultTextSizePercent
    sliderValues["imageSizePercent"] = imageWatermarkDefaultImageSizePercent
    sliderValues["opacityPercent"] = imageWatermarkDefaultOpacityPercent
    sliderValues["rotationDegrees"] = imageWatermarkDefaultRotationDegrees
    sliderValues["tileSpacingPercent"] = imageWatermarkDefaultTileSpacingPercent
    sliderValues["centerXPercent"] = imageWatermarkDefaultCenterPercent
    sliderValues["centerYPercent"] = imageWatermarkDefaultCenterPercent
}

/**
 * Arguments are positional, so their order must match the ImageWatermarkSettings constructor. Text
 * and path are trimmed; an empty path yields no file, and a blank color falls back to white.
 */
internal fun PresetImageFeatureSession.imageWatermarkSettings(): ImageWatermarkSettings =
    ImageWatermarkSettings(
        selectedValues["watermarkMode"] ?: "text",
        textValues["text"].orEmpty().trim(),
        textValues["watermarkImagePath"].orEmpty().trim().takeIf { it.isNotEmpty() }?.let(::File),
        textValues["textColor"].orEmpty().ifBlank { "#FFFFFF" },
        normalizedWatermarkPercent(
            "opacityPercent",
            imageWatermarkDefaultOpacityPercent,
            imageWatermarkOpacityPercentRange
        ),
        normalizedWatermarkPercent(
            "textSizePercent",
            imageWatermarkDefaultTextSizePercent,
            imageWatermarkTextSizePercentRange
        ),
        normalizedWatermarkPercent(
            "imageSizePercent",
            imageWatermarkDefaultImageSizePercent,
            imageWatermarkImageSizePercentRange
        ),
        sliderValues["rotationDegrees"].normalizedWatermarkRotationDegrees(),
        normalizedWatermarkPercent(
            "centerXPercent",
            imageWatermarkDefaultCenterPercent,
            imageWatermarkCenterPercentRange
        ),
        normalizedWatermarkPercent(
            "centerYPercent",
            imageWatermarkDefaultCenterPercent,
            imageWatermarkCenterPercentRange
        ),
        imageWatermarkPositionLabel(),
        selectedValues["tiled"] == "true",
        normalizedWatermarkPercent(
            "tileSpacingPercent",
            imageWatermarkDefaultTileSpacingPercent,
            imageWatermarkTileSpacingPercentRange
        )
    )

/**
 * A missing selection counts as center, while "custom" or any unknown id gets the custom label.
 */
private fun PresetImageFeatureSession.imageWatermarkPositionLabel(): String {
    val selectedId = selectedValues["position"] ?: "center"
    return ImageWatermarkPositions.firstOrNull { it.id == selectedId }?.title ?: "自定义位置"
}

// Slider values are stored as percents; the result is a fraction clamped to the percent range.
private fun PresetImageFeatureSession.normalizedWatermarkPercent(
    key: String,
    defaultValue: Float,
    range: ClosedFloatingPointRange<Float>
): Float = (sliderValues[key]?.takeIf { it.isFinite() } ?: defaultValue).div(100f).coerceIn(
    range.start / 100f,
    range.endInclusive / 100f
)

/**
 * Null, NaN or infinite input falls back to zero degrees before clamping to the allowed rotation
 * range.
 */
internal fun Float?.normalizedWatermarkRotationDegrees(): Float =
    (this?.takeIf { it.isFinite() } ?: imageWatermarkDefaultRotationDegrees).coerceIn(
        imageWatermarkRotationRange.start,
        imageWatermarkRotationRange.endInclusive
    )
