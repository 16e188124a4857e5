/*
 * Reports a payment's status, and isPaid is true when the paid flag is set or payStatus equals 1.
 */
package com.ixlatia.txgj.pc.core.network

data class PayStatusResult(
    private val orderId: String = "",
    private val payStatus: Int = 0,
    private val paid: Boolean = false,
    private val payTime: String? = null,
    private val payChannel: String? = null
) {
    val isPaid: Boolean
        get() = paid || payStatus == 1
}
