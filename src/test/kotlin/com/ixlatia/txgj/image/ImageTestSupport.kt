/*
 * Helpers shared by the image tests: they draw and write two-colour source images, read results
 * back, run a job to completion and compare pixels within a tolerance. runJob blocks on the
 * suspending processBatch, so tests can stay plain functions.
 */
package com.ixlatia.txgj.image

import java.awt.Color
import java.awt.image.BufferedImage
import java.nio.file.Path
import javax.imageio.ImageIO
import javax.imageio.metadata.IIOMetadataNode
import kotlin.io.path.createDirectories
import kotlinx.coroutines.runBlocking

/** Draws a two-colour test image (left half [left], right half [right]) and writes it. */
internal fun Path.drawImage(
    name: String,
    width: Int,
    height: Int,
    left: Color = Color(200, 40, 40),
    right: Color = Color(40, 40, 200),
    alpha: Boolean = false,
): Path {
    val image = BufferedImage(width, height, if (alpha) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB)
    val graphics = image.createGraphics()
    graphics.color = left
    graphics.fillRect(0, 0, width / 2, height)
    graphics.color = right
    // The right fill takes width - width / 2 columns, so an odd width gives it the extra column: a
    // width of 5 splits into 2 and 3.
    graphics.fillRect(width / 2, 0, width - width / 2, height)
    graphics.dispose()
    // Creates the receiver folder first, since tests draw straight into the temporary directory.
    createDirectories()
    val file = resolve(name)
    // The format name comes from the file extension, with jpeg mapped to jpg, and check throws if
    // ImageIO reports no writer for it.
    check(ImageIO.write(image, name.substringAfterLast('.').replace("jpeg", "jpg"), file.toFile()))
    return file
}

/**
 * ImageIO.read returns null when no reader accepts the file; that is turned into an
 * IllegalStateException naming the path.
 */
internal fun Path.readImage(): BufferedImage = ImageIO.read(toFile()) ?: error("unreadable: $this")

/** The engine the program builds in AppContainer: native first, Kotlin fallback when no native runtime exists. */
internal fun runJob(
    featureId: String,
    sources: List<Path>,
    outputDirectory: Path,
    parameters: Map<String, String> = emptyMap(),
    engine: ImageEngine = NativeImageEngine(ImageOutputNamingPolicy()),
): List<ImageResult> = runBlocking {
    engine.processBatch(ImageRequest(featureId, sources, outputDirectory, parameters))
}

/** Horizontal DPI read back through ImageIO's standard metadata (millimetres per pixel). */
internal fun Path.readDpi(): Int {
    ImageIO.createImageInputStream(toFile()).use { input ->
        val reader = ImageIO.getImageReaders(input).next()
        try {
            reader.input = input
            val root = reader.getImageMetadata(0).getAsTree("javax_imageio_1.0") as IIOMetadataNode
            val size = (root.getElementsByTagName("HorizontalPixelSize").item(0) as IIOMetadataNode)
                .getAttribute("value").toDouble()
            // 25.4 mm per inch divided by millimetres per pixel gives dots per inch: 240 dpi is
            // stored as about 0.10583 mm and rounds back to 240.
            return Math.round(25.4 / size).toInt()
        } finally {
            reader.dispose()
        }
    }
}

internal fun Int.channelsNear(expected: Color, tolerance: Int = 12): Boolean {
    // Alpha is kept in the Color but never compared; only red, green and blue must each lie within
    // the tolerance, inclusive.
    val color = Color(this, true)
    return Math.abs(color.red - expected.red) <= tolerance &&
        Math.abs(color.green - expected.green) <= tolerance &&
        Math.abs(color.blue - expected.blue) <= tolerance
}
