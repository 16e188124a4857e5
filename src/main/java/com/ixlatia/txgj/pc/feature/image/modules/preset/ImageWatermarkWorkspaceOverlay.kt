/*
 * Draws a live preview of a text or image watermark over the workspace image and lets the user
 * drag a single watermark to a new spot. The outer composable fits the source image into the
 * viewport, multiplies by the zoom factor, and turns the session's fractional settings (center,
 * text size, image size) into preview pixels. A single watermark is placed by offsetting it from
 * the preview box's center. Its measured size, fed back through onSizeChanged, keeps that center
 * clamped so the mark stays inside the image, and drags write the new center back to the session
 * as percentages. Tiled mode hands off to a Canvas that repeats the text or bitmap across a
 * rotated, staggered grid.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.image.parseImageHexColorOrNull
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.ui.components.rememberFileImageBitmap
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Added on every side of the watermark's measured bounds when hit-testing a drag start, so a small
 * watermark is still easy to grab.
 */
private val ImageWatermarkDragHitSlop = 16.dp

@Composable
internal fun ImageWatermarkWorkspaceOverlay(
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext,
    viewportScale: Float,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    val colorScheme = MaterialTheme.colorScheme
    val selectedImageSize = context.selectedImageSize
    val watermark = state.imageWatermarkSettings()
    // An unparseable hex yields null, and the text then falls back to the theme's onSurface color.
    val watermarkColor = watermarkComposeColorOrNull(watermark.color)
    val watermarkTextColor =
        watermarkColor ?: colorScheme.onSurface
    // Text and tiled text get their opacity through this color's alpha, while the single image
    // watermark applies opacity as a layer alpha instead.
    val watermarkContentColor = watermarkTextColor.copy(alpha = watermark.opacity)
    // The shadow is chosen from the color before opacity is applied.
    val watermarkShadow = imageWatermarkTextShadow(watermarkTextColor)
    // May be null until the file loads, or for text mode; every use below handles the null case.
    val watermarkImage = rememberFileImageBitmap(watermark.imageFile, maxLongEdgePixels = 1_400)

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .padding(tokens.layout.editorCanvasImagePadding)
            .clipToBounds(),
        contentAlignment = Alignment.Center,
    ) {
        val density = LocalDensity.current
        // Clamping to at least 1 keeps the fit ratios below from dividing by zero when the box has
        // no size yet.
        val viewportWidthPx = with(density) { maxWidth.toPx() }.coerceAtLeast(1f)
        val viewportHeightPx = with(density) { maxHeight.toPx() }.coerceAtLeast(1f)
        // When no image size is known, or it is not positive, the viewport itself is the source
        // size, which makes baseScale 1.
        val sourceWidth = selectedImageSize?.width?.takeIf { it > 0 }?.toFloat() ?: viewportWidthPx
        val sourceHeight = selectedImageSize?.height?.takeIf { it > 0 }?.toFloat() ?: viewportHeightPx
        // Fit-inside scale: a 4000x2000 image in an 800x600 viewport gives min(0.2, 0.3) = 0.2,
        // rendering 800x400 at zoom 1; zoom 2 gives 1600x800, cropped by clipToBounds.
        val baseScale = minOf(viewportWidthPx / sourceWidth, viewportHeightPx / sourceHeight).coerceAtLeast(0.01f)
        val appliedScale = baseScale * viewportScale.coerceAtLeast(0.01f)
        val renderedWidthPx = (sourceWidth * appliedScale).coerceAtLeast(1f)
        val renderedHeightPx = (sourceHeight * appliedScale).coerceAtLeast(1f)
        // The exported image is capped at 6000 px on its longest side.
        val outputScale = minOf(1f, 6_000f / maxOf(sourceWidth, sourceHeight))
        val outputWidth = (sourceWidth * outputScale).coerceAtLeast(1f)
        // Example: a 12000 px wide source gives outputScale 0.5 and outputWidth 6000, so an 800 px
        // preview has about 0.133 preview px per output px, and the 24 px gap below becomes about
        // 3.2 preview px.
        val renderedPxPerOutputPx = renderedWidthPx / outputWidth
        // Minimum gap of 24 output pixels between tiles, expressed in preview pixels.
        val minimumTileGapPx = 24f * renderedPxPerOutputPx

        val imageWidth = with(density) { renderedWidthPx.toDp() }
        val imageHeight = with(density) { renderedHeightPx.toDp() }
        // Text height scales with the shorter rendered side: 400 px times a 0.05 fraction gives 20
        // px, converted to sp.
        val fontSize = with(density) {
            (minOf(renderedWidthPx, renderedHeightPx) * watermark.textSizeFraction)
                .coerceAtLeast(1f)
                .toSp()
        }
        val imageWatermarkWidthPx = renderedWidthPx * watermark.imageSizeFraction
        // Keeps the bitmap's aspect ratio; with no bitmap the box is square.
        val imageWatermarkHeightPx = watermarkImage
            ?.let { image -> imageWatermarkWidthPx * image.height / image.width.coerceAtLeast(1) }
            ?: imageWatermarkWidthPx
        // Zero until the first layout pass, so the first clamp only keeps the center within the
        // image bounds.
        var watermarkSizePx by remember { mutableStateOf(IntSize.Zero) }
        val watermarkCenterPx = clampImageWatermarkCenter(
            center = Offset(
                x = renderedWidthPx * watermark.centerX,
                y = renderedHeightPx * watermark.centerY,
            ),
            watermarkSize = watermarkSizePx,
            canvasWidth = renderedWidthPx,
            canvasHeight = renderedHeightPx,
        )
        // The pointerInput block is keyed only on render size and slop, so these wrappers let the
        // running gesture read the latest center and size without restarting it.
        val currentWatermarkCenter by rememberUpdatedState(watermarkCenterPx)
        val currentWatermarkSize by rememberUpdatedState(watermarkSizePx)
        val dragHitSlopPx = with(density) { ImageWatermarkDragHitSlop.toPx() }

        // Stores the clamped center as a percentage of the preview image and switches to a custom position.
        fun updateWatermarkCenter(center: Offset) {
            // Clamped again against the latest measured size, because the drag accumulator can be
            // ahead of recomposition.
            val safeCenter = clampImageWatermarkCenter(center, currentWatermarkSize, renderedWidthPx, renderedHeightPx)
            state.markImageWatermarkCustomPosition()
            // Stored as 0 to 100 percentages under the slider keys, not as the 0 to 1 fractions
            // read from the settings.
            state.sliderValues.set("centerXPercent", (safeCenter.x / renderedWidthPx * 100f).coerceIn(0f, 100f))
            state.sliderValues.set("centerYPercent", (safeCenter.y / renderedHeightPx * 100f).coerceIn(0f, 100f))
        }

        // Returns false before the watermark has been measured. The test box is axis-aligned and
        // uses the layout size, which the rotation in graphicsLayer does not change.
        fun isWatermarkHit(position: Offset, center: Offset, size: IntSize): Boolean {
            if (size == IntSize.Zero) return false
            val halfWidth = size.width / 2f + dragHitSlopPx
            val halfHeight = size.height / 2f + dragHitSlopPx
            return position.x in (center.x - halfWidth)..(center.x + halfWidth) &&
                position.y in (center.y - halfHeight)..(center.y + halfHeight)
        }

        // No gesture handling at all while tiled or busy, matching the accessibility text that
        // only offers dragging in the other case.
        val dragModifier = if (watermark.tiled || context.isBusy) {
            Modifier
        } else {
            // A change in rendered size or slop restarts the detector so its captured dimensions
            // stay current.
            Modifier.pointerInput(renderedWidthPx, renderedHeightPx, dragHitSlopPx) {
                // dragCenter adds up deltas locally from the center at drag start, so movement
                // does not wait for the session state to round-trip.
                var dragging = false
                var dragCenter = Offset.Zero
                detectDragGestures(
                    onDragStart = { position ->
                        dragging = isWatermarkHit(position, currentWatermarkCenter, currentWatermarkSize)
                        dragCenter = currentWatermarkCenter
                    },
                    onDragEnd = { dragging = false },
                    onDragCancel = { dragging = false },
                ) { change, dragAmount ->
                    if (dragging) {
                        change.consume()
                        // The accumulator itself is clamped, so pushing past an edge and then
                        // reversing moves away from the edge right away.
                        dragCenter = clampImageWatermarkCenter(
                            dragCenter + dragAmount,
                            currentWatermarkSize,
                            renderedWidthPx,
                            renderedHeightPx,
                        )
                        updateWatermarkCenter(dragCenter)
                    }
                }
            }
        }
        Box(
            modifier = Modifier
                .width(imageWidth)
                .height(imageHeight)
                .clipToBounds()
                .clearAndSetSemantics {
                    // Replaces all child semantics with one description of mode, tiling or
                    // position, opacity and rotation.
                    contentDescription = buildString {
                        if (watermark.mode == "image") append("图片水印预览") else append("文字水印预览：${watermark.text}")
                        if (watermark.tiled) {
                            append("，平铺，间距 ${(watermark.tileSpacingFraction * 100).roundToInt()}%")
                        } else {
                            append("，位置 ${watermark.positionLabel}")
                            if (!context.isBusy) append("，可拖动调整位置")
                        }
                        append("，不透明度 ${(watermark.opacity * 100).roundToInt()}%")
                        append("，旋转 ${watermark.rotationDegrees.roundToInt()} 度")
                    }
                }
                .then(dragModifier),
        ) {
            // Tiled image mode before the bitmap loads falls into the image branch below, which
            // then draws nothing.
            if (watermark.tiled && (watermark.mode != "image" || watermarkImage != null)) {
                ImageWatermarkTiledPreview(
                    text = watermark.text,
                    imageBitmap = watermarkImage.takeIf { watermark.mode == "image" },
                    color = watermarkContentColor,
                    textShadow = watermarkShadow,
                    rotation = watermark.rotationDegrees,
                    fontSize = fontSize,
                    imageWidthPx = imageWatermarkWidthPx,
                    imageHeightPx = imageWatermarkHeightPx,
                    opacity = watermark.opacity,
                    tileSpacingFraction = watermark.tileSpacingFraction,
                    minimumGapPx = minimumTileGapPx,
                    modifier = Modifier.fillMaxSize(),
                )
            } else if (watermark.mode == "image") {
                if (watermarkImage != null) {
                    // Nothing is shown in image mode until the bitmap has loaded.
                    Image(
                        bitmap = watermarkImage,
                        contentDescription = "图片水印预览",
                        modifier = Modifier
                            .align(Alignment.Center)
                            .width(with(density) { imageWatermarkWidthPx.toDp() })
                            .height(with(density) { imageWatermarkHeightPx.toDp() })
                            .offset(
                                x = with(density) { (watermarkCenterPx.x - renderedWidthPx / 2f).toDp() },
                                y = with(density) { (watermarkCenterPx.y - renderedHeightPx / 2f).toDp() },
                            )
                            .graphicsLayer {
                                alpha = watermark.opacity
                                rotationZ = watermark.rotationDegrees
                            }
                            .onSizeChanged { watermarkSizePx = it },
                        contentScale = ContentScale.Fit,
                    )
                }
            } else {
                val watermarkStyle = MaterialTheme.typography.headlineMedium.copy(
                    fontSize = fontSize,
                    fontWeight = FontWeight.Bold,
                    shadow = watermarkShadow,
                )
                Text(
                    text = watermark.text,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .offset(
                            x = with(density) { (watermarkCenterPx.x - renderedWidthPx / 2f).toDp() },
                            y = with(density) { (watermarkCenterPx.y - renderedHeightPx / 2f).toDp() },
                        )
                        .graphicsLayer { rotationZ = watermark.rotationDegrees }
                        .onSizeChanged { watermarkSizePx = it },
                    color = watermarkContentColor,
                    style = watermarkStyle,
                )
            }
        }
    }
}

@Composable
private fun ImageWatermarkTiledPreview(
    text: String,
    imageBitmap: ImageBitmap?,
    color: Color,
    textShadow: Shadow,
    rotation: Float,
    fontSize: TextUnit,
    imageWidthPx: Float,
    imageHeightPx: Float,
    opacity: Float,
    tileSpacingFraction: Float,
    minimumGapPx: Float,
    modifier: Modifier,
) {
    val style = MaterialTheme.typography.titleMedium.copy(
        fontSize = fontSize,
        fontWeight = FontWeight.Bold,
        shadow = textShadow,
    )
    val textMeasurer = rememberTextMeasurer()
    // Measures again only when the text or style changes, not on every draw.
    val measuredText = remember(text, style, textMeasurer) {
        textMeasurer.measure(AnnotatedString(text), style)
    }
    Canvas(
        modifier = modifier
            .clipToBounds()
            .clearAndSetSemantics {
                contentDescription = if (imageBitmap == null) "平铺文字水印预览：$text" else "平铺图片水印预览"
            },
    ) {
        val width = size.width.coerceAtLeast(1f)
        val height = size.height.coerceAtLeast(1f)
        // Tile size comes from the image dimensions when a bitmap is given, otherwise from the
        // measured text, at least 1 px.
        val itemWidth = imageBitmap?.let { imageWidthPx } ?: measuredText.size.width.toFloat().coerceAtLeast(1f)
        val itemHeight = imageBitmap?.let { imageHeightPx } ?: measuredText.size.height.toFloat().coerceAtLeast(1f)
        // Spacing is a fraction of the shorter canvas side with a floor: 800x400 at 0.1 gives 40,
        // which beats a 3.2 px minimum, so each step is item size plus 40.
        val spacing = minOf(width, height) * tileSpacingFraction
        val effectiveSpacing = maxOf(spacing, minimumGapPx)
        val stepX = itemWidth + effectiveSpacing
        val stepY = itemHeight + effectiveSpacing
        // Extend tiling past the canvas so the rotated grid still covers every corner.
        val overscan = hypot(width, height)
        // The whole grid rotates about the canvas center, so the tiles share one angle.
        withTransform({ rotate(degrees = rotation, pivot = center) }) {
            var row = 0
            var centerY = -overscan
            while (centerY <= height + overscan) {
                // Odd rows shift by half a horizontal step, giving a staggered, brick-like layout.
                val rowOffset = if (row % 2 == 0) 0f else stepX / 2f
                var centerX = -overscan + rowOffset
                while (centerX <= width + overscan) {
                    if (imageBitmap != null) {
                        // Image tiles snap to whole-pixel positions and take opacity as the draw
                        // alpha, since the color parameter only carries it for text.
                        drawImage(
                            image = imageBitmap,
                            dstOffset = IntOffset(
                                (centerX - imageWidthPx / 2f).roundToInt(),
                                (centerY - imageHeightPx / 2f).roundToInt(),
                            ),
                            dstSize = IntSize(
                                imageWidthPx.roundToInt().coerceAtLeast(1),
                                imageHeightPx.roundToInt().coerceAtLeast(1),
                            ),
                            alpha = opacity,
                        )
                    } else {
                        drawText(
                            textLayoutResult = measuredText,
                            color = color,
                            topLeft = Offset(
                                x = centerX - itemWidth / 2f,
                                y = centerY - itemHeight / 2f,
                            ),
                        )
                    }
                    centerX += stepX
                }
                centerY += stepY
                row += 1
            }
        }
    }
}

/**
 * Returns null when the hex string does not parse.
 */
private fun watermarkComposeColorOrNull(hex: String): Color? =
    parseImageHexColorOrNull(hex, false)?.let { Color(it.argb) }

private fun imageWatermarkTextShadow(textColor: Color): Shadow {
    // Light text gets a dark shadow and dark text a light one, both at 55% alpha, to keep contrast
    // on either kind of background.
    val shadowColor = if (textColor.luminance() >= 0.5f) {
        Color.Black.copy(alpha = 0.55f)
    } else {
        Color.White.copy(alpha = 0.55f)
    }
    return Shadow(
        color = shadowColor,
        offset = Offset(1f, 1f),
        blurRadius = 2f,
    )
}

/**
 * Clamps each axis on its own, so a watermark wider than the image can still move vertically.
 */
private fun clampImageWatermarkCenter(
    center: Offset,
    watermarkSize: IntSize,
    canvasWidth: Float,
    canvasHeight: Float,
): Offset = Offset(
    x = clampImageWatermarkCoordinate(center.x, watermarkSize.width.toFloat(), canvasWidth),
    y = clampImageWatermarkCoordinate(center.y, watermarkSize.height.toFloat(), canvasHeight),
)

private fun clampImageWatermarkCoordinate(
    coordinate: Float,
    contentSize: Float,
    canvasSize: Float,
): Float = if (contentSize >= canvasSize) {
    canvasSize / 2f
} else {
    // Keeps half the content on each side: 100 px content on an 800 px canvas limits the center to
    // 50..750.
    coordinate.coerceIn(contentSize / 2f, canvasSize - contentSize / 2f)
}
