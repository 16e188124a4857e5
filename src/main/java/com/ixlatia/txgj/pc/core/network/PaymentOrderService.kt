/*
 * Fronts payment operations with a required billing gateway and an optional Apple purchase
 * gateway, whose presence switches the whole service into store mode. In store mode, purchase and
 * restore go to Apple, price lists keep only items the store returns a price for, and WeChat and
 * Alipay order creation is refused. Without Apple, the Apple calls return a config error and price
 * lists are only filtered and sorted. Price loading runs inside priceCatalog so thrown exceptions
 * become error results. Created orders must pass a configured check before being returned, and
 * status queries run in either mode.
 */
package com.ixlatia.txgj.pc.core.network

import java.util.concurrent.CancellationException

class PaymentOrderService(
    private val billingGateway: BillingGateway,
    private val applePurchaseGateway: ApplePurchaseGateway?,
) {
    /**
     * Mode is fixed by whether an Apple gateway was injected; both order-creation methods check it
     * first.
     */
    val usesAppleStore: Boolean
        get() = applePurchaseGateway != null

    /**
     * With no Apple gateway, the elvis yields a config error instead of throwing.
     */
    suspend fun purchaseWithApple(productId: String): AppResult<Boolean> =
        applePurchaseGateway?.purchase(productId)
            ?: AppResult.Error(ERROR_PAYMENT_CONFIG, "当前应用不使用苹果内购")

    suspend fun restoreApplePurchases(): AppResult<Boolean> =
        applePurchaseGateway?.restore()
            ?: AppResult.Error(ERROR_PAYMENT_CONFIG, "当前应用不使用苹果内购")

    suspend fun getVipPriceList(): AppResult<List<VipPriceBean>> =
        priceCatalog {
            when (val result = billingGateway.getVipPriceList()) {
                is AppResult.Success -> {
                    // Unavailable plans are dropped and the rest ordered by safePriority, then id;
                    // priorities 2, 1, 1 with ids 5, 9, 3 come out as ids 3, 9, 5.
                    val available = result.data
                        .filter(VipPriceBean::isAvailable)
                        .sortedWith(compareBy(VipPriceBean::safePriority).thenBy(VipPriceBean::id))
                    // The labelled return exits only the priceCatalog block, handing back the
                    // sorted list unchanged.
                    val gateway = applePurchaseGateway
                        ?: return@priceCatalog AppResult.Success(available)
                    // mapNotNull keeps the sorted order of the surviving plans when prices are
                    // attached below.
                    val prices = gateway.displayPrices(available.mapNotNull(VipPriceBean::appleProductId))
                    // Plans without a store price are left out.
                    AppResult.Success(
                        available.mapNotNull { plan ->
                            prices[plan.appleProductId]?.let { plan.copy(appleDisplayPrice = it) }
                        },
                    )
                }
                is AppResult.Error -> result
            }
        }

    /**
     * Follows the same filter, sort and store-price narrowing as getVipPriceList, applied to score
     * packs.
     */
    suspend fun getScorePriceList(): AppResult<List<ScorePriceBean>> =
        priceCatalog {
            when (val result = billingGateway.getScorePriceList()) {
                is AppResult.Success -> {
                    val available = result.data
                        .filter(ScorePriceBean::isAvailable)
                        .sortedWith(compareBy(ScorePriceBean::safePriority).thenBy(ScorePriceBean::id))
                    val gateway = applePurchaseGateway
                        ?: return@priceCatalog AppResult.Success(available)
                    val prices = gateway.displayPrices(available.mapNotNull(ScorePriceBean::appleProductId))
                    // Packs without a store price are left out.
                    AppResult.Success(
                        available.mapNotNull { pack ->
                            prices[pack.appleProductId]?.let { pack.copy(appleDisplayPrice = it) }
                        },
                    )
                }
                is AppResult.Error -> result
            }
        }

    /**
     * CancellationException is rethrown so coroutine cancellation still propagates. Any other
     * exception, including one from displayPrices, becomes an ERROR_STORE_PRODUCTS result carrying
     * its message or a fallback text.
     */
    private suspend fun <T> priceCatalog(block: suspend () -> AppResult<T>): AppResult<T> =
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            AppResult.Error(ERROR_STORE_PRODUCTS, error.message ?: "无法获取苹果商品，请稍后重试")
        }

    suspend fun createWeChatNativeOrder(
        product: PaymentProduct,
        priceId: Int,
    ): AppResult<WxNativePrepayResult> {
        // This check runs before the priceId check, so store mode is reported even for an invalid
        // id.
        if (usesAppleStore) {
            return AppResult.Error(ERROR_PAYMENT_CONFIG, "商店版本仅支持苹果内购")
        }
        // Zero or negative ids are rejected locally, without any gateway call.
        if (priceId <= 0) {
            return invalidPriceResult()
        }
        val result = when (product) {
            PaymentProduct.Vip -> billingGateway.createVipWeChatNativeOrder(priceId)
            PaymentProduct.Score -> billingGateway.createScoreWeChatNativeOrder(priceId)
        }
        // A successful response whose configured flag is false becomes an ERROR_PAYMENT_SETUP
        // error; gateway errors pass through unchanged.
        return result.requireConfigured("微信支付下单响应不完整") { it.configured }
    }

    suspend fun createAlipayPageOrder(
        product: PaymentProduct,
        priceId: Int,
    ): AppResult<AlipayWebOrderResult> {
        if (usesAppleStore) {
            return AppResult.Error(ERROR_PAYMENT_CONFIG, "商店版本仅支持苹果内购")
        }
        if (priceId <= 0) {
            return invalidPriceResult()
        }
        val result = when (product) {
            PaymentProduct.Vip -> billingGateway.createVipAlipayPageOrder(priceId)
            PaymentProduct.Score -> billingGateway.createScoreAlipayPageOrder(priceId)
        }
        return result.requireConfigured("支付宝下单响应不完整") { it.configured }
    }

    suspend fun getPaymentStatus(
        product: PaymentProduct,
        orderId: String,
    ): AppResult<PayStatusResult> {
        // Because of the trim, an id such as "  " is rejected before any gateway call, and the
        // gateway only ever receives the trimmed value.
        val bizOrderNumber = orderId.trim()
        if (bizOrderNumber.isEmpty()) {
            return AppResult.Error(ERROR_PAYMENT_CONFIG, "订单编号为空")
        }
        return when (product) {
            PaymentProduct.Vip -> billingGateway.getVipOrderPaymentStatus(bizOrderNumber)
            PaymentProduct.Score -> billingGateway.getScoreOrderPaymentStatus(bizOrderNumber)
        }
    }

    private fun <T> invalidPriceResult(): AppResult<T> =
        AppResult.Error(ERROR_PAYMENT_CONFIG, "套餐信息无效，请刷新后重试")

    private inline fun <T> AppResult<T>.requireConfigured(
        message: String,
        configured: (T) -> Boolean,
    ): AppResult<T> =
        when (this) {
            is AppResult.Success -> {
                if (configured(data)) this else AppResult.Error(ERROR_PAYMENT_SETUP, message)
            }
            is AppResult.Error -> this
        }

    /**
     * Config covers mode and input checks, setup covers incomplete order responses, and store
     * products covers exceptions thrown while loading prices.
     */
    private companion object {
        const val ERROR_PAYMENT_CONFIG = -410
        const val ERROR_PAYMENT_SETUP = -411
        const val ERROR_STORE_PRODUCTS = -414
    }
}
