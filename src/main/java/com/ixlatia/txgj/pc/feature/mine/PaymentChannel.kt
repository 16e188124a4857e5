/*
 * Payment methods for an order, each carrying its display label.
 */
package com.ixlatia.txgj.pc.feature.mine

enum class PaymentChannel(val label: String) {
    WeChat("微信扫码支付"),
    Alipay("支付宝网页支付")
}
