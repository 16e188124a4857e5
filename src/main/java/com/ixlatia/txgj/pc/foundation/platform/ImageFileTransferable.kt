/*
 * Puts an image file on the clipboard so that targets can take it either as a file or as pixel
 * data. The flavor list is fixed at construction from the detected platform, and on macOS the
 * native formats are registered before they are listed.
 */
package com.ixlatia.txgj.pc.foundation.platform

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.awt.image.BufferedImage
import java.io.File

/**
 * 在 macOS 上额外提供文件 URL 与文件列表格式；其他平台只提供 AWT 的文件列表与图像 flavor。
 */
internal class ImageFileTransferable(
    file: File,
    private val image: BufferedImage,
) : Transferable {
    private val files = listOf(file.absoluteFile)
    private val macOs = DesktopPlatform.current == DesktopPlatform.MacOs
    private val flavors = if (macOs) {
        MacOsClipboardFormats.register()
        arrayOf(
            MacOsClipboardFormats.fileUrl,
            MacOsClipboardFormats.fileList,
            DataFlavor.javaFileListFlavor,
            DataFlavor.imageFlavor,
        )
    } else {
        arrayOf(DataFlavor.javaFileListFlavor, DataFlavor.imageFlavor)
    }

    /**
     * Returns a copy so callers cannot change the shared array.
     */
    override fun getTransferDataFlavors(): Array<DataFlavor> = flavors.copyOf()

    override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavors.any { it == flavor }

    override fun getTransferData(flavor: DataFlavor): Any = when {
        flavor == DataFlavor.imageFlavor -> image
        flavor == DataFlavor.javaFileListFlavor -> files
        // Off macOS the native-format branches below are never reached, so any other flavor is
        // unsupported.
        !macOs -> throw UnsupportedFlavorException(flavor)
        // single() holds because files always has exactly one entry; the URI is sent as its ASCII
        // form in bytes.
        flavor == MacOsClipboardFormats.fileUrl ->
            files.single().toPath().toUri().toASCIIString().toByteArray(Charsets.UTF_8)
        flavor == MacOsClipboardFormats.fileList ->
            macOsFileListBytes(files.single())
        else -> throw UnsupportedFlavorException(flavor)
    }
}
