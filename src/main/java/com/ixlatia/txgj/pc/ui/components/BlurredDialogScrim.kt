/*
 * Animates a modal dialog layer in Compose with a single progress value from 0 to 1. That value
 * dims the scrim, fades in a blurred copy of the backdrop, and fades, scales and moves the panel.
 * GlassDialog wraps GlassDialogScrimOverlay, which stays composed until the exit animation reaches
 * 0. The overlay passes the progress to a BoxWithConstraints that holds the panel motion modifier
 * and the themed Surface. Escape and taps on the scrim call onDismissRequest only while dismissal
 * is enabled and the dialog is still visible.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

/**
 * Opening takes 180 ms and closing takes 110 ms. When visible flips mid-animation, LaunchedEffect
 * cancels the running animateTo, and the new one continues from the current value instead of
 * jumping.
 */
@Composable
private fun rememberGlassDialogProgress(
    visible: Boolean,
): State<Float> {
    // Starts at 0, so a dialog that is first composed with visible already true still animates in.
    val progress = remember { Animatable(0f) }

    LaunchedEffect(visible) {
        progress.animateTo(
            targetValue = if (visible) 1f else 0f,
            animationSpec = tween(
                durationMillis = if (visible) 180 else 110,
                easing = FastOutSlowInEasing,
            ),
        )
    }

    // Exposed as State so that readers in composition or in draw lambdas are invalidated on every
    // animation frame.
    return progress.asState()
}

/**
 * Draws the content sharp, then draws a blurred copy over it with alpha equal to progress, so the
 * blur fades in and out with the dialog. At progress 0.5, for example, the blurred copy covers the
 * sharp one at half opacity.
 */
@Composable
fun Modifier.glassDialogBackdrop(visible: Boolean): Modifier {
    val progress = rememberGlassDialogProgress(visible = visible)
    // One layer is recorded once per draw and then reused as the source of the blurred layer, so
    // the content itself is drawn only once.
    val contentLayer = rememberGraphicsLayer()
    val blurredLayer = rememberGraphicsLayer()
    val background = MaterialTheme.colorScheme.background
    // The blur radius is converted with the current density, and the BlurEffect is rebuilt only
    // when that pixel radius changes.
    val blurRadiusPx = with(LocalDensity.current) {
        txgjPcTokens().layout.dialogScrimBlurRadius.toPx()
    }
    val blurEffect = remember(blurRadiusPx) {
        BlurEffect(blurRadiusPx, blurRadiusPx, TileMode.Clamp)
    }

    return drawWithContent {
        // Filling the background first makes the recorded layer opaque where the content is
        // transparent, so the blur spreads theme color rather than empty pixels.
        contentLayer.record {
            drawRect(background)
            this@drawWithContent.drawContent()
        }
        drawLayer(contentLayer)

        val alpha = progress.value
        // At progress 0 the blurred layer is neither recorded nor drawn, so a closed dialog costs
        // no blur pass.
        if (alpha > 0f) {
            blurredLayer.renderEffect = blurEffect
            blurredLayer.alpha = alpha
            blurredLayer.record {
                drawLayer(contentLayer)
            }
            drawLayer(blurredLayer)
        }
    }
}

/**
 * Removes contentSpacing from both sides, then clamps the result. For 800.dp with spacing 24,
 * minimum 320 and maximum 640: 752 is clamped to 640. For 300.dp: 252 is raised to 320.
 */
fun Dp.fitDialogDimension(
    contentSpacing: Dp,
    minimum: Dp,
    maximum: Dp,
): Dp =
    (this - contentSpacing * 2).coerceIn(minimum, maximum)

@Composable
fun GlassDialog(
    visible: Boolean,
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.Center,
    dismissEnabled: Boolean = true,
    onDismissRequest: () -> Unit,
    panelModifier: @Composable BoxWithConstraintsScope.() -> Modifier,
    panelMotion: GlassDialogPanelMotionSpec = GlassDialogPanelMotionSpec.Default,
    shadowElevation: Dp? = null,
    content: @Composable BoxWithConstraintsScope.() -> Unit,
) {
    // The overlay is always TopStart because the inner BoxWithConstraints places the panel using
    // contentAlignment.
    GlassDialogScrimOverlay(
        visible = visible,
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
        dismissEnabled = dismissEnabled,
        onDismissRequest = onDismissRequest,
    ) { progress ->
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = contentAlignment,
        ) {
            // panelModifier is evaluated inside the constraints scope, so it can size the panel
            // from maxWidth and maxHeight.
            val resolvedPanelModifier = panelModifier()
            // The Fade padding comes after the motion modifier, so it sits inside the fading layer
            // and insets the surface by sectionGap. The other specs add no padding.
            val clickHaloPadding = when (panelMotion) {
                GlassDialogPanelMotionSpec.Fade -> txgjPcTokens().layout.sectionGap
                GlassDialogPanelMotionSpec.Default,
                is GlassDialogPanelMotionSpec.FromOrigin,
                -> 0.dp
            }
            Box(
                modifier = Modifier.glassDialogPanelMotion(
                    progress = progress,
                    motionSpec = panelMotion,
                    boundsWidth = maxWidth,
                    boundsHeight = maxHeight,
                ).padding(clickHaloPadding),
            ) {
                GlassDialogSurface(
                    modifier = resolvedPanelModifier,
                    shadowElevation = shadowElevation,
                ) {
                    // Called on the outer BoxWithConstraints scope, so content sees the full
                    // overlay constraints rather than the surface's.
                    this@BoxWithConstraints.content()
                }
            }
        }
    }
}

@Composable
fun GlassDialogScrimOverlay(
    visible: Boolean,
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.TopStart,
    dismissEnabled: Boolean = true,
    onDismissRequest: () -> Unit,
    scrimAlpha: Float? = null,
    content: @Composable BoxScope.(Float) -> Unit,
) {
    val progress = rememberGlassDialogProgress(visible = visible)
    // Stays composed while visible or while progress is still above 0, so the exit animation plays
    // after visible turns false. The overlay leaves composition only once progress reaches 0.
    if (visible || progress.value > 0f) {
        GlassDialogScrim(
            modifier = modifier,
            contentAlignment = contentAlignment,
            dismissEnabled = dismissEnabled && visible,
            scrimProgress = progress.value,
            onDismissRequest = onDismissRequest,
            scrimAlpha = scrimAlpha,
        ) {
            content(progress.value)
        }
    }
}

@Composable
private fun GlassDialogScrim(
    modifier: Modifier,
    contentAlignment: Alignment,
    dismissEnabled: Boolean,
    scrimProgress: Float,
    onDismissRequest: () -> Unit,
    scrimAlpha: Float?,
    content: @Composable BoxScope.() -> Unit,
) {
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    // Uses scrimAlpha or the token, clamped to 0..1, then scaled by progress. For example, 0.4 at
    // progress 0.5 gives 0.2, and a scrimAlpha of 1.5 is clamped to 1.
    val dimAlpha =
        ((scrimAlpha ?: tokens.state.dialogGlassDimAlpha).coerceIn(0f, 1f) * scrimProgress)
    // Handled as a preview event, so Escape is seen before focused children get it. Only KeyDown
    // is consumed; key up and every other key return false and pass through.
    val onPreviewKeyEvent = remember(dismissEnabled, onDismissRequest) {
        { event: KeyEvent ->
            if (
                dismissEnabled &&
                event.type == KeyEventType.KeyDown &&
                event.key == Key.Escape
            ) {
                onDismissRequest()
                true
            } else {
                false
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .onPreviewKeyEvent(onPreviewKeyEvent),
        contentAlignment = contentAlignment,
    ) {
        // The dim layer is drawn first, under both the tap layer and the content.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.scrim.copy(alpha = dimAlpha)),
        )
        // This layer is composed before content, so content placed over it is hit-tested first.
        // The pointerInput keys restart the gesture loop when dismissEnabled or the callback
        // changes.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(dismissEnabled, onDismissRequest) {
                    // 背板点击用于关闭弹层。
                    awaitEachGesture {
                        // awaitEachGesture runs this once per gesture and starts again after each
                        // one ends.
                        dismissOnTap(
                            dismissEnabled = dismissEnabled,
                            onDismissRequest = onDismissRequest,
                        )
                    }
                },
        )
        content()
    }
}

@Composable
private fun GlassDialogSurface(
    modifier: Modifier,
    shadowElevation: Dp?,
    content: @Composable () -> Unit,
) {
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
        color = colors.surface,
        contentColor = colors.onSurface,
        tonalElevation = tokens.layout.dialogSurfaceTonalElevation,
        shadowElevation = shadowElevation ?: tokens.layout.dialogSurfaceShadowElevation,
        border = BorderStroke(
            width = tokens.layout.dialogSurfaceBorderWidth,
            color = colors.outlineVariant.copy(alpha = tokens.state.dialogGlassBorderAlpha),
        ),
        content = content,
    )
}

/**
 * Scale rises linearly from 0.97 at progress 0 to 1 at progress 1; progress 0.5 gives 0.985.
 * composed is used here so that LocalDensity can be read.
 */
private fun Modifier.glassDialogPanelMotion(
    progress: Float,
    motionSpec: GlassDialogPanelMotionSpec,
    boundsWidth: Dp,
    boundsHeight: Dp,
): Modifier = composed {
    val density = LocalDensity.current
    val scale = 0.97f + (1f - 0.97f) * progress
    when (motionSpec) {
        GlassDialogPanelMotionSpec.Fade -> graphicsLayer {
            alpha = progress
            // Offscreen compositing fades the surface and its children as one image, instead of
            // fading each overlapping draw separately.
            compositingStrategy = CompositingStrategy.Offscreen
        }

        GlassDialogPanelMotionSpec.Default -> {
            // The panel is displaced by the full PanelOffsetY at progress 0 and by none at
            // progress 1.
            val offsetYPx = with(density) { GlassDialogMotionDefaults.PanelOffsetY.toPx() }
            graphicsLayer {
                alpha = progress
                scaleX = scale
                scaleY = scale
                this.translationY = (1f - progress) * offsetYPx
                transformOrigin = TransformOrigin.Center
            }
        }

        is GlassDialogPanelMotionSpec.FromOrigin -> {
            // The origin is compared with the center of the bounds in pixels, so it must use the
            // same coordinates. A null origin equals the center and gives no translation.
            val rootCenter = Offset(
                x = with(density) { boundsWidth.toPx() } / 2f,
                y = with(density) { boundsHeight.toPx() } / 2f,
            )
            val sourceCenter = motionSpec.origin ?: rootCenter
            // At progress 0 the panel is moved 18% of the way from the center toward the origin.
            // With an origin 500 px right of center, that is 90 px at progress 0 and 45 px at
            // progress 0.5.
            val travel = (1f - progress) * 0.18f
            graphicsLayer {
                alpha = progress
                scaleX = scale
                scaleY = scale
                translationX = (sourceCenter.x - rootCenter.x) * travel
                translationY = (sourceCenter.y - rootCenter.y) * travel
                transformOrigin = TransformOrigin.Center
            }
        }
    }
}
