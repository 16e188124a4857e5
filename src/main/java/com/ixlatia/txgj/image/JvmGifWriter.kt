/*
 * Encodes a sequence of frames as an animated GIF through the first ImageIO writer registered for
 * the "gif" suffix, and reads frame delays back from GIF metadata. write drives one writer through
 * prepareWriteSequence, then writeToSequence for each frame, then endWriteSequence. Before each
 * frame is written, configureFrameMetadata edits that frame's default metadata tree. Child nodes
 * are located with findNode, and getOrCreateNode adds any that are missing.
 */
package com.ixlatia.txgj.image

import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageTypeSpecifier
import javax.imageio.metadata.IIOMetadata
import javax.imageio.metadata.IIOMetadataNode
import javax.imageio.stream.MemoryCacheImageOutputStream
import kotlin.math.roundToInt

/**
 * JVM GIF 帧序列写入。它只负责 Java ImageIO 的 GIF 编码细节，不做队列和命令分发。
 */
object JvmGifWriter {
    /**
     * 功能：按 ImageIO GIF Writer 的元数据格式把多帧写入输出文件。
     * 流程：先打开 writer 和输出流，再逐帧查询默认 metadata，写入 GIF 动画控制信息；写入失败时由 withOutputRollback 删除输出文件。
     */
    fun write(
        frames: Sequence<BufferedImage>,
        output: Path,
        delayMillis: Int,
        transparent: Boolean,
        loopCount: Int,
    ) {
        val iterator = frames.iterator()
        // The same iterator feeds the loop below, so this check drops no frame; an empty sequence
        // fails here before a writer or file is opened.
        check(iterator.hasNext()) { "GIF 没有可写入的帧。" }

        val writer = ImageIO.getImageWritersBySuffix("gif").asSequence().firstOrNull()
            ?: error("当前环境不支持 GIF 写入。")
        withOutputRollback(output) {
            try {
                // MemoryCacheImageOutputStream 关闭时不会关闭底层文件流，需要单独关闭
                Files.newOutputStream(output).use { fileStream ->
                    MemoryCacheImageOutputStream(fileStream).use { stream ->
                        writer.output = stream
                        // A sequence must be prepared before writeToSequence is called.
                        writer.prepareWriteSequence(null)
                        try {
                            var index = 0
                            while (iterator.hasNext()) {
                                val frame = iterator.next()
                                val specifier = ImageTypeSpecifier.createFromRenderedImage(frame)
                                // Metadata is built from each frame's own type, so frames of
                                // different image types each get matching defaults.
                                val metadata = writer.getDefaultImageMetadata(specifier, null)
                                // Milliseconds become GIF hundredths of a second, rounded: 125 ms
                                // gives 12.5, then 13. Only index 0 carries the loop extension.
                                configureFrameMetadata(
                                    metadata = metadata,
                                    delayCentiseconds = (delayMillis / 10.0).roundToInt(),
                                    includeLoopExtension = index == 0,
                                    transparent = transparent,
                                    loopCount = loopCount,
                                )
                                writer.writeToSequence(IIOImage(frame, null, metadata), null)
                                index += 1
                            }
                        } finally {
                            // Runs even after a failed frame, so the sequence is ended before the
                            // streams close.
                            writer.endWriteSequence()
                        }
                    }
                }
            } finally {
                writer.dispose()
            }
        }
    }

    /**
     * 功能：写入 GIF 控制扩展和网景循环扩展。
     * 流程：先把 metadata 转成节点树，补全 GraphicControlExtension 的延迟、透明和处置方式，再按输出序列首帧追加循环参数。
     */
    private fun configureFrameMetadata(
        metadata: IIOMetadata,
        delayCentiseconds: Int,
        includeLoopExtension: Boolean,
        transparent: Boolean,
        loopCount: Int,
    ) {
        val nativeFormat = metadata.nativeMetadataFormatName
        // Edits reach the metadata only when setFromTree writes this tree back at the end.
        val tree = metadata.getAsTree(nativeFormat) as IIOMetadataNode
        val graphicControl = tree.getOrCreateNode("GraphicControlExtension")
        // With transparency, each frame is cleared to background after display and index 0 is
        // flagged transparent. Otherwise the flag is off, but index 0 is still written.
        graphicControl.setAttribute(
            "disposalMethod",
            if (transparent) "restoreToBackgroundColor" else "none",
        )
        graphicControl.setAttribute("userInputFlag", "FALSE")
        graphicControl.setAttribute("transparentColorFlag", if (transparent) "TRUE" else "FALSE")
        graphicControl.setAttribute("delayTime", delayCentiseconds.toString())
        graphicControl.setAttribute("transparentColorIndex", "0")

        if (includeLoopExtension) {
            val extensions = tree.getOrCreateNode("ApplicationExtensions")
            val app = IIOMetadataNode("ApplicationExtension").apply {
                setAttribute("applicationID", "NETSCAPE")
                setAttribute("authenticationCode", "2.0")
                // Clamped to fit two bytes, stored after sub-block id 1, low byte first: 300 gives
                // 1, 44, 1.
                val safeLoopCount = loopCount.coerceIn(0, 65535)
                userObject = byteArrayOf(
                    1,
                    (safeLoopCount and 0xff).toByte(),
                    ((safeLoopCount shr 8) and 0xff).toByte(),
                )
            }
            extensions.appendChild(app)
        }

        metadata.setFromTree(nativeFormat, tree)
    }

    /**
     * 功能：读取子节点，不存在时创建并挂到父节点。
     * 流程：遍历 NodeList 找到同名子节点；找不到就新建节点并追加，保证 metadata 树形状完整。
     */
    private fun IIOMetadataNode.getOrCreateNode(name: String): IIOMetadataNode {
        // Reuses the first matching direct child; otherwise an empty node is appended last.
        findNode(name)?.let { return it }
        val created = IIOMetadataNode(name)
        appendChild(created)
        return created
    }
}

/**
 * 功能：从 GIF metadata 中读取帧延迟。
 * 流程：读取 native metadata 树，取 GraphicControlExtension 的 delayTime；读不到时退回默认延迟。
 */
fun IIOMetadata.gifFrameDelayMillis(defaultMillis: Int = 300): Int {
    val nativeFormat = nativeMetadataFormatName ?: return defaultMillis
    val root = getAsTree(nativeFormat) as? IIOMetadataNode
        ?: return defaultMillis
    val delay = root.findNode("GraphicControlExtension")?.getAttribute("delayTime").positiveIntOrNull()
    // The stored delay is in hundredths of a second: 5 gives 50 ms, and 1 gives 10, raised to the
    // 20 ms floor. A null from positiveIntOrNull returns defaultMillis.
    return delay?.times(10)?.coerceAtLeast(20) ?: defaultMillis
}

/**
 * 功能：按名称查找当前节点的直接子节点。
 * 流程：遍历 NodeList，只匹配 IIOMetadataNode，避免把普通 DOM 节点误认为 GIF metadata。
 */
private fun IIOMetadataNode.findNode(name: String): IIOMetadataNode? {
    val nodes = childNodes
    for (index in 0 until nodes.length) {
        val node = nodes.item(index)
        // Only direct children are searched and the first match wins; a same-named node that isn't
        // an IIOMetadataNode is skipped.
        if (node.nodeName == name && node is IIOMetadataNode) {
            return node
        }
    }
    return null
}
