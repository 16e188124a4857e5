/*
 * A prepay result counts as configured only when codeUrl and orderId are both non-blank.
 */
package com.ixlatia.txgj.pc.core.network

data class WxNativePrepayResult(
    val codeUrl: String = "",
    val orderId: String = "",
    private val payChannel: String = ""
) {
    val configured: Boolean
        get() = codeUrl.isNotBlank() && orderId.isNotBlank()
}
