/*
 * Copies an image file to the system clipboard by decoding it to a BufferedImage and wrapping the
 * file and image in ImageFileTransferable. Clipboard errors are rethrown as IllegalStateException
 * with user-facing messages, which the public function returns as a failed Result.
 */
package com.ixlatia.txgj.pc.foundation.platform

import com.ixlatia.txgj.pc.foundation.image.readPrintCompatibleBufferedImage
import java.awt.HeadlessException
import java.awt.Toolkit
import java.awt.datatransfer.Transferable
import java.io.File

/** 将本地图片文件写入系统剪贴板。 */
fun copyImageToSystemClipboard(file: File): Result<Unit> = runCatching {
    check(file.isFile) { "图片文件不存在或不是普通文件" }
    // A null decode stops the call before the clipboard is touched.
    val image = file.readPrintCompatibleBufferedImage()
        ?: error("无法读取图片，文件可能已损坏或格式不受支持")
    setSystemClipboardContents(ImageFileTransferable(file, image))
}

private fun setSystemClipboardContents(contents: Transferable) {
    try {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(contents, null)
    } catch (error: HeadlessException) {
        throw IllegalStateException("当前环境不支持系统剪贴板", error)
    } catch (error: SecurityException) {
        throw IllegalStateException("没有访问系统剪贴板的权限", error)
    } catch (error: IllegalStateException) {
        // setContents throws IllegalStateException when the clipboard is unavailable, and this
        // branch must come before the Exception catch to keep its own message.
        throw IllegalStateException("系统剪贴板正忙，请稍后重试", error)
    } catch (error: Exception) {
        throw IllegalStateException("复制到系统剪贴板失败，请重试", error)
    }
}

/**
 * Builds a one-entry property list naming the file, encoded as UTF-8 XML. Only &, <, > and
 * carriage return are escaped, so "a&b" becomes "a&amp;b".
 */
internal fun macOsFileListBytes(file: File): ByteArray {
    val escaped = file.absolutePath
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\r", "&#13;")
    // Escaping runs before interpolation, so the path cannot break the surrounding string element
    // for those characters.
    return """<?xml version="1.0" encoding="UTF-8"?><!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd"><plist version="1.0"><array><string>$escaped</string></array></plist>"""
        .toByteArray(Charsets.UTF_8)
}
