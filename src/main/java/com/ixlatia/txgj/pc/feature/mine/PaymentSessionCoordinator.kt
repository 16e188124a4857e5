package com.ixlatia.txgj.pc.feature.mine

import com.ixlatia.txgj.pc.core.network.PaymentProduct

/**
 * A new sealed subtype won't compile until it is mapped here and in priceId.
 */
private val MinePurchaseTarget.paymentProduct: PaymentProduct
    get() = when (this) {
        is MinePurchaseTarget.Vip -> PaymentProduct.Vip
        is MinePurchaseTarget.Score -> PaymentProduct.Score
    }

private val MinePurchaseTarget.priceId: Int
    get() = when (this) {
        is MinePurchaseTarget.Vip -> price.id
        is MinePurchaseTarget.Score -> price.id
    }
