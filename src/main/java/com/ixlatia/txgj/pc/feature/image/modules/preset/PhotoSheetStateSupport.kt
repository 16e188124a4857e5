/*
 * These extensions on PresetImageFeatureSession turn the session's string maps (selectedValues,
 * textValues, transientValues) into photo-sheet sizes, a layout, copy counts and a validation
 * message, and they expose fixed option lists to the UI. photoSheetTargetPhysicalSizeCm picks the
 * photo size in centimetres. photoSheetLayoutOrNull combines that size with the paper size and
 * margin in PhotoSheetLayout.calculate, and the copy-count and validation functions read its tile
 * count. Nothing is cached, so each call re-reads the maps. selectPhotoSheetMoreSceneSize must
 * store a scene size before a non-preset size name can resolve.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.image.PhotoSheetLayout
import com.ixlatia.txgj.image.PhotoSheetLayoutSpec
import com.ixlatia.txgj.image.PhotoSheetPaperSize
import com.ixlatia.txgj.image.PhotoSheetParameters
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOption

private val PhotoSheetLineStylePreviewStrokeWidth = 1.5.dp
/**
 * Sizes are width and height in centimetres. 社保照 is added only to the lookup map below, so it
 * resolves by name but is not one of the primary options.
 */
private val PhotoSheetPrimarySizePresets = listOf(
    PhotoSheetPhysicalSizePreset("一寸", 2.5, 3.5),
    PhotoSheetPhysicalSizePreset("二寸", 3.5, 4.9),
    PhotoSheetPhysicalSizePreset("小一寸", 2.2, 3.2),
    PhotoSheetPhysicalSizePreset("大一寸", 3.3, 4.8),
    PhotoSheetPhysicalSizePreset("小二寸", 3.5, 4.5)
)
/**
 * The subtitle is built from oneDecimal values, for example "2.5 × 3.5 cm".
 */
private val PhotoSheetPrimarySizeOptions = PhotoSheetPrimarySizePresets.map { preset ->
    ImageWorkbenchOption(preset.name, preset.name, "${preset.widthCm.oneDecimal()} × ${preset.heightCm.oneDecimal()} cm")
}
private val PhotoSheetPhysicalSizePresets = (
    PhotoSheetPrimarySizePresets + PhotoSheetPhysicalSizePreset("社保照", 3.03, 3.73)
).associate { it.name to (it.widthCm to it.heightCm) }

/**
 * sizeTextCm divides millimetres by 10 without rounding, so a 89 mm side shows as 8.9.
 */
private val PhotoSheetPaperPresetOptions = PhotoSheetParameters.paperSizes.map { preset ->
    ImageWorkbenchOption(preset.id, preset.id, "${preset.sizeTextCm()} cm")
}

private val PhotoSheetLineStyleOptions = listOf(
    ImageWorkbenchOption("DASHED", "虚线"),
    ImageWorkbenchOption("SOLID", "实线")
)

private val PhotoSheetLineColorOptions = listOf("#AAAAAA", "#FF0000", "#2563EB", "#000000")

internal fun PresetImageFeatureSession.photoSheetShowCutLines(): Boolean {
    return selectedValues["showLineOptions"] == "true"
}

internal fun PresetImageFeatureSession.photoSheetTargetSize(): IntSize {
    // A blank or non-positive DPI falls back to 300 here; its range is checked only by
    // photoSheetValidationError.
    val dpi = positiveIntText("dpiText") ?: 300
    val (widthCm, heightCm) = photoSheetTargetPhysicalSizeCm()
    return IntSize(
        width = centimetersToPixels(widthCm, dpi),
        height = centimetersToPixels(heightCm, dpi)
    )
}

internal fun PresetImageFeatureSession.photoSheetTargetPhysicalSizeCm(): Pair<Double, Double> {
    val selectedPhotoSize = selectedValues["selectedPhotoSize"]
    // A parseable custom size wins. Otherwise the name is looked up in the presets, then in the
    // stored more-scene size, and finally 一寸 is used. So an unparseable CUSTOM entry quietly lays
    // out as 一寸, and validation reports the problem.
    val customSize = if (selectedPhotoSize == "CUSTOM") customPhotoSheetPhysicalSizeCm() else null
    val selectedSize = selectedPhotoSize
        ?.let { PhotoSheetPhysicalSizePresets[it] }
        ?: photoSheetMoreScenePhysicalSizeCm()
        ?: PhotoSheetPhysicalSizePresets.getValue("一寸")
    return customSize ?: selectedSize
}

internal fun PresetImageFeatureSession.photoSheetPaperSize(): PhotoSheetPaperSize {
    // Custom paper inputs are centimetres, converted to millimetre strings, so "10" becomes
    // "100.0". Blank or non-positive input passes null.
    return PhotoSheetParameters.paperSize(
        presetId = selectedValues["selectedPaperSize"],
        customWidthMm = positiveDoubleText("customPaperWidthCm")?.times(10.0)?.toString(),
        customHeightMm = positiveDoubleText("customPaperHeightCm")?.times(10.0)?.toString()
    )
}

internal fun PresetImageFeatureSession.photoSheetLayoutOrNull(): PhotoSheetLayoutSpec? {
    // runCatching turns any exception from paper parsing or layout into null, which callers count
    // as zero copies.
    return runCatching {
        val paperSize = photoSheetPaperSize()
        val (photoWidthCm, photoHeightCm) = photoSheetTargetPhysicalSizeCm()
        // Orientation "2" swaps the sides, so a 2.5 × 3.5 cm photo is laid out as a 35 × 25 mm
        // tile. The margin defaults to 1.5 mm when it is blank or negative.
        val isVertical = selectedValues["orientation"] == "2"
        val layoutPhotoWidthMm = if (isVertical) photoHeightCm * 10.0 else photoWidthCm * 10.0
        val layoutPhotoHeightMm = if (isVertical) photoWidthCm * 10.0 else photoHeightCm * 10.0
        PhotoSheetLayout.calculate(
            paperWidthMm = paperSize.widthMm,
            paperHeightMm = paperSize.heightMm,
            photoWidthMm = layoutPhotoWidthMm,
            photoHeightMm = layoutPhotoHeightMm,
            marginMm = nonNegativeDoubleText("marginMmText") ?: 1.5
        )
    }.getOrNull()
}

internal fun PresetImageFeatureSession.photoSheetMaxCopies(): Int {
    return photoSheetLayoutOrNull()?.tiles?.size ?: 0
}

internal fun PresetImageFeatureSession.photoSheetRequestedCopies(): Int {
    val maxCopies = photoSheetMaxCopies()
    return if (selectedValues["copiesMode"] == "CUSTOM") {
        // Custom copies are clamped to the maximum, so "12" with 8 tiles gives 8. Blank or
        // non-positive input gives 0.
        positiveIntText("copies")?.coerceAtMost(maxCopies) ?: 0
    } else {
        maxCopies
    }
}

/**
 * The checks run in a fixed order, and the first failing message is returned; null means every
 * check passed.
 */
internal fun PresetImageFeatureSession.photoSheetValidationError(): String? {
    if (!textValues["dpiText"]?.trim()?.toIntOrNull().isValidImageDpi()) {
        return "请输入 30-1200 之间的有效 DPI"
    }
    if (selectedValues["selectedPhotoSize"] == "CUSTOM" && customPhotoSheetPhysicalSizeCm() == null) {
        return "请输入有效的证件照尺寸"
    }
    if (selectedValues["selectedPaperSize"] == "CUSTOM") {
        if (positiveDoubleText("customPaperWidthCm") == null) return "请输入有效的相纸尺寸"
        if (positiveDoubleText("customPaperHeightCm") == null) return "请输入有效的相纸尺寸"
    }
    val marginMm = nonNegativeDoubleText("marginMmText")
    if (marginMm == null || marginMm < 0.0 || marginMm > 50.0) {
        return "请输入 0-50.0 毫米的有效裁切留白"
    }
    // With cut lines on, a missing line margin counts as infinity and fails. The line margin must
    // be strictly below the margin, so 1.5 against 1.5 is rejected.
    if (photoSheetShowCutLines() && (nonNegativeDoubleText("lineMarginMmText") ?: Double.POSITIVE_INFINITY) >= marginMm) {
        return "裁剪线边距必须小于边框大小"
    }
    val maxCopies = photoSheetMaxCopies()
    if (maxCopies < 1) {
        // When no size is selected, the message names 一寸.
        val sizeName = selectedValues["selectedPhotoSize"] ?: "一寸"
        return "当前相纸无法容纳一张$sizeName"
    }
    if (selectedValues["copiesMode"] == "CUSTOM") {
        val customCopies = positiveIntText("copies")
        if (customCopies == null || customCopies > maxCopies) {
            return "当前参数最多可排 $maxCopies 张"
        }
    }
    return null
}

/**
 * Pixel mode converts with the current DPI, or 300 if the DPI is blank. Either mode returns null
 * if either side is missing or not positive.
 */
private fun PresetImageFeatureSession.customPhotoSheetPhysicalSizeCm(): Pair<Double, Double>? {
    return if (selectedValues["photoSizeInputMode"] == "PIXEL_INPUT") {
        val widthPx = positiveIntText("customPhotoSizePixelWidth")
        val heightPx = positiveIntText("customPhotoSizePixelHeight")
        val dpi = positiveIntText("dpiText") ?: 300
        if (widthPx == null || heightPx == null) null else {
            pixelsToCentimeters(widthPx, dpi) to pixelsToCentimeters(heightPx, dpi)
        }
    } else {
        val widthCm = positiveDoubleText("customPhotoSizeCmWidth")
        val heightCm = positiveDoubleText("customPhotoSizeCmHeight")
        if (widthCm == null || heightCm == null) null else widthCm to heightCm
    }
}

/**
 * This returns null when the custom size cannot be parsed, whereas photoSheetTargetSize falls back
 * to a preset.
 */
internal fun PresetImageFeatureSession.customPhotoSheetTargetSize(): IntSize? {
    val (widthCm, heightCm) = customPhotoSheetPhysicalSizeCm() ?: return null
    val dpi = positiveIntText("dpiText") ?: 300
    return IntSize(
        centimetersToPixels(widthCm, dpi),
        centimetersToPixels(heightCm, dpi)
    )
}

/**
 * Cancelling restores the previous non-custom size. It keeps CUSTOM only if the existing custom
 * input still parses, and otherwise resets to 一寸. Committing leaves the selection unchanged.
 */
internal fun PresetImageFeatureSession.closePhotoSheetCustomPhotoDialog(commit: Boolean) {
    transientValues["photoSheetCustomPhotoDialogVisible"] = "false"
    if (!commit) {
        val previous = transientValues["photoSheetPreviousPhotoSize"]
        selectedValues["selectedPhotoSize"] = when {
            previous != null && previous != "CUSTOM" -> previous
            selectedValues["selectedPhotoSize"] == "CUSTOM" && customPhotoSheetPhysicalSizeCm() != null -> "CUSTOM"
            else -> "一寸"
        }
    }
}

/**
 * The scene is stored as text, so it survives in the maps. The centimetre values pass through
 * oneDecimal, and the pixel values are kept as a fallback.
 */
internal fun PresetImageFeatureSession.selectPhotoSheetMoreSceneSize(size: ChangeSizeMoreSizeInfo) {
    selectedValues["selectedPhotoSize"] = size.name
    textValues["photoSheetMoreSceneId"] = size.id
    textValues["photoSheetMoreSceneName"] = size.name
    textValues["photoSheetMoreSceneWidthPx"] = size.widthPx.toString()
    textValues["photoSheetMoreSceneHeightPx"] = size.heightPx.toString()
    textValues["photoSheetMoreSceneWidthCm"] = size.widthCm.oneDecimal()
    textValues["photoSheetMoreSceneHeightCm"] = size.heightCm.oneDecimal()
}

/**
 * This applies only when the selected name equals the stored scene name. Centimetre fields are
 * used first; otherwise the pixel fields are converted at the current DPI.
 */
private fun PresetImageFeatureSession.photoSheetMoreScenePhysicalSizeCm(): Pair<Double, Double>? {
    val selectedSize = selectedValues["selectedPhotoSize"] ?: return null
    if (selectedSize != textValues["photoSheetMoreSceneName"]) return null
    val widthCm = positiveDoubleText("photoSheetMoreSceneWidthCm")
    val heightCm = positiveDoubleText("photoSheetMoreSceneHeightCm")
    if (widthCm != null && heightCm != null) return widthCm to heightCm
    val widthPx = positiveIntText("photoSheetMoreSceneWidthPx")
    val heightPx = positiveIntText("photoSheetMoreSceneHeightPx")
    val dpi = positiveIntText("dpiText") ?: 300
    return if (widthPx == null || heightPx == null) null else {
        pixelsToCentimeters(widthPx, dpi) to pixelsToCentimeters(heightPx, dpi)
    }
}

/**
 * The option is produced only for a selected scene size that is neither a preset nor CUSTOM. Its
 * subtitle uses the stored centimetre text, or a generic label when either side is blank.
 */
internal fun PresetImageFeatureSession.photoSheetMoreSceneOption(): ImageWorkbenchOption? {
    val selectedSize = selectedValues["selectedPhotoSize"] ?: return null
    if (selectedSize in PhotoSheetPhysicalSizePresets || selectedSize == "CUSTOM") return null
    if (selectedSize != textValues["photoSheetMoreSceneName"]) return null
    val widthCm = textValues["photoSheetMoreSceneWidthCm"].orEmpty()
    val heightCm = textValues["photoSheetMoreSceneHeightCm"].orEmpty()
    val subtitle = if (widthCm.isNotBlank() && heightCm.isNotBlank()) "$widthCm x $heightCm cm" else "更多场景"
    return ImageWorkbenchOption(selectedSize, "已选 $selectedSize", subtitle)
}

/**
 * Blank, non-numeric, NaN, infinite and negative input all give null, while zero is accepted.
 */
private fun PresetImageFeatureSession.nonNegativeDoubleText(key: String): Double? {
    return textValues[key]
        ?.trim()
        ?.toDoubleOrNull()
        ?.takeIf { it.isFinite() && it >= 0.0 }
}

/**
 * These public getters expose the private constants above as read-only types.
 */
val photoSheetLineStylePreviewStrokeWidth: Dp
    get() = PhotoSheetLineStylePreviewStrokeWidth

val photoSheetPrimarySizeOptions: List<ImageWorkbenchOption>
    get() = PhotoSheetPrimarySizeOptions

val photoSheetPaperPresetOptions: List<ImageWorkbenchOption>
    get() = PhotoSheetPaperPresetOptions

private fun PhotoSheetPaperSize.sizeTextCm(): String {
    return "${widthMm / 10.0} × ${heightMm / 10.0}"
}

val photoSheetLineStyleOptions: List<ImageWorkbenchOption>
    get() = PhotoSheetLineStyleOptions

val photoSheetLineColorOptions: List<String>
    get() = PhotoSheetLineColorOptions
