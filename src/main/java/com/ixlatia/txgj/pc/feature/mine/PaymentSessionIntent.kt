/*
 * UI actions dispatched to PaymentSessionCoordinator: create an order, recheck payment status, or
 * reopen the Alipay page.
 */
package com.ixlatia.txgj.pc.feature.mine

sealed interface PaymentSessionIntent {
    data class CreateOrder(val channel: PaymentChannel) : PaymentSessionIntent
    data object RefreshStatus : PaymentSessionIntent
    data object ReopenAlipayPage : PaymentSessionIntent
}
