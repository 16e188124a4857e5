/*
 * Maps two image operations, GIF making and image watermarking, to contributor functions that
 * write request parameters for that operation. Each contributor reads values from a
 * PresetImageFeatureSession, turns them into strings and stores them under fixed keys in the
 * caller's mutable map, replacing any earlier value for the same key. Callers look up the
 * operation in the map and pass one session, one parameter map and one workbench context to the
 * function they find.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.image.ImageFeatureOperation
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext

/**
 * Operations with no entry here get nothing from this map, so callers must handle a missing key.
 */
internal val mediaPresetImageParameterContributors: Map<ImageFeatureOperation, (PresetImageFeatureSession, MutableMap<String, String>, ImageWorkbenchContext) -> Unit> = mapOf(
    ImageFeatureOperation.GifMaker to ::putGifMakerParameters,
    ImageFeatureOperation.ImageWatermark to ::putImageWatermarkParameters
)

private fun putGifMakerParameters(
    state: PresetImageFeatureSession,
    parameters: MutableMap<String, String>,
    context: ImageWorkbenchContext
) {
    // The width, height and frame duration all come from one estimate, computed once with the
    // workbench context.
    val estimate = state.gifMakerEstimate(context)
    parameters["outputWidth"] = estimate.width.toString()
    parameters["outputHeight"] = estimate.height.toString()
    parameters["imageFrameDurationMs"] = estimate.frameDurationMillis.toString()
    // If the session holds no playback selection, "forward" is sent in its place.
    parameters["selectedPlaybackId"] = state.selectedValues["selectedPlaybackId"] ?: "forward"
    parameters["fitMode"] = state.gifMakerFitMode()
    parameters["loopMode"] = state.gifMakerLoopMode()
    parameters["loopCount"] = state.gifMakerLoopCount().toString()
    parameters["gifText"] = state.gifMakerText()
    parameters["gifTextPosition"] = state.gifMakerTextPosition()
    parameters["backgroundColorHex"] = state.gifMakerBackgroundColor()
    // Runs last, after every GIF-specific key has been written.
    parameters.putOutputFormat("gif")
}

private fun putImageWatermarkParameters(
    state: PresetImageFeatureSession,
    parameters: MutableMap<String, String>,
    context: ImageWorkbenchContext
) {
    // The settings are read once, so all twelve watermark keys describe the same snapshot.
    val settings = state.imageWatermarkSettings()
    parameters["watermarkMode"] = settings.mode
    parameters["watermarkText"] = settings.text
    parameters["watermarkTextColor"] = settings.color
    parameters["watermarkOpacity"] = settings.opacity.toString()
    parameters["watermarkTextSizePercent"] = settings.textSizeFraction.toString()
    // Without an image file the path is sent as an empty string, not left out.
    parameters["watermarkImagePath"] = settings.imageFile?.absolutePath.orEmpty()
    parameters["watermarkImageScalePercent"] = settings.imageSizeFraction.toString()
    parameters["watermarkRotationDegrees"] = settings.rotationDegrees.toString()
    parameters["watermarkCenterXRatio"] = settings.centerX.toString()
    parameters["watermarkCenterYRatio"] = settings.centerY.toString()
    parameters["watermarkTiled"] = settings.tiled.toString()
    parameters["watermarkTileSpacingPercent"] = settings.tileSpacingFraction.toString()
}
