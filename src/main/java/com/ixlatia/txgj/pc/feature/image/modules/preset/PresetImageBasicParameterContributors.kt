/*
 * Fills a string parameter map for each basic preset image operation from the session's settings
 * and the workbench's selected file and image size. A caller looks up the operation in the map and
 * runs its lambda, which writes its keys into the mutable map it is given. When the session or the
 * file gives no usable value, output extension, size, dpi, quality and background color fall back
 * to fixed defaults. Two private helpers hold the resize and output-extension logic that several
 * entries share.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.image.ImageFeatureOperation
import com.ixlatia.txgj.image.ImageParameters
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.foundation.image.JpegFileExtensions

internal val basicPresetImageParameterContributors:
    Map<ImageFeatureOperation, (PresetImageFeatureSession, MutableMap<String, String>, ImageWorkbenchContext) -> Unit> =
    mapOf(
        ImageFeatureOperation.ChangeFilename to { state, parameters, context ->
            state.changeFilenameSettings.requestedNameFor(context.selectedFile)?.let {
                // The key is written only when a requested name comes back non-null; otherwise it
                // is left untouched.
                parameters["targetFileName"] = it
            }
            // The source extension is kept with its case unchanged; a missing file or a blank
            // extension gives png.
            parameters["extension"] = context.selectedFile?.extension.orEmpty().ifBlank { "png" }
        },
        ImageFeatureOperation.ChangeSize to { state, parameters, context ->
            val targetSize = state.changeSizeTargetSize()
            parameters["width"] = targetSize.width.toString()
            parameters["height"] = targetSize.height.toString()
            // If no positive value is found under dpiText, dpi falls back to 300.
            parameters["dpi"] = (state.positiveIntText("dpiText") ?: 300).toString()
            parameters["extension"] = preferredRasterOutputExtension(context)
            // ChangeSize always crops, while ModifyResolution and ModifyPixel choose between crop
            // and fit.
            parameters["resizeMode"] = "crop"
            parameters["quality"] = maximumImageQualityText
        },
        ImageFeatureOperation.ModifyResolution to { state, parameters, context ->
            val needsCrop = state.targetTextSizeNeedsCrop(context.selectedImageSize)
            // targetDpi is passed before dpiText, and 72 is the fallback when neither yields a
            // value.
            val dpi = state.positiveIntText("targetDpi", "dpiText") ?: 72
            putModifiedImageDimensionParameters(state, parameters, context, needsCrop, dpi)
        },
        ImageFeatureOperation.ModifyPixel to { state, parameters, context ->
            val needsCrop = state.targetTextSizeNeedsCrop(context.selectedImageSize)
            // A null dpi means the helper writes no dpi key at all.
            putModifiedImageDimensionParameters(state, parameters, context, needsCrop, dpi = null)
        },
        ImageFeatureOperation.ChangeDpi to { state, parameters, context ->
            val presetDpi = state.selectedValues["dpiPreset"]?.toIntOrNull()?.takeIf { it > 0 }
            // Precedence is typed dpi, then a positive preset, then 300; for example, an empty
            // text with preset "150" gives "150".
            parameters["dpi"] = (state.positiveIntText("targetDpi", "dpiText") ?: presetDpi ?: 300).toString()
            // Extensions in JpegFileExtensions become jpg and others stay lowercased, so WEBP
            // gives webp; no file or a blank extension gives jpg.
            parameters["extension"] = context.selectedFile
                ?.extension
                ?.lowercase()
                ?.let { extension -> if (extension in JpegFileExtensions) "jpg" else extension }
                ?.takeIf { it.isNotBlank() }
                ?: "jpg"
        },
        ImageFeatureOperation.FormatConvert to { state, parameters, _ ->
            val targetFormat = state.selectedValues["selectedTargetFormat"]
                ?.lowercase()
                ?.takeIf { it in rasterOutputFileExtensions }
                ?: "png"
            parameters.putOutputFormat(targetFormat)

            // PNG output gets no quality or background keys, so the lambda returns early.
            if (targetFormat == "png") return@to

            val formatQuality = (state.sliderValues["formatQuality"] ?: 95f)
                .takeIf { it.isFinite() }
                ?: 95f
            // The slider percent is scaled to a fraction and clamped to qualityRange, so 95 gives
            // 0.95; a missing or non-finite slider value falls back to 95.
            parameters["quality"] = (formatQuality / 100f)
                .coerceIn(ImageParameters.qualityRange.toFloatRange())
                .toString()
            // JPEG has no alpha channel, so transparent areas need a solid fill.
            if (targetFormat in JpegFileExtensions) {
                parameters["backgroundColor"] = "#FFFFFF"
            }
        },
        ImageFeatureOperation.Compression to { state, parameters, context ->
            val settings = state.compressionSettings.settingsFor(context.selectedFile)
            val extension = context.selectedFile?.extension?.lowercase()
            // Only png and webp are kept; any other extension, or no file at all, gives jpg.
            val outputFormat = when (extension) {
                "png" -> "png"
                "webp" -> "webp"
                else -> "jpg"
            }
            val compressionQuality = if (outputFormat == "png") {
                // PNG is lossless, so its quality is fixed at 1 and the quality setting is
                // ignored.
                1f
            } else {
                settings.qualityPercent.toCompressionOutputRatio()
            }
            val sizeRatio = settings.sizeRatioPercent.toCompressionOutputRatio()
            parameters["quality"] = compressionQuality.toString()
            parameters["sizeRatio"] = sizeRatio.toString()
            parameters.putOutputFormat(outputFormat)
            if (outputFormat == "jpg") {
                parameters["backgroundColor"] = "#FFFFFF"
            }
        },
        ImageFeatureOperation.CircleImage to { state, parameters, _ ->
            val outputFormat = state.selectedValues["outputFormat"] ?: "TransparentPng"
            // Any other value, including the default TransparentPng, produces png output.
            if (outputFormat == "ColorBackgroundJpg") {
                parameters.putOutputFormat("jpg")
                // A missing or blank hex falls back to white; the text is only trimmed here, not
                // checked.
                parameters["backgroundColor"] = state.textValues["jpgBackgroundColorHex"]
                    ?.trim()
                    .orEmpty()
                    .ifEmpty { "#FFFFFF" }
            } else {
                parameters.putOutputFormat("png")
            }
        },
        ImageFeatureOperation.ImageFilter to { state, parameters, context ->
            val settings = state.imageFilterSettings()
            parameters["filter"] = settings.filterId
            parameters["intensity"] = settings.intensityFraction.toString()
            parameters["brightness"] = settings.brightnessFraction.toString()
            parameters["contrast"] = settings.contrastFraction.toString()
            parameters["saturation"] = settings.saturationFraction.toString()
            parameters["warmth"] = settings.warmthFraction.toString()
            parameters.putOutputFormat(preferredRasterOutputExtension(context))
        },
        // Text extraction takes no extra parameters.
        ImageFeatureOperation.TextExtract to { _, _, _ -> },
    )

/**
 * This set is all FormatConvert accepts as a target; anything outside it becomes png.
 */
private val rasterOutputFileExtensions = JpegFileExtensions + setOf("png", "webp")

private fun putModifiedImageDimensionParameters(
    state: PresetImageFeatureSession,
    parameters: MutableMap<String, String>,
    context: ImageWorkbenchContext,
    needsCrop: Boolean,
    dpi: Int?,
) {
    val selectedSize = context.selectedImageSize
    // Width precedence is typed value, then the selected image's positive width, then the default;
    // for example, no typed width and an 800-pixel image give "800".
    parameters["width"] = (state.positiveIntText(
        "targetWidth",
        "outputWidth",
    ) ?: selectedSize?.width?.takeIf { it > 0 } ?: changeSizeDefaultPixelSize.width).toString()
    parameters["height"] = (state.positiveIntText(
        "targetHeight",
        "outputHeight",
    ) ?: selectedSize?.height?.takeIf { it > 0 } ?: changeSizeDefaultPixelSize.height).toString()
    dpi?.let { parameters["dpi"] = it.toString() }
    parameters["extension"] = preferredRasterOutputExtension(context)
    parameters["resizeMode"] = if (needsCrop) "crop" else "fit"
    parameters["quality"] = maximumImageQualityText
}

/**
 * Only png sources keep png; every other source, including webp or no file, gives jpg.
 */
private fun preferredRasterOutputExtension(context: ImageWorkbenchContext): String {
    val sourceExtension = context.selectedFile?.extension?.lowercase()
    return if (sourceExtension == "png") "png" else "jpg"
}
