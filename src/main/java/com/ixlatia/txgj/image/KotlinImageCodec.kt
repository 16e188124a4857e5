/*
 * Adapts javax.imageio for the handlers: decoding with a clear error, optional crop on read, hex
 * color parsing, format-name normalization, and writing under a name from ImageOutputNamingPolicy.
 * writeImage picks the encoder with normalizeFormat but names the file with the cleaned extension.
 */
package com.ixlatia.txgj.image

import java.awt.Color
import java.awt.image.BufferedImage
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.extension

/** JVM 图片读写和颜色解析适配。 */
internal class KotlinImageCodec(
    private val outputNamingPolicy: ImageOutputNamingPolicy,
) {
    /** 写出目标图片，并在写入失败时清理半成品。 */
    fun writeImage(
        request: ImageRequest,
        source: Path,
        image: BufferedImage,
        formatOverride: String? = null,
        quality: Float = 0.95f,
    ): Path {
        // Precedence is formatOverride, then the extension parameter, then the source extension,
        // then jpg. For example, " .JPEG" names the file "jpeg" and encodes as "jpg".
        val extension = (formatOverride ?: request.parameters["extension"] ?: source.extension.ifBlank { "jpg" })
            .trim()
            .removePrefix(".")
            .lowercase()
        val format = normalizeFormat(extension)
        val output = outputNamingPolicy.resolveOutputFile(request.outputDirectory, source, request.featureId, extension)
        return withOutputRollback(output) {
            // A missing, non-numeric or non-positive DPI becomes null.
            val dpi = request.parameters["dpi"]?.toIntOrNull()?.takeIf { it > 0 }
            when (format) {
                "bmp", "gif", "png" -> Unit
                "jpg" -> {
                    writeJpeg(image.toOpaqueRgb(), output, quality, dpi)
                    return@withOutputRollback output
                }
                else -> error("当前 JVM fallback 暂不支持 .$format 输出，请使用 native engine。")
            }
            // JPEG has already returned above. BMP is also flattened to opaque RGB, while gif and
            // png keep alpha.
            val writable = if (format == "bmp") image.toOpaqueRgb() else image
            if (dpi != null) {
                writeImageWithDpi(format, writable, output, quality, dpi)
            } else {
                // ImageIO.write returns false when no writer exists for the format, and the check
                // turns that into an error.
                check(ImageIO.write(writable, format, output.toFile())) {
                    "当前 JRE 不支持 ${format.uppercase()} 写入"
                }
            }
            output
        }
    }

    /** 读取源图片，失败时给出稳定错误。 */
    fun readImage(source: Path): BufferedImage {
        // ImageIO.read yields null for unrecognized data, and error then throws naming the file.
        return ImageIO.read(source.toFile()) ?: error("无法读取图片: ${source.fileName}")
    }

    /** 后台工作台统一读取图片并应用显式裁切。 */
    fun readImageForWorkbench(request: ImageRequest, source: Path): BufferedImage {
        val image = readImage(source)
        return image.cropRectOrNull(request.parameters) ?: image
    }

    /** 解析十六进制颜色，非法输入使用调用方提供的兜底色。 */
    fun parseHexColor(value: String?, fallback: Color): Color {
        val parsed = parseImageHexColorOrNull(value) ?: return fallback
        return Color(parsed.red, parsed.green, parsed.blue, parsed.alpha)
    }

    /** 规范化格式名称，包括 jpeg 到 jpg 的别名收敛。 */
    fun normalizeFormat(value: String): String {
        // Whitespace is not trimmed, so callers trim first, as writeImage does.
        val normalized = value.removePrefix(".").lowercase()
        return when (normalized) {
            "jpeg" -> "jpg"
            else -> normalized
        }
    }
}
