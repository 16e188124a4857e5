/*
 * Applies a named color filter or a custom adjustment to every pixel and blends the result with
 * the original by an intensity fraction. apply resolves the filter once through filterSpec, then
 * calls applyToPixel per pixel. applyToPixel picks a transform and mixes its result back channel
 * by channel, keeping alpha. Ids with an adjustment go through adjustColor; the rest are handled
 * by id.
 */
package com.ixlatia.txgj.image

import java.awt.image.BufferedImage
import java.util.Locale
import kotlin.math.roundToInt

/**
 * JVM 图片滤镜执行器。滤镜参数解析复用 ImageFilterParameters，这里只负责像素级计算。
 */
object JvmImageFilter {
    fun apply(source: BufferedImage, parameters: Map<String, String>): BufferedImage {
        val filter = filterSpec(parameters)
        // Defaults to full effect, 1.0.
        val intensity = parameters.doubleValue("intensity", 1.0)
            .coerceIn(ImageFilterParameters.intensityFractionRange)
        // The output is always ARGB, so source alpha survives whatever the source type.
        val output = BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_ARGB)
        for (y in 0 until source.height) {
            for (x in 0 until source.width) {
                val sourcePixel = source.getRGB(x, y)
                output.setRGB(x, y, applyToPixel(sourcePixel, filter, intensity))
            }
        }
        return output
    }

    private fun applyToPixel(rgb: Int, filter: FilterSpec, intensity: Double): Int {
        val red = rgb ushr 16 and 0xff
        val green = rgb ushr 8 and 0xff
        val blue = rgb and 0xff
        val alpha = rgb ushr 24 and 0xff
        val adjustment = filter.adjustment
        // A non-null adjustment overrides every id branch. "original" and unknown ids keep the
        // pixel, so blending changes nothing.
        val transformed = when {
            adjustment != null -> adjustColor(red, green, blue, adjustment)
            filter.id == "invert" -> packRgb(255 - red, 255 - green, 255 - blue)
            filter.id == "grayscale" -> grayscaleColor(red, green, blue)
            filter.id == "cool" -> packRgb(
                Math.max(0, red - 10),
                Math.min(255, green + 8),
                Math.min(255, blue + 24),
            )
            filter.id == "warm" -> packRgb(
                Math.min(255, red + 24),
                Math.min(255, green + 10),
                Math.max(0, blue - 10),
            )
            filter.id == "sepia" -> sepiaColor(red, green, blue)
            filter.id == "vintage_film" -> sepiaColor(red, green, blue)
            filter.id == "black_white" -> grayscaleColor(red, green, blue)
            filter.id == "original" -> packRgb(red, green, blue)
            else -> packRgb(red, green, blue)
        }
        // Linear per channel: red 100 transformed to 200 at intensity 0.5 gives 150.
        val blendedRed = lerpChannel(red, transformed ushr 16 and 0xff, intensity)
        val blendedGreen = lerpChannel(green, transformed ushr 8 and 0xff, intensity)
        val blendedBlue = lerpChannel(blue, transformed and 0xff, intensity)
        return alpha shl 24 or packRgb(blendedRed, blendedGreen, blendedBlue)
    }

    private data class FilterSpec(val id: String, val adjustment: ImageFilterAdjustment?)

    private fun filterSpec(parameters: Map<String, String>): FilterSpec {
        val id = ImageFilterParameters.normalizeFilterId(parameters["filter"]?.lowercase(Locale.ROOT))
        /**
         * Only custom reads the four keys, each defaulting to 0.0. Other ids ask for a preset,
         * which may be null.
         */
        val adjustment = if (id == "custom") {
            ImageFilterParameters.customAdjustment(
                brightnessFraction = filterAdjustmentValue(parameters, "brightness"),
                contrastFraction = filterAdjustmentValue(parameters, "contrast"),
                saturationFraction = filterAdjustmentValue(parameters, "saturation"),
                warmthFraction = filterAdjustmentValue(parameters, "warmth"),
            )
        } else {
            ImageFilterParameters.presetAdjustment(id)
        }
        return FilterSpec(id = id, adjustment = adjustment)
    }

    private fun filterAdjustmentValue(parameters: Map<String, String>, key: String): Double {
        return parameters.doubleValue(key, 0.0)
    }

    private fun grayscaleColor(red: Int, green: Int, blue: Int): Int {
        // toInt truncates: pure red 255 gives 76.
        val gray = (0.299 * red + 0.587 * green + 0.114 * blue).toInt()
        return packRgb(gray, gray, gray)
    }

    private fun sepiaColor(red: Int, green: Int, blue: Int): Int {
        // Bright colors exceed 255 and are capped: white yields 344 red before the cap.
        return packRgb(
            Math.min(255, (0.393 * red + 0.769 * green + 0.189 * blue).toInt()),
            Math.min(255, (0.349 * red + 0.686 * green + 0.168 * blue).toInt()),
            Math.min(255, (0.272 * red + 0.534 * green + 0.131 * blue).toInt()),
        )
    }

    private fun adjustColor(
        red: Int,
        green: Int,
        blue: Int,
        adjustment: ImageFilterAdjustment,
    ): Int {
        // Destructuring is positional, so this order must match ImageFilterAdjustment's
        // components.
        val (brightness, contrast, saturation, warmth) = adjustment
        val contrastScale = 1.0 + contrast
        // Contrast scales distance from 128, brightness adds a fraction of 255, and warmth raises
        // red, slightly raises green and lowers blue. Red 200 at contrast 0.5 gives 72 × 1.5 + 128
        // = 236, unclamped until toChannel.
        var adjustedRed = ((red - 128) * contrastScale) + 128 + (brightness * 255.0) + (warmth * 36.0)
        var adjustedGreen = ((green - 128) * contrastScale) + 128 + (brightness * 255.0) + (warmth * 8.0)
        var adjustedBlue = ((blue - 128) * contrastScale) + 128 + (brightness * 255.0) - (warmth * 36.0)
        val gray = (0.299 * adjustedRed) + (0.587 * adjustedGreen) + (0.114 * adjustedBlue)
        val saturationScale = 1.0 + saturation
        // Scales distance from the luma gray, so saturation −1 yields pure gray.
        adjustedRed = gray + ((adjustedRed - gray) * saturationScale)
        adjustedGreen = gray + ((adjustedGreen - gray) * saturationScale)
        adjustedBlue = gray + ((adjustedBlue - gray) * saturationScale)
        return packRgb(adjustedRed.toChannel(), adjustedGreen.toChannel(), adjustedBlue.toChannel())
    }

    private fun packRgb(red: Int, green: Int, blue: Int): Int {
        // Channels must already be 0..255, since nothing is masked.
        return red shl 16 or (green shl 8) or blue
    }

    private fun lerpChannel(start: Int, end: Int, fraction: Double): Int {
        return (start + ((end - start) * fraction)).toChannel()
    }

    private fun Double.toChannel(): Int = roundToInt().coerceIn(0, 255)
}
