// Stand-in, not the real engine: a small command-line stand-in of the native image engine
// (txgj-image-native-cli), run by NativeImageCliBridge one process per file. It takes the
// positional arguments that NativeImageCliBridge.buildCommand writes:
//   crop        SRC OUT left top width height shape clip          FORMAT QUALITY DPI #RRGGBB
//   resize      SRC OUT width height                               FORMAT QUALITY DPI #RRGGBB
//   convert     SRC OUT                                            FORMAT QUALITY DPI #RRGGBB
//   crop-resize SRC OUT left top width height tw th shape clip     FORMAT QUALITY DPI #RRGGBB
//   render-crop SRC OUT rw rh a b c d dx dy shape clip             FORMAT QUALITY DPI #RRGGBB
// does the work with ImageIO (WebP through the webp-imageio plugin), and exits 0 with OUT written,
// or 1 with the reason on stderr. The build writes its launcher to target/image-native/.
package com.ixlatia.txgj.stubs

import com.ixlatia.txgj.image.createExifTiffWithDpi
import java.awt.Color
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.geom.AffineTransform
import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageTypeSpecifier
import javax.imageio.ImageWriteParam
import javax.imageio.metadata.IIOMetadata
import javax.imageio.metadata.IIOMetadataNode
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val output = args.getOrNull(2)?.let(::File)
    try {
        runImageEngine(args.toList())
    } catch (error: Exception) {
        output?.delete()
        System.err.println(error.message ?: error.toString())
        exitProcess(1)
    }
}

private fun runImageEngine(args: List<String>) {
    require(args.size >= 7) { "用法: MODE SRC OUT ... FORMAT QUALITY DPI COLOR" }
    val mode = args[0]
    val source = File(args[1])
    val output = File(args[2])
    val modeArgs = args.subList(3, args.size - 4)
    val (format, quality, dpi, color) = args.takeLast(4)
    val background = Color(Integer.parseInt(color.removePrefix("#"), 16))
    val image = ImageIO.read(source) ?: error("无法读取图片: ${source.name}")
    fun ints(count: Int) = modeArgs.take(count).map(String::toInt).also { require(it.size == count) { "$mode 参数不足" } }
    val result = when (mode) {
        "crop" -> {
            val (left, top, width, height) = ints(4)
            image.crop(left, top, width, height).clipTo(modeArgs[4], modeArgs[5])
        }
        "resize" -> ints(2).let { (width, height) -> image.resize(width, height) }
        "convert" -> image
        "crop-resize" -> {
            val (left, top, width, height) = ints(4)
            val (targetWidth, targetHeight) = modeArgs.subList(4, 6).map(String::toInt)
            image.crop(left, top, width, height).resize(targetWidth, targetHeight).clipTo(modeArgs[6], modeArgs[7])
        }
        "render-crop" -> {
            val (width, height) = ints(2)
            val (a, b, c, d, dx) = modeArgs.subList(2, 7).map(String::toDouble)
            val dy = modeArgs[7].toDouble()
            BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).also { target ->
                val graphics = target.createGraphics()
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                graphics.drawImage(image, AffineTransform(a, b, c, d, dx, dy), null)
                graphics.dispose()
            }.clipTo(modeArgs[8], modeArgs[9])
        }
        else -> error("未知模式: $mode")
    }
    val formatName = when (val name = format.lowercase()) {
        "auto" -> output.extension.lowercase().ifBlank { "png" }
        else -> name
    }.let { if (it == "jpeg") "jpg" else if (it == "tif") "tiff" else it }
    output.absoluteFile.parentFile?.mkdirs()
    write(if (formatName == "jpg" || formatName == "bmp") result.flatten(background) else result, formatName, output, quality.toDouble(), dpi.toInt())
}

private fun BufferedImage.crop(left: Int, top: Int, width: Int, height: Int): BufferedImage {
    val x = left.coerceIn(0, this.width - 1)
    val y = top.coerceIn(0, this.height - 1)
    val region = getSubimage(x, y, width.coerceIn(1, this.width - x), height.coerceIn(1, this.height - y))
    return BufferedImage(region.width, region.height, BufferedImage.TYPE_INT_ARGB).also { target ->
        target.createGraphics().apply { drawImage(region, 0, 0, null) }.dispose()
    }
}

/** Scales in halving steps, then one bicubic pass to the target size. */
private fun BufferedImage.resize(width: Int, height: Int): BufferedImage {
    val targetWidth = width.coerceAtLeast(1)
    val targetHeight = height.coerceAtLeast(1)
    if (this.width == targetWidth && this.height == targetHeight) return this
    var current = this
    while (current.width / 2 >= targetWidth && current.height / 2 >= targetHeight) {
        current = current.scaled(max(targetWidth, current.width / 2), max(targetHeight, current.height / 2))
    }
    return current.scaled(targetWidth, targetHeight)
}

private fun BufferedImage.scaled(width: Int, height: Int): BufferedImage =
    BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).also { target ->
        val graphics = target.createGraphics()
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        graphics.drawImage(this, 0, 0, width, height, null)
        graphics.dispose()
    }

/** With clip "1", pixels outside the shape become transparent; a rect, or clip "0", keeps them. */
private fun BufferedImage.clipTo(shapeName: String, clip: String): BufferedImage {
    if (clip != "1" || shapeName == "rect") return this
    val w = width.toDouble()
    val h = height.toDouble()
    val shape: Shape = when (shapeName) {
        "oval" -> Ellipse2D.Double(0.0, 0.0, w, h)
        "round-rect" -> (minOf(w, h) * 0.2).let { arc -> RoundRectangle2D.Double(0.0, 0.0, w, h, arc, arc) }
        // The cropper's five-pointed star, drawn on a 32x32 grid.
        "star" -> polygon(
            listOf(31.95, 12.42, 20.63, 11.22, 16.0, 0.83, 11.37, 11.22, 0.05, 12.42, 8.5, 20.04, 6.14, 31.17, 16.0, 25.48, 25.86, 31.17, 23.5, 20.04)
                .mapIndexed { index, value -> value / 32 * if (index % 2 == 0) w else h },
        )
        "hexagon" -> polygon(listOf(0.25 * w, 0.0, 0.75 * w, 0.0, w, h / 2, 0.75 * w, h, 0.25 * w, h, 0.0, h / 2))
        "triangle" -> polygon(listOf(w / 2, 0.0, w, h, 0.0, h))
        else -> Rectangle2D.Double(0.0, 0.0, w, h)
    }
    return BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).also { target ->
        val graphics = target.createGraphics()
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        graphics.clip = shape
        graphics.drawImage(this, 0, 0, null)
        graphics.dispose()
    }
}

private fun polygon(points: List<Double>): Path2D = Path2D.Double().apply {
    moveTo(points[0], points[1])
    for (index in 2 until points.size step 2) lineTo(points[index], points[index + 1])
    closePath()
}

/** JPEG and BMP have no alpha: transparent pixels take the background colour. */
private fun BufferedImage.flatten(background: Color): BufferedImage =
    BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).also { target ->
        val graphics = target.createGraphics()
        graphics.color = background
        graphics.fillRect(0, 0, width, height)
        graphics.drawImage(this, 0, 0, null)
        graphics.dispose()
    }

/** Lossy formats (JPEG, WebP) take the quality; JPEG, PNG and WebP (in an EXIF chunk) carry a positive DPI. */
private fun write(image: BufferedImage, format: String, output: File, quality: Double, dpi: Int) {
    val writer = ImageIO.getImageWritersByFormatName(format).asSequence().firstOrNull()
        ?: error("不支持输出格式: $format")
    try {
        val param = writer.defaultWriteParam
        if (param.canWriteCompressed() && format in setOf("jpg", "webp")) {
            param.compressionMode = ImageWriteParam.MODE_EXPLICIT
            param.compressionType = param.compressionTypes.first()
            param.compressionQuality = quality.coerceIn(0.1, 1.0).toFloat()
        }
        val metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param)
            ?.takeIf { dpi > 0 }
            ?.also { it.setDpi(format, dpi) }
        output.delete()
        ImageIO.createImageOutputStream(output).use { stream ->
            writer.output = stream
            writer.write(null, IIOImage(image, null, metadata), param)
        }
    } finally {
        writer.dispose()
    }
    if (format == "webp" && dpi > 0) output.writeBytes(output.readBytes().withWebpExifDpi(image.width, image.height, dpi))
}

/**
 * Makes the WebP an extended one: a VP8X chunk (EXIF flag, alpha as the image data has, canvas
 * size), the image's own chunks, then an EXIF chunk with X/YResolution in inches.
 */
private fun ByteArray.withWebpExifDpi(width: Int, height: Int, dpi: Int): ByteArray {
    fun chunk(fourCc: String, payload: ByteArray) = ByteBuffer.allocate(8 + payload.size + payload.size % 2)
        .order(ByteOrder.LITTLE_ENDIAN).put(fourCc.toByteArray()).putInt(payload.size).put(payload).array()
    val chunks = copyOfRange(12, size)
    val first = String(chunks, 0, 4)
    val body = if (first == "VP8X") {
        chunks.copyOf().also { it[8] = (it[8].toInt() or 0x08).toByte() }
    } else {
        // A VP8L header holds alpha_is_used in bit 28 after its signature byte; plain VP8 has no alpha.
        val alpha = first == "VP8L" && (chunks[12].toInt() shr 4 and 1) == 1
        val canvas = ByteArray(10).also { bytes ->
            bytes[0] = (0x08 or if (alpha) 0x10 else 0).toByte()
            for (index in 0..2) {
                bytes[4 + index] = (width - 1 shr 8 * index).toByte()
                bytes[7 + index] = (height - 1 shr 8 * index).toByte()
            }
        }
        chunk("VP8X", canvas) + chunks
    } + chunk("EXIF", createExifTiffWithDpi(dpi.toDouble(), dpi.toDouble()))
    return ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(4 + body.size)
        .put("WEBP".toByteArray()).array() + body
}

private fun IIOMetadata.setDpi(format: String, dpi: Int) {
    when (format) {
        "jpg" -> {
            val root = getAsTree("javax_imageio_jpeg_image_1.0") as IIOMetadataNode
            val jfif = root.getElementsByTagName("app0JFIF").item(0) as? IIOMetadataNode ?: return
            jfif.setAttribute("resUnits", "1")
            jfif.setAttribute("Xdensity", dpi.toString())
            jfif.setAttribute("Ydensity", dpi.toString())
            setFromTree("javax_imageio_jpeg_image_1.0", root)
        }
        "png" -> {
            val pixelsPerMeter = (dpi / 0.0254).roundToInt().toString()
            val physical = IIOMetadataNode("pHYs").apply {
                setAttribute("pixelsPerUnitXAxis", pixelsPerMeter)
                setAttribute("pixelsPerUnitYAxis", pixelsPerMeter)
                setAttribute("unitSpecifier", "meter")
            }
            mergeTree("javax_imageio_png_1.0", IIOMetadataNode("javax_imageio_png_1.0").apply { appendChild(physical) })
        }
    }
}
