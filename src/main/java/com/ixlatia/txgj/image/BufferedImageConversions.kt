/*
 * Extension helpers for java.awt BufferedImage that change pixel format, resize, rotate, crop and
 * clip images. Each one draws the source into a newly allocated target through a Graphics2D that
 * is disposed afterward. Resizing halves the image repeatedly before one final draw. Crops take a
 * rectangle from centeredImageCropRect or imageCropRectOrNull and detach it with copy.
 */
package com.ixlatia.txgj.image

import java.awt.Color
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.image.BufferedImage
import kotlin.math.max

internal fun BufferedImage.toOpaqueRgb(background: Color = Color.WHITE): BufferedImage {
    // An image already in TYPE_INT_RGB is returned as the same instance, not a copy.
    if (type == BufferedImage.TYPE_INT_RGB) {
        return this
    }
    return BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).also { target ->
        target.createGraphics().useDefault { graphics ->
            graphics.color = background
            // RGB has no alpha, so the fill makes transparent source pixels come out as the
            // background color.
            graphics.fillRect(0, 0, width, height)
            graphics.drawImage(this, 0, 0, null)
        }
    }
}

internal fun BufferedImage.resize(width: Int, height: Int): BufferedImage {
    // Zero or negative sizes become 1, because BufferedImage rejects non-positive dimensions.
    val targetWidth = width.coerceAtLeast(1)
    val targetHeight = height.coerceAtLeast(1)
    var current = this
    // Downscale in halving steps before the final resize for smoother results.
    while (current.width / 2 >= targetWidth && current.height / 2 >= targetHeight) {
        current = current.resizeSingleStep(
            width = max(targetWidth, current.width / 2),
            height = max(targetHeight, current.height / 2),
        )
    }
    return current.resizeSingleStep(targetWidth, targetHeight)
}

internal fun BufferedImage.rotateCounterClockwise(): BufferedImage {
    val rotated = BufferedImage(
        height,
        width,
        if (type == BufferedImage.TYPE_CUSTOM) BufferedImage.TYPE_INT_ARGB else type,
    )
    rotated.createGraphics().useQuality {
        // Rotating by -π/2 maps source (x, y) to (y, -x), and this translate by the new height
        // (the source width) moves the result into range.
        translate(0.0, rotated.height.toDouble())
        rotate(-Math.PI / 2.0)
        drawImage(this@rotateCounterClockwise, 0, 0, null)
    }
    return rotated
}

internal fun BufferedImage.centerCrop(targetRatio: Double): BufferedImage {
    return centeredImageCropRect(width, height, targetRatio)
        .let { rect -> getSubimage(rect.left, rect.top, rect.width, rect.height).copy() }
}

internal fun BufferedImage.cropRectOrNull(parameters: Map<String, String>): BufferedImage? {
    // Gives null when the parameters yield no crop rectangle.
    val rect = parameters.imageCropRectOrNull(width, height) ?: return null
    return getSubimage(rect.left, rect.top, rect.width, rect.height).copy()
}

internal fun BufferedImage.copy(): BufferedImage {
    return BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).also { target ->
        target.createGraphics().useDefault { graphics ->
            graphics.drawImage(this, 0, 0, null)
        }
    }
}

internal fun BufferedImage.toCircleImage(backgroundColor: Color?): BufferedImage {
    val imageType = if (backgroundColor == null) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB
    return BufferedImage(width, height, imageType).also { target ->
        target.createGraphics().useQuality {
            if (backgroundColor != null) {
                color = backgroundColor
                fillRect(0, 0, width, height)
            }
            // The ellipse fills the image bounds, so a non-square image gets an oval, with
            // transparent or background pixels outside it.
            clip = Ellipse2D.Double(0.0, 0.0, width.toDouble(), height.toDouble())
            drawImage(this@toCircleImage, 0, 0, null)
        }
    }
}

internal fun BufferedImage.toArgb(): BufferedImage {
    return if (type == BufferedImage.TYPE_INT_ARGB) this else copy()
}

private inline fun Graphics2D.useDefault(block: (Graphics2D) -> Unit) {
    try {
        block(this)
    } finally {
        // Disposing in finally frees the context even if the block throws.
        dispose()
    }
}

internal fun Graphics2D.useQuality(block: Graphics2D.() -> Unit) {
    try {
        setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        block()
    } finally {
        dispose()
    }
}

private fun BufferedImage.resizeSingleStep(width: Int, height: Int): BufferedImage {
    val resized = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    return resized.also { target ->
        target.createGraphics().useQuality {
            // Scales to exactly the target size, so the aspect ratio is not preserved.
            drawImage(this@resizeSingleStep, 0, 0, target.width, target.height, null)
        }
    }
}
