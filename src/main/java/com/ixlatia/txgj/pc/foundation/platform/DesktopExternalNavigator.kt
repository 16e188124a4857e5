/*
 * Implements ExternalNavigator by passing each URL to DesktopBrowser.open and returning its Result
 * unchanged.
 */
package com.ixlatia.txgj.pc.foundation.platform

import com.ixlatia.txgj.pc.core.platform.ExternalNavigator

/** 通过系统浏览器打开外部链接。 */
object DesktopExternalNavigator : ExternalNavigator {
    override fun open(url: String): Result<Unit> = DesktopBrowser.open(url)
}
