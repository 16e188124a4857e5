/*
 * Failures come back inside the Result, and the caller shows their message inline.
 */
package com.ixlatia.txgj.pc.feature.mine

/**
 * 打开支付宝 HTML 收银台页面的平台实现。
 */
fun interface PaymentPageLauncher {
    suspend fun openHtmlForm(html: String): Result<Unit>
}
