/*
 * Shows a full-size overlay over an image preview for text extraction. Tapping it, or the
 * accessibility click, calls onReselect, but only when not loading, not busy and an image is
 * selected. While loading, a Canvas works out where the image sits: fitted whole into the stage,
 * scaled by viewportScale and centered. It then draws a faint fill, a sweeping gradient band, a
 * scan line and an outline there.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext

import kotlin.math.min

@Composable
internal fun TextExtractWorkspaceOverlay(
    context: ImageWorkbenchContext,
    viewportScale: Float,
    loading: Boolean,
    onReselect: () -> Unit,
    modifier: Modifier,
) {
    val transition = rememberInfiniteTransition(label = "textExtractScan")
    // Runs linearly from -0.18 to 1.18 every 1800 ms and then restarts. The range past 0 and 1
    // lets the sweep start above the image and finish below it before wrapping.
    val progress by transition.animateFloat(
        initialValue = -0.18f,
        targetValue = 1.18f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1800, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "scanProgress",
    )
    val colors = MaterialTheme.colorScheme
    val imageSize = context.selectedImageSize
    Box(
        modifier = modifier
            .fillMaxSize()
            .semantics {
                // Loading is checked before busy, so a busy state never hides the loading message.
                contentDescription = when {
                    loading -> "正在识别文字"
                    context.isBusy -> "图片预览"
                    else -> "图片预览，可重新选择图片"
                }
                // Uses the same guard as the tap handler, so screen readers are offered the action
                // exactly when a tap would work. Returning true reports the click as handled.
                if (!loading && !context.isBusy && context.hasSelectedImage) {
                    onClick(label = "重新选择图片") {
                        onReselect()
                        true
                    }
                }
            }
            .pointerInput(context.selectedFile, loading, context.isBusy) {
                detectTapGestures(
                    onTap = {
                        if (!loading && !context.isBusy && context.hasSelectedImage) {
                            onReselect()
                        }
                    },
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        if (loading) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Draws nothing without a known, positive image size, which also keeps the
                // divisions below from dividing by zero.
                val img = imageSize?.takeIf { it.width > 0 && it.height > 0 } ?: return@Canvas
                val imgW = img.width.toFloat()
                val imgH = img.height.toFloat()
                val stageW = size.width
                val stageH = size.height
                // For example, a 1600×900 image on an 800×600 stage gives min(0.5, 0.667) = 0.5.
                // With viewportScale 1 it draws at 800×450, with left 0 and top 75.
                val fitScale = min(stageW / imgW, stageH / imgH) * viewportScale
                val imageW = imgW * fitScale
                val imageH = imgH * fitScale
                val imageLeft = (stageW - imageW) / 2f
                val imageTop = (stageH - imageH) / 2f
                val imageTopLeft = Offset(imageLeft, imageTop)
                val imageSizePx = Size(imageW, imageH)
                val corner = CornerRadius(12.dp.toPx(), 12.dp.toPx())
                // At progress 0 this is the image's top edge and at 1 its bottom edge. Values
                // outside that range fall above or below the image.
                val scanY = imageTop + imageH * progress
                drawRoundRect(
                    color = colors.primary.copy(alpha = 0.035f),
                    topLeft = imageTopLeft,
                    size = imageSizePx,
                    cornerRadius = corner,
                )

                // The band is 24% of the image height, capped at 160dp. The 56dp floor is applied
                // last, so on small images the floor wins over the cap.
                val bandHeight = min(imageH * 0.24f, 160.dp.toPx()).coerceAtLeast(56.dp.toPx())
                val rawBandTop = scanY - bandHeight / 2f
                // Clamping both ends to the image keeps the band inside it. During the overshoot
                // the band shrinks to zero height and is skipped.
                val bandTop = rawBandTop.coerceIn(imageTop, imageTop + imageH)
                val bandBottom = (rawBandTop + bandHeight).coerceIn(imageTop, imageTop + imageH)
                val bandHeightPx = (bandBottom - bandTop).coerceAtLeast(0f)
                if (bandHeightPx > 0f) {
                    val bandBrush = Brush.verticalGradient(
                        listOf(
                            Color.Transparent,
                            colors.primary.copy(alpha = 0.055f),
                            colors.primary.copy(alpha = 0.12f),
                            colors.primary.copy(alpha = 0.055f),
                            Color.Transparent,
                        ),
                        startY = bandTop,
                        endY = bandBottom,
                    )
                    drawRoundRect(
                        brush = bandBrush,
                        topLeft = Offset(imageLeft, bandTop),
                        size = Size(imageW, bandHeightPx),
                        cornerRadius = corner,
                    )
                }

                // Clamping makes the line rest on the top or bottom edge while progress is outside
                // 0 to 1.
                val y = scanY.coerceIn(imageTop, imageTop + imageH)
                // The inset is 10dp, reduced to 12% of the width on narrow images so the line
                // keeps a visible length.
                val lineInset = min(10.dp.toPx(), imageW * 0.12f)
                drawLine(
                    color = colors.primary.copy(alpha = 0.44f),
                    start = Offset(imageLeft + lineInset, y),
                    end = Offset(imageLeft + imageW - lineInset, y),
                    strokeWidth = 1.5.dp.toPx(),
                    cap = StrokeCap.Round,
                )
                // The outline is drawn last so it sits above the band and the line.
                drawRoundRect(
                    color = colors.primary.copy(alpha = 0.18f),
                    topLeft = imageTopLeft,
                    size = imageSizePx,
                    cornerRadius = corner,
                    style = Stroke(width = 1.dp.toPx()),
                )
            }
        }
    }
}
