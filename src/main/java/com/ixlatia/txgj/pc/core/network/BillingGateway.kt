/*
 * Billing calls for VIP plans and score packs: list prices, create a WeChat native or Alipay page
 * order from a price id, then query payment status by order id; it also records local feature use
 * and pages the score flow history.
 */
package com.ixlatia.txgj.pc.core.network

interface BillingGateway {
    suspend fun getVipPriceList(): AppResult<List<VipPriceBean>>
    suspend fun getScorePriceList(): AppResult<List<ScorePriceBean>>
    suspend fun createVipWeChatNativeOrder(vipPriceId: Int): AppResult<WxNativePrepayResult>
    suspend fun createVipAlipayPageOrder(vipPriceId: Int): AppResult<AlipayWebOrderResult>
    /**
     * The default fails with code -501, so only overriding implementations verify Apple purchases
     * and return updated usage.
     */
    suspend fun verifyApplePurchase(
        transaction: ApplePurchaseTransaction,
        token: String
    ): AppResult<UserUsageBean> =
        AppResult.Error(-501, "当前环境不支持苹果内购")
    suspend fun getVipOrderPaymentStatus(orderId: String): AppResult<PayStatusResult>
    suspend fun createScoreWeChatNativeOrder(scorePriceId: Int): AppResult<WxNativePrepayResult>
    suspend fun createScoreAlipayPageOrder(scorePriceId: Int): AppResult<AlipayWebOrderResult>
    suspend fun getScoreOrderPaymentStatus(orderId: String): AppResult<PayStatusResult>
    /**
     * Unlike the order calls, this takes a token and a client record id, and returns the updated
     * UserUsageBean.
     */
    suspend fun consumeLocalFeature(
        productId: Int,
        clientRecordId: String,
        token: String
    ): AppResult<UserUsageBean>
    suspend fun getScoreFlowList(
        pageNum: Int,
        pageSize: Int
    ): AppResult<PageResultBean<UserScoreFlowBean>>
}
