/*
 * Wraps the price bean being bought so payment code can treat VIP and score purchases alike; each
 * subclass derives its title and amount text once, when it is constructed, from that bean.
 */
package com.ixlatia.txgj.pc.feature.mine

import com.ixlatia.txgj.pc.core.network.ScorePriceBean
import com.ixlatia.txgj.pc.core.network.VipPriceBean

/** 本次创建订单的目标：VIP 套餐或积分价格。 */
sealed class MinePurchaseTarget {
    abstract val title: String
    abstract val amountText: String

    data class Vip(val price: VipPriceBean) : MinePurchaseTarget() {
        override val title: String = "开通${price.displayName}"
        override val amountText: String = price.displayPrice
    }

    data class Score(val price: ScorePriceBean) : MinePurchaseTarget() {
        override val title: String = "购买${price.safeNum}积分"
        override val amountText: String = price.displayPrice
    }
}
