package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.image.ImageFeatureOperation
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext

/**
 * Chooses, per operation, which function writes that operation's entries into the shared string
 * parameter map.
 */
val MediaPresetImageParameterContributors: Map<ImageFeatureOperation, (PresetImageFeatureSession, MutableMap<String, String>, ImageWorkbenchContext) -> Unit> = mapOf(
    ImageFeatureOperation.GifMaker to ::putGifMakerParameters,
    ImageFeatureOperation.ImageWatermark to ::putImageWatermarkParameters
)

private fun putGifMakerParameters(
    state: PresetImageFeatureSession,
    parameters: MutableMap<String, String>,
    context: ImageWorkbenchContext
) {
    val estimate = gifMakerEstimate(state, context)
    parameters["outputWidth"] = estimate.width.toString()
    parameters["outputHeight"] = estimate.height.toString()
    parameters["imageFrameDurationMs"] = estimate.frameDurationMillis.toString()
    // Falls back to "forward" when no playback option has been picked.
    parameters["selectedPlaybackId"] = state.selectedValues["selectedPlaybackId"] ?: "forward"
    parameters["fitMode"] = gifMakerFitMode(state)
    parameters["loopMode"] = gifMakerLoopMode(state)
    parameters["loopCount"] = gifMakerLoopCount(state).toString()
    parameters["gifText"] = gifMakerText(state)
    parameters["gifTextPosition"] = gifMakerTextPosition(state)
    parameters["backgroundColorHex"] = gifMakerBackgroundColor(state)
    // Sets the output format to "gif" whatever the session holds.
    putOutputFormat(parameters, "gif")
}

private fun putImageWatermarkParameters(
    state: PresetImageFeatureSession,
    parameters: MutableMap<String, String>,
    context: ImageWorkbenchContext
) {
    val settings = imageWatermarkSettings(state)
    parameters["watermarkMode"] = settings.mode
    parameters["watermarkText"] = settings.text
    parameters["watermarkTextColor"] = settings.color
    parameters["watermarkOpacity"] = settings.opacity.toString()
    parameters["watermarkTextSizePercent"] = settings.textSizeFraction.toString()
    // Written as an empty string when no watermark image is chosen, so the key is always present.
    parameters["watermarkImagePath"] = settings.imageFile?.absolutePath.orEmpty()
    parameters["watermarkImageScalePercent"] = settings.imageSizeFraction.toString()
    parameters["watermarkRotationDegrees"] = settings.rotationDegrees.toString()
    parameters["watermarkCenterXRatio"] = settings.centerX.toString()
    parameters["watermarkCenterYRatio"] = settings.centerY.toString()
    parameters["watermarkTiled"] = settings.tiled.toString()
    parameters["watermarkTileSpacingPercent"] = settings.tileSpacingFraction.toString()
}
