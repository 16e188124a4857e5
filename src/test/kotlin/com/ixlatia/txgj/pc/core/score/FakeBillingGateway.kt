/*
 * Stands in for the billing server in the score and account-cancellation tests. consumeResult is a
 * var so a test can switch the answer before a charge, and consumeCalls lets it check what was
 * sent or that nothing was. Members other than consumeLocalFeature throw, so any test reaching
 * them fails at once.
 */
package com.ixlatia.txgj.pc.core.score

import com.ixlatia.txgj.pc.core.network.AlipayWebOrderResult
import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.BillingGateway
import com.ixlatia.txgj.pc.core.network.PageResultBean
import com.ixlatia.txgj.pc.core.network.PayStatusResult
import com.ixlatia.txgj.pc.core.network.ScorePriceBean
import com.ixlatia.txgj.pc.core.network.UserScoreFlowBean
import com.ixlatia.txgj.pc.core.network.UserUsageBean
import com.ixlatia.txgj.pc.core.network.VipPriceBean
import com.ixlatia.txgj.pc.core.network.WxNativePrepayResult

/** Answers consumeLocalFeature with consumeResult and records each call; other calls are unused. */
internal class FakeBillingGateway(
    var consumeResult: AppResult<UserUsageBean> = AppResult.Success(UserUsageBean()),
) : BillingGateway {
    /**
     * Holds product id, record id and token per call, in call order, exactly as the caller passed
     * them.
     */
    val consumeCalls = mutableListOf<Triple<Int, String, String>>()

    override suspend fun consumeLocalFeature(productId: Int, clientRecordId: String, token: String): AppResult<UserUsageBean> {
        // The call is logged before answering, so failing answers are recorded too.
        consumeCalls += Triple(productId, clientRecordId, token)
        return consumeResult
    }

    override suspend fun getScoreFlowList(pageNum: Int, pageSize: Int): AppResult<PageResultBean<UserScoreFlowBean>> = unused()
    override suspend fun getVipPriceList(): AppResult<List<VipPriceBean>> = unused()
    override suspend fun getScorePriceList(): AppResult<List<ScorePriceBean>> = unused()
    override suspend fun createVipWeChatNativeOrder(vipPriceId: Int): AppResult<WxNativePrepayResult> = unused()
    override suspend fun createVipAlipayPageOrder(vipPriceId: Int): AppResult<AlipayWebOrderResult> = unused()
    override suspend fun getVipOrderPaymentStatus(orderId: String): AppResult<PayStatusResult> = unused()
    override suspend fun createScoreWeChatNativeOrder(scorePriceId: Int): AppResult<WxNativePrepayResult> = unused()
    override suspend fun createScoreAlipayPageOrder(scorePriceId: Int): AppResult<AlipayWebOrderResult> = unused()
    override suspend fun getScoreOrderPaymentStatus(orderId: String): AppResult<PayStatusResult> = unused()

    /**
     * Returning Nothing lets this one helper serve as the body of every override whatever its
     * return type.
     */
    private fun unused(): Nothing = throw UnsupportedOperationException("测试未使用")
}
