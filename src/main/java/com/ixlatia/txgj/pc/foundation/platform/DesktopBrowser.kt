/*
 * Opens URLs or HTML content in the default browser through java.awt.Desktop, and returns every
 * failure, including argument checks, as a failed Result instead of throwing.
 */
package com.ixlatia.txgj.pc.foundation.platform

import java.awt.Desktop
import java.io.File

object DesktopBrowser {
    fun open(url: String): Result<Unit> = runCatching {
        val uri = requireHttpUri(url, "浏览器地址必须是有效的 HTTP(S) URL")
        requireDesktopAction(Desktop.Action.BROWSE, "当前系统不支持打开浏览器")
            .browse(uri)
    }

    /** 把 HTML 表单写入临时文件后交给默认浏览器打开。 */
    fun openHtmlForm(html: String): Result<Unit> = runCatching {
        require(html.isNotBlank()) { "支付页面内容为空" }
        // Caps content at 2 * 1024 * 1024 = 2,097,152 characters before any temporary file is
        // created.
        require(html.length <= 2 * 1024 * 1024) { "支付页面内容过大" }
        val file = File.createTempFile("txgj-payment-", ".html").apply {
            writeText(html, Charsets.UTF_8)
            // The browser reads the file after browse returns, so it is deleted only when the JVM
            // exits.
            deleteOnExit()
        }
        requireDesktopAction(Desktop.Action.BROWSE, "当前系统不支持打开支付页面")
            .browse(file.toURI())
    }
}

internal fun requireDesktopAction(action: Desktop.Action, errorMessage: String): Desktop {
    check(Desktop.isDesktopSupported()) { errorMessage }
    val desktop = Desktop.getDesktop()
    check(desktop.isSupported(action)) { errorMessage }
    return desktop
}
