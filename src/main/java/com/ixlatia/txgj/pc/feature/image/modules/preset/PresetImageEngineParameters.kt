/*
 * Builds the string parameters the image engine receives for an export operation: a PNG extension
 * and a sanitized quality first, then the operation's contributor edits the map in place.
 * Contributors from three groups are merged when the top-level values initialize, and that merge
 * throws IllegalArgumentException on a duplicate, missing or extra operation.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.image.ImageFeatureOperation
import com.ixlatia.txgj.image.ImageParameters
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext

/**
 * Every operation here needs exactly one contributor, and the check after the merge enforces this.
 */
internal val imageEngineExportOperations: Set<ImageFeatureOperation> = setOf(
    ImageFeatureOperation.ChangeFilename,
    ImageFeatureOperation.ChangeSize,
    ImageFeatureOperation.ModifyResolution,
    ImageFeatureOperation.ModifyPixel,
    ImageFeatureOperation.ChangeDpi,
    ImageFeatureOperation.FormatConvert,
    ImageFeatureOperation.Compression,
    ImageFeatureOperation.CircleImage,
    ImageFeatureOperation.ImageCollage,
    ImageFeatureOperation.PhotoSheet,
    ImageFeatureOperation.ImagePrint,
    ImageFeatureOperation.ImageToPdf,
    ImageFeatureOperation.PdfToImage,
    ImageFeatureOperation.ImageFilter,
    ImageFeatureOperation.TextExtract,
    ImageFeatureOperation.ImageWatermark,
    ImageFeatureOperation.GifMaker,
)

internal typealias PresetImageParameterContributor = (
    PresetImageFeatureSession,
    MutableMap<String, String>,
    ImageWorkbenchContext,
) -> Unit

/**
 * 每个 [ImageFeatureOperation] 的引擎参数贡献器，要求不重复注册且与导出操作集合一一对应。
 */
private val PresetImageParameterContributors: Map<ImageFeatureOperation, PresetImageParameterContributor> = buildMap {
    // put returns the previous value, so a non-null result means a second group registered the
    // same operation.
    listOf(
        basicPresetImageParameterContributors,
        layoutPresetImageParameterContributors,
        mediaPresetImageParameterContributors,
    ).forEach { contributors ->
        contributors.forEach { (operation, contributor) ->
            require(put(operation, contributor) == null) {
                "图片引擎参数贡献器重复注册: $operation"
            }
        }
    }
}.also {
    // Keys must match imageEngineExportOperations exactly, so getValue below throws only for
    // operations outside that set.
    val missing = imageEngineExportOperations - it.keys
    val unexpected = it.keys - imageEngineExportOperations
    require(missing.isEmpty() && unexpected.isEmpty()) {
        "图片引擎参数贡献器覆盖异常，缺少 $missing，多余 $unexpected"
    }
}

internal val maximumImageQualityText: String = ImageParameters.qualityRange
    .endInclusive
    .toString()

internal fun PresetImageFeatureSession.imageEngineParameters(
    operation: ImageFeatureOperation,
    quality: Float,
    context: ImageWorkbenchContext,
): Map<String, String> {
    // NaN or infinite quality falls back to 0.92 and is then clamped, so a value past the range
    // end becomes that end.
    val sanitizedQuality = quality.takeIf { it.isFinite() } ?: 0.92f
    val effectiveQuality = sanitizedQuality.coerceIn(ImageParameters.qualityRange.toFloatRange())
    // These are defaults only; a contributor may overwrite them, for example putOutputFormat
    // replaces extension.
    val parameters = mutableMapOf(
        "extension" to "png",
        "quality" to effectiveQuality.toString(),
    )
    // Throws NoSuchElementException for an operation outside imageEngineExportOperations.
    val contributor = PresetImageParameterContributors.getValue(operation)
    contributor(this, parameters, context)
    return parameters
}

/**
 * Writes the same value under both keys so format and extension stay in step.
 */
internal fun MutableMap<String, String>.putOutputFormat(format: String) {
    put("format", format)
    put("extension", format)
}
