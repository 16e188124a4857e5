/*
 * Alipay page-order reply; since defaults are empty, configured stays false until form HTML and
 * order id are both non-blank.
 */
package com.ixlatia.txgj.pc.core.network

data class AlipayWebOrderResult(
    val formHtml: String = "",
    val orderId: String = "",
    private val payChannel: String = ""
) {
    val configured: Boolean
        get() = formHtml.isNotBlank() && orderId.isNotBlank()
}
