/*
 * Runs three image jobs that each return the path of a written file: applying a filter, rendering
 * extracted text to a picture, and stamping a text or image watermark. The filter and watermark
 * jobs read the source, shrink it so its long edge is at most 6000 pixels, change it, then choose
 * PNG or JPEG for the output. All three jobs delete their output file if writing fails and rethrow
 * the error. Watermark drawing reads its placement from the request parameters and then either
 * tiles a rotated grid over the whole canvas or draws one copy at a center clamped inside the
 * canvas.
 */
package com.ixlatia.txgj.image

import java.awt.AlphaComposite
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.extension
import kotlin.math.hypot
import kotlin.math.roundToInt

internal class KotlinFilterWatermarkHandler(private val codec: KotlinImageCodec) {
    fun processFilter(request: ImageRequest, source: Path): Path {
        val originalImage = codec.readImageForWorkbench(request, source)
        val image = originalImage.limitOutputSize(maximumLongEdge = 6000)
        val resultImage = JvmImageFilter.apply(image, request.parameters)
        // The request's "extension" parameter takes precedence over the source file's extension.
        // Only the parameter is compared as given, so only an exact "png" selects PNG; any other
        // value, including a missing one on a non-PNG source, produces JPEG.
        val format = when (request.parameters["extension"] ?: source.extension.lowercase()) {
            "png" -> "png"
            else -> "jpg"
        }
        val output = imageFilterOutputFile(request.outputDirectory, source, format)
        try {
            if (format == "png") {
                // ImageIO.write returns false rather than throwing when no writer accepts the
                // image, so that case is turned into an exception here.
                if (!ImageIO.write(resultImage, "png", output.toFile())) {
                    throw IllegalStateException("图片编码失败")
                }
            } else {
                // JPEG has no alpha channel, so the result is converted to opaque RGB before it is
                // encoded.
                writeJpeg(resultImage.toOpaqueRgb(), output, request.parameters.qualityValue().toFloat())
            }
            return output
        } catch (error: Throwable) {
            // Remove the partially written output before rethrowing.
            try {
                Files.deleteIfExists(output)
            } catch (cleanupError: Throwable) {
                // Attaching the cleanup failure as suppressed keeps the original error as the one
                // that propagates.
                error.addSuppressed(cleanupError)
            }
            throw error
        }
    }

    fun processTextExtract(request: ImageRequest, source: Path): Path {
        // A missing "text" parameter becomes an empty string rather than failing. The rendered
        // result is always written as JPEG.
        val text = request.parameters["text"].orEmpty()
        val resultImage = renderTextExtractResult(text)
        val output = textExtractOutputFile(request.outputDirectory, source)
        try {
            writeJpeg(resultImage, output, request.parameters.qualityValue().toFloat())
            return output
        } catch (error: Throwable) {
            try {
                Files.deleteIfExists(output)
            } catch (cleanupError: Throwable) {
                error.addSuppressed(cleanupError)
            }
            throw error
        }
    }

    fun processWatermark(request: ImageRequest, source: Path): Path {
        val original = codec.readImage(source)
        val image = original.limitOutputSize(maximumLongEdge = 6000).toArgb()
        val mode = request.parameters["watermarkMode"] ?: "text"
        // Opacity defaults to 0.82 and is clamped to the allowed range before it becomes the alpha
        // of the SRC_OVER composite.
        val opacity = request.parameters.doubleValue("watermarkOpacity", 0.82).coerceIn(WatermarkParameters.opacityFractionRange).toFloat()

        // Only "image" (case-insensitive) selects an image watermark; every other value, including
        // unknown ones, falls back to a text watermark.
        if (mode.equals("image", ignoreCase = true)) {
            val imagePath = request.parameters["watermarkImagePath"]
            if (imagePath.isNullOrBlank()) {
                throw IllegalArgumentException("请选择水印图片")
            }
            drawImageWatermark(image, request.parameters, opacity)
        } else {
            drawTextWatermark(image, request.parameters, opacity)
        }

        // The alpha test uses the image as read, before the ARGB conversion. A transparent JPEG
        // source therefore still produces PNG output, while an opaque non-PNG source produces
        // JPEG.
        val format = if (source.extension.equals("png", ignoreCase = true) || original.colorModel.hasAlpha()) "png" else "jpg"
        val output = imageWatermarkOutputFile(request.outputDirectory, source, format)
        try {
            if (format == "png") {
                if (!ImageIO.write(image, "png", output.toFile())) {
                    throw IllegalStateException("图片编码失败")
                }
            } else {
                writeJpeg(image.toOpaqueRgb(), output, request.parameters.qualityValue().toFloat())
            }
            return output
        } catch (error: Throwable) {
            try {
                Files.deleteIfExists(output)
            } catch (cleanupError: Throwable) {
                error.addSuppressed(cleanupError)
            }
            throw error
        }
    }

    /**
     * Scales both edges by the same factor so the aspect ratio is kept. For example, 8000x4000
     * gives a scale of 0.75 and a size of 6000x3000. The coerceAtLeast(1) keeps very thin images
     * from rounding to zero.
     */
    private fun BufferedImage.limitOutputSize(maximumLongEdge: Int): BufferedImage {
        val longEdge = maxOf(width, height)
        if (longEdge <= maximumLongEdge) {
            return this
        }
        val scale = maximumLongEdge.toDouble() / longEdge
        val newWidth = (width * scale).roundToInt().coerceAtLeast(1)
        val newHeight = (height * scale).roundToInt().coerceAtLeast(1)
        return resize(newWidth, newHeight)
    }

    private fun drawTextWatermark(image: BufferedImage, parameters: Map<String, String>, opacity: Float) {
        val rawText = parameters["watermarkText"].orEmpty().trim()
        // A blank or whitespace-only text draws nothing and leaves the image unchanged.
        if (rawText.isEmpty()) return

        val fontSizePercent = parameters
            .doubleValue("watermarkTextSizePercent", 0.100)
            .coerceIn(WatermarkParameters.textSizeFractionRange)
        val placement = parameters.watermarkPlacement(defaultTiled = true)

        val color = codec.parseHexColor(parameters["watermarkTextColor"], DefaultWatermarkColor)
        val baseSize = minOf(image.width, image.height)
        // Font size follows the shorter edge. For example, a 3000x2000 image at the default 0.100
        // gives a 200-point font.
        val fontSize = maxOf(1, (baseSize * fontSizePercent).roundToInt())
        val graphics = image.createGraphics()
        graphics.useQuality {
            composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity)
            font = Font("SansSerif", Font.BOLD, fontSize)
            // Only the first two lines of the text are drawn; any further lines are dropped.
            val lines = rawText.lineSequence().take(2).toList().ifEmpty { listOf(rawText) }
            val metrics = fontMetrics
            val textWidth = lines.maxOf { metrics.stringWidth(it) }.coerceAtLeast(1)
            val lineHeight = (metrics.ascent + metrics.descent).coerceAtLeast(1)
            val textHeight = (lineHeight * lines.size).coerceAtLeast(1)
            // Rebuilding the color from RGB drops any alpha in the parsed color, so transparency
            // comes only from the composite's opacity.
            val fillColor = Color(color.red, color.green, color.blue)
            // The shadow contrasts with the fill: light fills get a black shadow and dark fills
            // get a white one.
            val shadowColor = if (fillColor.isLightColor()) Color.BLACK else Color.WHITE
            val centerX = image.width * placement.centerXRatio
            val centerY = image.height * placement.centerYRatio

            if (placement.tiled) {
                // The whole grid is rotated around the image center. Each tile is therefore drawn
                // with rotation 0.0 so the text is not rotated a second time.
                rotate(Math.toRadians(placement.rotationDegrees), image.width / 2.0, image.height / 2.0)
                drawTiledWatermarkGrid(
                    canvasWidth = image.width,
                    canvasHeight = image.height,
                    contentWidth = textWidth.toDouble(),
                    contentHeight = textHeight.toDouble(),
                    spacingFraction = placement.tileSpacingFraction,
                ) { grid, x, y ->
                    drawWatermarkText(grid, lines, x, y, 0.0, fillColor, shadowColor)
                }
            } else {
                // Without tiling, the requested center is clamped so the text's unrotated box
                // stays inside the canvas, and the rotation is then applied around that clamped
                // center.
                val safeCenter = calculateWatermarkCenter(
                    canvasWidth = image.width,
                    canvasHeight = image.height,
                    contentWidth = textWidth.toDouble(),
                    contentHeight = textHeight.toDouble(),
                    x = centerX,
                    y = centerY,
                )
                drawWatermarkText(this, lines, safeCenter.first, safeCenter.second, placement.rotationDegrees, fillColor, shadowColor)
            }
        }
    }

    private fun drawWatermarkText(
        g: Graphics2D,
        lines: List<String>,
        centerX: Double,
        centerY: Double,
        rotationDegrees: Double,
        fillColor: Color,
        shadowColor: Color,
    ) {
        val metrics = g.fontMetrics
        val lineHeight = metrics.ascent + metrics.descent
        val textHeight = lineHeight * lines.size
        // Centers the block of lines vertically on centerY. For example, with ascent 80, descent
        // 20 and two lines, the block is 200 high, and centerY 500 puts the baselines at 480 and
        // 580.
        val firstBaseline = centerY - textHeight / 2.0 + metrics.ascent
        val oldTransform = g.transform
        g.rotate(Math.toRadians(rotationDegrees), centerX, centerY)
        // The shadow is drawn first, at alpha 140 of 255, so the fill pass paints over it.
        g.color = Color(shadowColor.red, shadowColor.green, shadowColor.blue, 140)
        // The shadow offset is 4% of the font size, with a minimum of 1 pixel. A 200-point font
        // gives an 8-pixel offset.
        val shadowOffset = maxOf(1, (g.font.size2D * 0.04f).roundToInt())
        lines.forEachIndexed { index, line ->
            val x = centerX - metrics.stringWidth(line) / 2.0
            val baseline = firstBaseline + index * lineHeight
            g.drawString(line, x.roundToInt() + shadowOffset, baseline.roundToInt() + shadowOffset)
        }
        g.color = fillColor
        lines.forEachIndexed { index, line ->
            val x = centerX - metrics.stringWidth(line) / 2.0
            val baseline = firstBaseline + index * lineHeight
            g.drawString(line, x.roundToInt(), baseline.roundToInt())
        }
        // Restoring the saved transform keeps this rotation from affecting later tiles or drawing
        // on the same Graphics2D.
        g.transform = oldTransform
    }

    private fun drawImageWatermark(image: BufferedImage, parameters: Map<String, String>, opacity: Float) {
        val customPath = parameters["watermarkImagePath"]
        if (customPath.isNullOrBlank()) {
            throw IllegalStateException("水印图读取失败")
        }
        val watermarkPath = Path.of(customPath)
        if (!Files.isRegularFile(watermarkPath)) {
            throw IllegalStateException("水印图读取失败")
        }
        // Every failure, whether a blank path, a path that is not a regular file, or a decode
        // error, raises the same exception. The decode error's cause is discarded by runCatching.
        val watermarkSource = runCatching {
            codec.readImage(watermarkPath).toArgb()
        }.getOrNull() ?: throw IllegalStateException("水印图读取失败")

        val scalePercent = parameters
            .doubleValue("watermarkImageScalePercent", 0.22)
            .coerceIn(WatermarkParameters.imageScaleFractionRange)
        val placement = parameters.watermarkPlacement(defaultTiled = false)

        // Watermark width is a fraction of the image width, with a minimum of 24 pixels. Height
        // keeps the watermark's aspect ratio: a 400x200 mark on a 3000-wide image at 0.22 becomes
        // 660x330.
        val targetWidth = (image.width * scalePercent).roundToInt().coerceAtLeast(24)
        val targetHeight = (watermarkSource.height.toDouble() * targetWidth / watermarkSource.width).roundToInt().coerceAtLeast(1)
        val watermark = watermarkSource.resize(targetWidth, targetHeight)
        val graphics = image.createGraphics()
        graphics.useQuality {
            composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity)
            if (placement.tiled) {
                rotate(Math.toRadians(placement.rotationDegrees), image.width / 2.0, image.height / 2.0)
                drawTiledWatermarkGrid(
                    canvasWidth = image.width,
                    canvasHeight = image.height,
                    contentWidth = watermark.width.toDouble(),
                    contentHeight = watermark.height.toDouble(),
                    spacingFraction = placement.tileSpacingFraction,
                ) { grid, x, y ->
                    grid.drawImage(
                        watermark,
                        (x - watermark.width / 2.0).roundToInt(),
                        (y - watermark.height / 2.0).roundToInt(),
                        null,
                    )
                }
            } else {
                val safeCenter = calculateWatermarkCenter(
                    canvasWidth = image.width,
                    canvasHeight = image.height,
                    contentWidth = watermark.width.toDouble(),
                    contentHeight = watermark.height.toDouble(),
                    x = image.width * placement.centerXRatio,
                    y = image.height * placement.centerYRatio,
                )
                val oldTransform = transform
                rotate(Math.toRadians(placement.rotationDegrees), safeCenter.first, safeCenter.second)
                drawImage(
                    watermark,
                    (safeCenter.first - watermark.width / 2.0).roundToInt(),
                    (safeCenter.second - watermark.height / 2.0).roundToInt(),
                    null,
                )
                // Restores the transform saved before rotating around the watermark center,
                // undoing the rotation once the single copy is drawn.
                transform = oldTransform
            }
        }
    }

    /**
     * Each value falls back to a default and is clamped to its range. Tiling defaults to on for
     * text watermarks and off for image watermarks, through defaultTiled.
     */
    private fun Map<String, String>.watermarkPlacement(defaultTiled: Boolean): WatermarkPlacement = WatermarkPlacement(
        rotationDegrees = doubleValue("watermarkRotationDegrees", 0.0).coerceIn(WatermarkParameters.rotationDegreesRange),
        centerXRatio = doubleValue("watermarkCenterXRatio", 0.5).coerceIn(WatermarkParameters.centerRatioRange),
        centerYRatio = doubleValue("watermarkCenterYRatio", 0.5).coerceIn(WatermarkParameters.centerRatioRange),
        tiled = booleanValue("watermarkTiled", defaultTiled),
        tileSpacingFraction = doubleValue("watermarkTileSpacingPercent", 0.20).coerceIn(WatermarkParameters.tileSpacingFractionRange),
    )

    private data class WatermarkPlacement(
        val rotationDegrees: Double,
        val centerXRatio: Double,
        val centerYRatio: Double,
        val tiled: Boolean,
        val tileSpacingFraction: Double,
    )

    private fun Graphics2D.drawTiledWatermarkGrid(
        canvasWidth: Int,
        canvasHeight: Int,
        contentWidth: Double,
        contentHeight: Double,
        spacingFraction: Double,
        drawItem: (Graphics2D, Double, Double) -> Unit,
    ) {
        // Extend the grid by the diagonal so a rotated grid still covers the whole canvas.
        val drawingDiagonal = hypot(canvasWidth.toDouble(), canvasHeight.toDouble())
        val spacing = minOf(canvasWidth, canvasHeight) * spacingFraction
        // The gap between items is never below 24 pixels, even when the spacing fraction is tiny
        // or zero.
        val stepX = contentWidth + maxOf(24.0, spacing)
        val stepY = contentHeight + maxOf(24.0, spacing)
        var row = 0
        var y = -drawingDiagonal
        while (y <= canvasHeight + drawingDiagonal) {
            // Odd rows are shifted by half a step, so the tiles form a staggered brick pattern
            // instead of aligned columns.
            val rowOffset = if (row % 2 == 0) 0.0 else stepX / 2.0
            var x = -drawingDiagonal + rowOffset
            while (x <= canvasWidth + drawingDiagonal) {
                // x and y are passed as item centers in the rotated coordinate space of this
                // Graphics2D.
                drawItem(this, x, y)
                x += stepX
            }
            row += 1
            y += stepY
        }
    }

    private fun calculateWatermarkCenter(
        canvasWidth: Int,
        canvasHeight: Int,
        contentWidth: Double,
        contentHeight: Double,
        x: Double,
        y: Double,
    ): Pair<Double, Double> {
        // Clamps the center so the content's unrotated box fits inside the canvas. For example,
        // canvas 1000, content 300 and x 950 clamp to 850. Content as wide as or wider than the
        // canvas is centered instead, which also avoids an empty coerceIn range.
        val safeX = if (contentWidth >= canvasWidth) canvasWidth / 2.0 else x.coerceIn(contentWidth / 2.0, canvasWidth - contentWidth / 2.0)
        val safeY = if (contentHeight >= canvasHeight) canvasHeight / 2.0 else y.coerceIn(contentHeight / 2.0, canvasHeight - contentHeight / 2.0)
        return safeX to safeY
    }

    private fun Color.isLightColor(): Boolean {
        // Relative luminance weights green most. White scores 1.0 and counts as light, pure green
        // 0.7152 is light, and pure red 0.2126 is dark.
        val luminance = (0.2126 * red) / 255.0 + (0.7152 * green) / 255.0 + (0.0722 * blue) / 255.0
        return luminance > 0.60
    }

    private companion object {
        /**
         * Used when the text color parameter cannot supply a color: white.
         */
        val DefaultWatermarkColor: Color = Color.decode("#FFFFFF")
    }
}
