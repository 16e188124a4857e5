/*
 * Lists the two payment product kinds, Vip and Score.
 */
package com.ixlatia.txgj.pc.core.network

enum class PaymentProduct {
    Vip,
    Score
}
