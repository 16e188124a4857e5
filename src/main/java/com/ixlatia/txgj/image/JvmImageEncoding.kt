package com.ixlatia.txgj.image

import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageTypeSpecifier
import javax.imageio.ImageWriteParam
import javax.imageio.ImageWriter
import javax.imageio.metadata.IIOMetadata
import javax.imageio.metadata.IIOMetadataNode
import javax.imageio.stream.MemoryCacheImageOutputStream
import kotlin.io.path.extension

/**
 * 写 JPEG 文件，可选传入 DPI 信息（dpi=null 时不附加 DPI metadata）。
 */
fun writeJpeg(
    image: BufferedImage,
    output: Path,
    quality: Float,
    dpi: Int? = null,
) {
    val writer = ImageIO.getImageWritersByFormatName("jpg").asSequence().firstOrNull()
        ?: error("当前 JRE 不支持 JPG 写入")
    // JPEG writing goes through the shared writer pipeline; with a null dpi, no DPI metadata is
    // added.
    writeWithWriter(writer, image, output, quality, dpi)
}

/**
 * 按格式名写图像，并附加 DPI 信息。
 */
fun writeImageWithDpi(format: String, image: BufferedImage, output: Path, quality: Float, dpi: Int) {
    val writer = ImageIO.getImageWritersByFormatName(format).asSequence().firstOrNull()
        ?: error("当前 JRE 不支持 ${format.uppercase()} 写入")
    writeWithWriter(writer, image, output, quality, dpi)
}

/**
 * 共享的 writer 管线：选中 writer 后设置压缩参数、附加可选 DPI 元数据、写出。
 */
private fun writeWithWriter(writer: ImageWriter, image: BufferedImage, output: Path, quality: Float, dpi: Int?) {
    val rewritesDpi = output.extension.lowercase() in setOf("jpg", "jpeg", "png")
    withOutputRollback(output) {
        try {
            // MemoryCacheImageOutputStream 关闭时不会关闭底层文件流，需要单独关闭
            Files.newOutputStream(output).use { fileStream ->
                MemoryCacheImageOutputStream(fileStream).use { stream ->
                    writer.output = stream
                    val param = writer.defaultWriteParam
                    // Quality is applied only when the writer supports lossy compression, and is
                    // clamped to ImageParameters.qualityRange first. ImageIO's PNG writer reads it
                    // as the deflate level (0.95 stores the pixels uncompressed), so PNG keeps the
                    // writer's default, as ImageIO.write does.
                    if (param.canWriteCompressed() && output.extension.lowercase() != "png") {
                        param.compressionMode = ImageWriteParam.MODE_EXPLICIT
                        param.compressionQuality = quality.coerceIn(
                            ImageParameters.qualityRange.start.toFloat(),
                            ImageParameters.qualityRange.endInclusive.toFloat(),
                        )
                    }
                    // A null or non-positive dpi leaves metadata null, so the writer uses its own
                    // defaults. ImageIO's PNG writer misreads the standard pixel size and its JPEG
                    // writer drops it, so those two get their DPI rewritten after writing.
                    val metadata = if (dpi != null && dpi > 0 && !rewritesDpi) {
                        val specifier = ImageTypeSpecifier.createFromRenderedImage(image)
                        writer.getDefaultImageMetadata(specifier, param)?.withDpi(dpi)
                    } else {
                        null
                    }
                    writer.write(null, IIOImage(image, null, metadata), param)
                }
            }
            if (dpi != null && dpi > 0 && rewritesDpi) {
                Files.write(output, Files.readAllBytes(output).withImageDpiMetadata(output.extension, dpi.toDouble()))
            }
        } finally {
            writer.dispose()
        }
    }
}

/**
 * 在已有 metadata 上合并标准 metadata format 的 DPI 节点。
 */
private fun IIOMetadata.withDpi(dpi: Int): IIOMetadata {
    // Read-only metadata, or metadata without the standard format, is returned unchanged, and the
    // DPI is silently dropped.
    if (isReadOnly || !isStandardMetadataFormatSupported) return this
    // The standard format stores millimetres per pixel. For example, 300 dpi gives 25.4 / 300 ≈
    // 0.0847.
    val pixelsPerMillimeter = 25.4 / dpi
    val metadataRoot = IIOMetadataNode("javax_imageio_1.0")
    val dimension = IIOMetadataNode("Dimension")
    listOf(
        "HorizontalPixelSize" to pixelsPerMillimeter,
        "VerticalPixelSize" to pixelsPerMillimeter,
    ).forEach { (name, value) ->
        val child = IIOMetadataNode(name)
        child.setAttribute("value", value.toString())
        dimension.appendChild(child)
    }
    metadataRoot.appendChild(dimension)
    // Merging keeps the writer's other metadata and only overrides the Dimension values.
    mergeTree("javax_imageio_1.0", metadataRoot)
    return this
}
