/*
 * Maps a pointer position on a canvas back to a pixel of a BufferedImage and reads that pixel's
 * ARGB channels. It can also map a picked pixel forward to its canvas position. Both directions go
 * through ImageColorPickerGeometry's left, top and drawScale. Bitmaps loaded from files have their
 * EXIF orientation applied first, so picked coordinates refer to the upright image that the
 * geometry is built from.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize
import com.drew.imaging.ImageMetadataReader
import com.drew.metadata.exif.ExifIFD0Directory
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

internal fun pickImageColorAt(
    position: Offset,
    canvasSize: IntSize,
    viewportScale: Float,
    bitmap: BufferedImage?,
): ImageColorPickerPickedColor? {
    val image = bitmap ?: return null
    // An empty canvas or image yields null instead of building a geometry with zero sizes.
    if (canvasSize.width <= 0 || canvasSize.height <= 0 || image.width <= 0 || image.height <= 0) return null
    val geometry = ImageColorPickerGeometry(
        canvasWidth = canvasSize.width.toFloat(),
        canvasHeight = canvasSize.height.toFloat(),
        imageWidth = image.width,
        imageHeight = image.height,
        viewportScale = viewportScale,
    )
    // A non-finite or non-positive scale would make the divisions below produce infinite or
    // mirrored coordinates.
    if (!geometry.drawScale.isFinite() || geometry.drawScale <= 0f) return null
    if (!position.x.isFinite() || !position.y.isFinite()) return null
    // This inverts the mapping in imageColorPickerIndicatorPosition: with left 10 and drawScale 2,
    // position.x 15 gives x 2.5, which is pixel column 2.
    val x = (position.x - geometry.left) / geometry.drawScale
    val y = (position.y - geometry.top) / geometry.drawScale
    // The float bounds are checked before truncation, because an x of -0.5 would otherwise
    // truncate to 0 and pick column 0.
    if (x < 0f || y < 0f || x >= image.width || y >= image.height) return null
    return pickedColorAt(
        image = image,
        x = x.toInt().coerceIn(0, image.width - 1),
        y = y.toInt().coerceIn(0, image.height - 1),
    )
}

internal fun BufferedImage.centerPickedColor(): ImageColorPickerPickedColor {
    return pickedColorAt(
        image = this,
        x = width / 2,
        y = height / 2,
    )
}

internal fun imageColorPickerIndicatorPosition(
    picked: ImageColorPickerPickedColor,
    canvasSize: Size,
    image: BufferedImage,
    viewportScale: Float,
): Offset {
    val geometry = ImageColorPickerGeometry(
        canvasWidth = canvasSize.width,
        canvasHeight = canvasSize.height,
        imageWidth = image.width,
        imageHeight = image.height,
        viewportScale = viewportScale,
    )
    // Adding 0.5 centers the indicator on the pixel, so column 2 with left 10 and scale 2 lands at
    // 15.
    val x = geometry.left + (picked.x + 0.5f) * geometry.drawScale
    val y = geometry.top + (picked.y + 0.5f) * geometry.drawScale
    return Offset(x, y)
}

fun File.loadImageColorPickerBitmap(): BufferedImage {
    // ImageIO.read returns null for unsupported formats, and that case is turned into an exception
    // here.
    val bitmap = ImageIO.read(this) ?: error("图片读取失败")
    // Missing or unreadable EXIF data falls back to orientation 1, which leaves the bitmap as it
    // is.
    val orientation = runCatching {
        ImageMetadataReader.readMetadata(this)
            .getFirstDirectoryOfType(ExifIFD0Directory::class.java)
            ?.getInt(ExifIFD0Directory.TAG_ORIENTATION)
            ?: 1
    }.getOrDefault(1)
    return bitmap.applyImageColorPickerOrientation(orientation)
}

private fun pickedColorAt(image: BufferedImage, x: Int, y: Int): ImageColorPickerPickedColor {
    val rgb = image.getRGB(x, y)
    return ImageColorPickerPickedColor(
        red = rgb shr 16 and 0xFF,
        green = rgb shr 8 and 0xFF,
        blue = rgb and 0xFF,
        alpha = rgb ushr 24 and 0xFF,
        x = x,
        y = y,
    )
}

private fun BufferedImage.applyImageColorPickerOrientation(orientation: Int): BufferedImage {
    // Orientation 1 and out-of-range values return this same instance, not a copy.
    if (orientation !in 2..8) return this
    // Orientations 5 to 8 transpose the image, so the output's width and height are swapped.
    val swapAxis = orientation in 5..8
    val target = BufferedImage(
        if (swapAxis) height else width,
        if (swapAxis) width else height,
        BufferedImage.TYPE_INT_ARGB,
    )
    for (targetY in 0 until target.height) {
        for (targetX in 0 until target.width) {
            // Each case gives the source pixel for a target pixel. For example, orientation 6 on a
            // 4x3 image makes a 3x4 target, and target (0,0) reads source (0,2).
            val source = when (orientation) {
                2 -> this.width - 1 - targetX to targetY
                3 -> this.width - 1 - targetX to this.height - 1 - targetY
                4 -> targetX to this.height - 1 - targetY
                5 -> targetY to targetX
                6 -> targetY to this.height - 1 - targetX
                7 -> this.width - 1 - targetY to this.height - 1 - targetX
                8 -> this.width - 1 - targetY to targetX
                else -> targetX to targetY
            }
            target.setRGB(targetX, targetY, getRGB(source.first, source.second))
        }
    }
    return target
}
