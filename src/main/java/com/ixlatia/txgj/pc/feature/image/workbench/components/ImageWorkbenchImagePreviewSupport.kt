/*
 * Reads an image file's embedded resolution in dots per inch and turns it into display text or a
 * single number. readEmbeddedDpiValues tries the EXIF IFD0 resolution tags first and falls back to
 * the ImageIO standard metadata tree; each source yields a horizontal and vertical pair in which
 * either side may be null. Any exception from either source becomes null through runCatching. The
 * other functions reduce or format that pair, and readDisplayDpiText adds a per-platform default
 * label when nothing is embedded.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import com.drew.imaging.ImageMetadataReader
import com.drew.metadata.exif.ExifIFD0Directory
import com.ixlatia.txgj.pc.foundation.platform.DesktopPlatform
import java.io.File
import javax.imageio.ImageIO
import javax.imageio.metadata.IIOMetadataFormatImpl
import kotlin.math.abs
import kotlin.math.roundToInt

internal fun File.readDisplayDpiText(): String {
    return when (val embeddedDpi = readEmbeddedDpiText()) {
        // With no embedded value, macOS reports 72 and Windows 96, both marked as defaults.
        null -> when (DesktopPlatform.current) {
            DesktopPlatform.MacOs -> "72 DPI（默认）"
            DesktopPlatform.Windows -> "96 DPI（默认）"
            DesktopPlatform.Unsupported -> "未读取到"
        }

        else -> embeddedDpi
    }
}

internal fun File.readEmbeddedDpiText(): String? {
    val dpi = readEmbeddedDpiValues() ?: return null
    val x = dpi.first
    val y = dpi.second
    return when {
        // Both axes are shown only when they differ by at least 1.0, so 300.0 and 300.4 give "300
        // DPI" while 300 and 150 give "300 x 150 DPI".
        x != null && y != null && abs(x - y) >= 1.0 -> "${x.roundToInt()} x ${y.roundToInt()} DPI"
        x != null -> "${x.roundToInt()} DPI"
        y != null -> "${y.roundToInt()} DPI"
        else -> null
    }
}

internal fun File.readEmbeddedDpiValue(): Int? {
    val dpi = readEmbeddedDpiValues() ?: return null
    // Horizontal is preferred over vertical, and a value that rounds to 0, such as 0.4, yields
    // null.
    val candidate = dpi.first ?: dpi.second ?: return null
    return candidate.roundToInt().takeIf { it > 0 }
}

internal fun File.readEmbeddedDpiValues(): Pair<Double?, Double?>? {
    val metadataValue = runCatching {
        val metadata = ImageMetadataReader.readMetadata(this)
        val directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory::class.java)
            ?: return@runCatching null

        // Resolution unit 2 is inches, 3 is centimeters.
        val multiplier = when (directory.getInteger(ExifIFD0Directory.TAG_RESOLUTION_UNIT)) {
            2 -> 1.0
            // Dots per centimetre become dots per inch, e.g. 118.11 times 2.54 is about 300; any
            // other or missing unit gives up on EXIF.
            3 -> 2.54
            else -> null
        } ?: return@runCatching null

        // Non-finite or non-positive results are dropped per axis, so one axis can survive alone.
        val horizontalDpi = directory.getRational(ExifIFD0Directory.TAG_X_RESOLUTION)
            ?.toDouble()
            ?.times(multiplier)
            ?.takeIf { it.isFinite() && it > 0.0 }
        val verticalDpi = directory.getRational(ExifIFD0Directory.TAG_Y_RESOLUTION)
            ?.toDouble()
            ?.times(multiplier)
            ?.takeIf { it.isFinite() && it > 0.0 }
        if (horizontalDpi == null && verticalDpi == null) {
            null
        } else {
            horizontalDpi to verticalDpi
        }
    }.getOrNull()
    // The ImageIO path runs only when EXIF gave nothing usable or threw.
    if (metadataValue != null) {
        return metadataValue
    }

    return runCatching {
        ImageIO.createImageInputStream(this)?.use { stream ->
            val readers = ImageIO.getImageReaders(stream)
            if (!readers.hasNext()) {
                return@runCatching null
            }
            // Only the first matching reader is tried; the finally block disposes it even if
            // reading metadata throws.
            val reader = readers.next()
            try {
                reader.setInput(stream)
                val metadata = reader.getImageMetadata(0)
                // In the standard tree, Dimension pixel sizes are millimetres per pixel in a
                // "value" attribute.
                val tree = metadata.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName)
                val dimension = tree.findChild("Dimension")
                val horizontalPixelSize = dimension
                    ?.findChild("HorizontalPixelSize")
                    ?.attributes
                    ?.getNamedItem("value")
                    ?.nodeValue
                    ?.toDoubleOrNull()
                val verticalPixelSize = dimension
                    ?.findChild("VerticalPixelSize")
                    ?.attributes
                    ?.getNamedItem("value")
                    ?.nodeValue
                    ?.toDoubleOrNull()

                val horizontalDpi = horizontalPixelSize.toPositiveDpi()
                val verticalDpi = verticalPixelSize.toPositiveDpi()
                if (horizontalDpi == null && verticalDpi == null) {
                    null
                } else {
                    horizontalDpi to verticalDpi
                }
            } finally {
                reader.dispose()
            }
        }
    }.getOrNull()
}

// Converts a pixel size in millimeters to dots per inch.
private fun Double?.toPositiveDpi(): Double? {
    val value = this?.takeIf { it.isFinite() && it > 0.0 } ?: return null
    // For example, 0.0847 mm per pixel gives 25.4 / 0.0847, about 300 DPI.
    return (25.4 / value).takeIf { it.isFinite() && it > 0.0 }
}

/**
 * Searches direct children only, returning the first whose name matches, or null.
 */
private fun org.w3c.dom.Node.findChild(name: String): org.w3c.dom.Node? {
    val children = childNodes
    for (index in 0 until children.length) {
        val child = children.item(index)
        if (child.nodeName == name) {
            return child
        }
    }
    return null
}
