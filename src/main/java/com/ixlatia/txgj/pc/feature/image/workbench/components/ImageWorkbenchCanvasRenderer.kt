/*
 * Picks which canvas the image workbench draws for the current mode: a GIF preview, the active
 * feature's own workspace canvas, or the crop editor. Only the feature canvas gets extra
 * wheel-zoom handling. That handling watches mouse-wheel events and reports a new paper scale
 * through the caller's callback. The caller keeps the scale state and passes it back in as
 * paperScale.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.pointerInput

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchFeatureDefinition

import kotlin.math.pow

/**
 * Stateless dispatcher. All scale values and their change callbacks belong to the caller, and each
 * branch passes them through unchanged.
 */
@Composable
internal fun ImageWorkbenchCanvasRenderer(
    mode: ImageWorkbenchCanvasMode,
    definition: ImageWorkbenchFeatureDefinition,
    featureState: ImageFeatureSession,
    context: ImageWorkbenchContext,
    cropSession: ImageWorkbenchCropSession,
    actions: ImageWorkbenchActions,
    cropFrameVisible: Boolean,
    cropperViewportScale: Float,
    cropperViewportResetKey: Int,
    onCropperScaleChange: (Float) -> Unit,
    paperScale: Float,
    onPaperScaleChange: (Float) -> Unit,
    modifier: Modifier,
) {
    when (mode) {
        is ImageWorkbenchCanvasMode.Gif -> ImageWorkbenchGifPreviewCanvas(
            file = mode.file,
            bitmapOverride = mode.bitmapOverride,
            canvasSize = mode.canvasSize,
            backgroundColor = mode.backgroundColor,
            fitMode = mode.fitMode,
            text = mode.text,
            textPosition = mode.textPosition,
            modifier = modifier,
        )
        // The wheel-zoom modifier is chained after the caller's modifier, so it is added alongside
        // any existing input handling rather than replacing it.
        ImageWorkbenchCanvasMode.Feature -> definition.WorkspaceCanvas(
            state = featureState,
            context = context,
            cropSession = cropSession,
            actions = actions,
            canvasScale = paperScale,
            onCanvasScaleChange = onPaperScaleChange,
            modifier = modifier.then(
                featureCanvasWheelZoom(
                    context = context,
                    scale = paperScale,
                    onScaleChange = onPaperScaleChange,
                ),
            ),
        )
        // The crop grid is always shown here, while the frame's visibility comes from the caller.
        ImageWorkbenchCanvasMode.Cropper -> ImageWorkbenchCropperCanvas(
            context = context,
            sourcePolicy = definition.sourcePolicy,
            featurePresentation = definition.presentation,
            actions = actions,
            cropSession = cropSession,
            cropOutsidePreview = definition.cropOutsidePreview(featureState, context),
            cropFrameVisible = cropFrameVisible,
            cropGridVisible = true,
            viewportScale = cropperViewportScale,
            viewportResetKey = cropperViewportResetKey,
            onViewportScaleChange = onCropperScaleChange,
            modifier = modifier,
        )
    }
}

/**
 * Builds a modifier that turns vertical wheel scrolling into paper-scale changes. It returns an
 * empty Modifier when zoom should not apply.
 */
@Composable
private fun featureCanvasWheelZoom(
    context: ImageWorkbenchContext,
    scale: Float,
    onScaleChange: (Float) -> Unit,
): Modifier {
    val feature = context.feature
    // Only these four features take wheel zoom. Every other feature gets no wheel handling.
    val supported = when (feature) {
        AppFeature.IMAGE_COLLAGE,
        AppFeature.PHOTO_SHEET,
        AppFeature.IMAGE_FILTER,
        AppFeature.PDF_TO_IMAGE -> true
        else -> false
    }
    // Zoom is turned off when no image is selected or while work is running.
    if (!supported || !context.hasSelectedImage || context.phase.isBusy || context.isExecuting) {
        return Modifier
    }
    // pointerInput restarts only when feature or requiresShortcut changes, so the running loop
    // reads the latest scale and callback through these holders.
    val currentScale by rememberUpdatedState(scale)
    val currentOnScaleChange by rememberUpdatedState(onScaleChange)
    // PDF_TO_IMAGE zooms only while Ctrl or Meta is held.
    val requiresShortcut = context.feature == AppFeature.PDF_TO_IMAGE
    return Modifier.pointerInput(feature, requiresShortcut) {
        awaitPointerEventScope {
            while (true) {
                // The Initial pass sees the wheel event before child elements do.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (event.type != PointerEventType.Scroll) continue
                // Scrolls already handled elsewhere, or made while a button is held, are ignored.
                if (event.changes.any { it.isConsumed || it.pressed }) continue
                if (requiresShortcut && !event.keyboardModifiers.isCtrlPressed && !event.keyboardModifiers.isMetaPressed) continue
                val change = event.changes.firstOrNull() ?: continue
                val deltaY = change.scrollDelta.y
                if (!deltaY.isFinite() || deltaY == 0f) continue
                // Each wheel step is clamped to ±4 and scales by 1.12 to the power of minus that
                // step. From 1.0, deltaY 1 gives about 0.893 and deltaY 10 gives about 0.636. A
                // negative delta zooms in. The result is then clamped to the range 0.45 to 3.0.
                val nextScale = (currentScale * 1.12f.pow(-deltaY.coerceIn(-4f, 4f)))
                    .coerceIn(0.45f, 3.0f)
                // At a bound the clamped value equals the current one, so no callback fires.
                if (nextScale != currentScale) {
                    currentOnScaleChange(nextScale)
                }
                // The event is consumed even when the scale did not change, so scrollable parents
                // do not scroll as well.
                event.changes.forEach { it.consume() }
            }
        }
    }
}
