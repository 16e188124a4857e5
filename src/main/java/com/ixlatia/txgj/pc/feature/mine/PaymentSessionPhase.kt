/*
 * Stages of a payment session: choosing a channel, creating an order on a channel, awaiting
 * payment, and paid.
 */
package com.ixlatia.txgj.pc.feature.mine

internal sealed interface PaymentSessionPhase {
    data object Selecting : PaymentSessionPhase
    data class Creating(val channel: PaymentChannel) : PaymentSessionPhase
    /**
     * Both payment payloads are optional and default to null.
     */
    data class Awaiting(
        val channel: PaymentChannel,
        val orderId: String,
        val qrContent: String? = null,
        val alipayFormHtml: String? = null
    ) : PaymentSessionPhase
    data object Paid : PaymentSessionPhase
}
