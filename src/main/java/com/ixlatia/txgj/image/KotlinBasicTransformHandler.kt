/*
 * Turns one source image and an ImageRequest into one output file per basic feature: renamed copy,
 * plain-text size report, resize or crop, DPI change, format conversion and compression. Each
 * method reads its settings from request.parameters. Resize, conversion and non-lossless DPI
 * decode through KotlinImageCodec and let codec.writeImage choose name and encoder. Rename,
 * report, lossless DPI and compression write the file themselves inside withOutputRollback and
 * return the path it yields.
 */
package com.ixlatia.txgj.image

import java.awt.Color
import java.awt.image.BufferedImage
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.extension
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * 基础图片处理器。
 *
 * 该类保留重命名、EXIF 报告、裁切缩放、DPI、格式转换和压缩等基础流程。
 */
internal class KotlinBasicTransformHandler(
    private val outputNamingPolicy: ImageOutputNamingPolicy,
    private val codec: KotlinImageCodec,
) {
    /** 复制源图片并按目标文件名重命名。 */
    fun processRename(request: ImageRequest, source: Path): Path {
        val extension = source.extension.ifBlank { "jpg" }
        // The new name keeps the source extension, or jpg if the source has none: "photo" for
        // "a.png" gives "photo.png". A missing name, or one that normalizes to empty, keeps the
        // source file name.
        val targetFileName = request.parameters["targetFileName"]
            ?.let(::normalizeImageFileNameSubject)
            ?.takeIf { it.isNotEmpty() }
            ?.let { "$it.$extension" }
            ?: source.fileName.toString()
        // Files.copy without options fails if the target exists, so the resolved name passes
        // through uniqueImageFilePath first.
        val output = uniqueImageFilePath(request.outputDirectory.resolve(targetFileName))
        return withOutputRollback(output) {
            Files.copy(source, output)
            output
        }
    }

    /** 输出当前 JVM fallback 可读的基础图片信息报告。 */
    fun processExifReport(request: ImageRequest, source: Path): Path {
        // ImageIO.read returns null for an undecodable file, so width and height print as unknown
        // instead of failing.
        val image = ImageIO.read(source.toFile())
        val output = outputNamingPolicy.resolveOutputFile(request.outputDirectory, source, request.featureId, "txt")
        val report = buildString {
            appendLine("文件名: ${source.fileName}")
            appendLine("路径: $source")
            appendLine("大小: ${Files.size(source)} bytes")
            appendLine("格式: ${source.extension.ifBlank { "unknown" }}")
            appendLine("宽度: ${image?.width ?: "unknown"}")
            appendLine("高度: ${image?.height ?: "unknown"}")
            appendLine("说明: 当前 JVM fallback 读取基础图片信息；完整 EXIF 解析后续接 native/metadata engine。")
        }
        return withOutputRollback(output) {
            Files.writeString(output, report, StandardCharsets.UTF_8)
            output
        }
    }

    /** 缩放或显式裁切图片，并按源格式/请求格式写出。 */
    fun processResize(request: ImageRequest, source: Path): Path {
        val image = codec.readImage(source)
        val width = request.parameters.positiveIntValue("width", 295)
        val height = request.parameters.positiveIntValue("height", 413)
        val mode = request.parameters["resizeMode"] ?: "fit"
        val quality = request.parameters.qualityValue().toFloat()
        // An explicit crop from the parameters wins over resizeMode, and the cropped region is
        // then resized to width by height.
        val explicitCrop = image.cropRectOrNull(request.parameters)
        val resized = when {
            explicitCrop != null -> explicitCrop.resize(width, height)
            // Crop mode center-crops to the target aspect ratio before resizing, for example
            // 295/413 ≈ 0.714. Any other mode goes straight to resize.
            mode == "crop" -> image.centerCrop(width.toDouble() / height.toDouble()).resize(width, height)
            // An image already at the target size is returned without resampling.
            image.width == width && image.height == height -> image
            else -> image.resize(width, height)
        }
        return codec.writeImage(request, source, resized, quality = quality)
    }

    /** 更新支持格式的 DPI metadata；无损格式优先保留像素。 */
    fun processDpi(request: ImageRequest, source: Path): Path {
        val dpi = request.parameters.positiveIntValue("dpi", 300)
        val sourceFormat = codec.normalizeFormat(source.extension.ifBlank { "jpg" })
        val outputFormat = codec.normalizeFormat(request.parameters["extension"] ?: sourceFormat)
        // Only an unchanged jpg or png is copied with rewritten DPI metadata instead of being
        // re-encoded. A false result from the helper fails the check.
        if (sourceFormat == outputFormat && sourceFormat in LosslessDpiMetadataFormats) {
            val output = outputNamingPolicy.resolveOutputFile(request.outputDirectory, source, request.featureId, outputFormat)
            return withOutputRollback(output) {
                check(copyImageWithDpiMetadata(source, output, dpi)) { "DPI修改失败" }
                output
            }
        }

        // Other cases re-encode, and writeImage takes the DPI from the "dpi" parameter itself.
        val image = codec.readImageForWorkbench(request, source)
        return codec.writeImage(request, source, image)
    }

    /** 在 JVM fallback 格式支持范围内转换图片格式。 */
    fun processFormatConvert(request: ImageRequest, source: Path): Path {
        val image = codec.readImageForWorkbench(request, source)
        val requestedFormat = request.parameters.outputFormat("jpg")
        val format = codec.normalizeFormat(requestedFormat)
        // Transparency is flattened onto a background only for non-png targets. An unparsable
        // color becomes white.
        val outputImage = request.parameters["backgroundColor"]
            ?.takeIf { format != "png" }
            ?.let { codec.parseHexColor(it, Color.WHITE) }
            ?.let { backgroundColor -> image.toOpaqueRgb(backgroundColor) }
            ?: image
        // The unnormalized requestedFormat is passed so writeImage names the file with it.
        return codec.writeImage(request, source, outputImage, requestedFormat)
    }

    /** JVM fallback 压缩：缩放并按 quality 写 JPEG 或无损 PNG。 */
    fun processCompression(request: ImageRequest, source: Path): Path {
        val format = codec.normalizeFormat(request.parameters["extension"] ?: source.extension.ifBlank { "jpg" })
        val quality = request.parameters.qualityValue(0.75).toFloat()
        val sizeRatio = request.parameters.sizeRatioValue()
        val output = compressedImageOutputFile(request.outputDirectory, source, format)
        // With no scaling, full quality and the same format, the source bytes are copied instead
        // of re-encoded.
        if (sizeRatio >= 0.999 && quality >= 0.999 && format == codec.normalizeFormat(source.extension.ifBlank { "jpg" })) {
            return withOutputRollback(output) {
                Files.copy(source, output)
                output
            }
        }

        val sourceImage = codec.readImageForWorkbench(request, source)
        // Each side is scaled, rounded and kept at 1 pixel or more. Ratio 0.5 on 1000×601 gives
        // 500×301, and 0.001 on a 300-pixel side rounds to 0, raised to 1.
        val resized = if (sizeRatio < 0.999) {
            sourceImage.resize(
                (sourceImage.width * sizeRatio).roundToInt().coerceAtLeast(1),
                (sourceImage.height * sizeRatio).roundToInt().coerceAtLeast(1),
            )
        } else {
            sourceImage
        }
        // JPEG output gets an opaque RGB copy because it has no alpha.
        val outputImage = if (format == "jpg") resized.toOpaqueRgb() else resized
        return withOutputRollback(output) {
            // Only jpg and png are written here, and any other format throws inside
            // withOutputRollback.
            when (format) {
                "jpg" -> writeJpeg(outputImage, output, quality)
                "png" -> check(ImageIO.write(outputImage, "png", output.toFile())) { "当前 JRE 不支持 PNG 写入" }
                else -> error("当前 JVM fallback 暂不支持 .$format 输出，请使用 native engine。")
            }
            output
        }
    }
    private companion object {
        /**
         * These are normalized names, so a "jpeg" source matches after normalizeFormat.
         */
        private val LosslessDpiMetadataFormats = setOf("jpg", "png")
    }
}
