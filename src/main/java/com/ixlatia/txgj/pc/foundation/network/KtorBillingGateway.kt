package com.ixlatia.txgj.pc.foundation.network

import com.ixlatia.txgj.pc.core.network.AlipayWebOrderResult
import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.ApplePurchaseTransaction
import com.ixlatia.txgj.pc.core.network.BillingGateway
import com.ixlatia.txgj.pc.core.network.PageResultBean
import com.ixlatia.txgj.pc.core.network.PayStatusResult
import com.ixlatia.txgj.pc.core.network.ScorePriceBean
import com.ixlatia.txgj.pc.core.network.UserScoreFlowBean
import com.ixlatia.txgj.pc.core.network.UserUsageBean
import com.ixlatia.txgj.pc.core.network.VipPriceBean
import com.ixlatia.txgj.pc.core.network.WxNativePrepayResult
import com.ixlatia.txgj.pc.foundation.config.ServerAddresses

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.forms.submitForm
import io.ktor.http.parameters

/**
 * The base URL comes from a lambda whose default returns ServerAddresses.bus, and a caller can
 * supply another one; the client, token provider and base URL provider are all handed to
 * KtorGateway.
 */
class KtorBillingGateway(
    client: HttpClient,
    tokenProvider: () -> String?,
    baseUrlProvider: () -> String = { ServerAddresses.bus },
) : KtorGateway(client, tokenProvider, baseUrlProvider), BillingGateway {
    // Sends all five fields of the Apple transaction to the server and returns the user's usage as
    // the server reports it after verification.
    override suspend fun verifyApplePurchase(
        transaction: ApplePurchaseTransaction,
        token: String
    ): AppResult<UserUsageBean> {
        return when (val result = safeCall {
            // With encodeInQuery = false, Ktor sends these fields as an
            // application/x-www-form-urlencoded body, not as query parameters.
            client.submitForm(
                url = busUrl("appleIap/verify"),
                formParameters = parameters {
                    append("productId", transaction.productId)
                    append("transactionId", transaction.transactionId)
                    append("originalTransactionId", transaction.originalTransactionId)
                    append("signedTransactionInfo", transaction.signedTransactionInfo)
                    append("appAccountToken", transaction.appAccountToken)
                },
                encodeInQuery = false
            ) {
                // The token passed into this method is appended here, unlike the order and list
                // endpoints, which call appendToken with no argument.
                appendToken(token)
            }.body<HttpResult<UserUsageDto>>()
        }) {
            is AppResult.Success -> AppResult.Success(result.data.toDomain())
            is AppResult.Error -> result
        }
    }

    // Forwards its arguments unchanged to the private helper below, so the interface method and
    // the helper always produce the same result.
    override suspend fun consumeLocalFeature(
        productId: Int,
        clientRecordId: String,
        token: String
    ): AppResult<UserUsageBean> {
        return consumeLocalFeatureWithToken(productId, clientRecordId, token)
    }

    private suspend fun consumeLocalFeatureWithToken(
        productId: Int,
        clientRecordId: String,
        token: String
    ): AppResult<UserUsageBean> {
        // Follows the same pattern as Apple verification: a form POST with the caller's token,
        // decoded as UserUsageDto and mapped to UserUsageBean.
        return when (val result = safeCall {
            client.submitForm(
                url = busUrl("usage/consumeLocalFeature"),
                formParameters = parameters {
                    // Form values are strings, so the numeric productId is sent as its decimal
                    // text; for example, 7 is sent as "7".
                    append("productId", productId.toString())
                    append("clientRecordId", clientRecordId)
                },
                encodeInQuery = false
            ) {
                appendToken(token)
            }.body<HttpResult<UserUsageDto>>()
        }) {
            is AppResult.Success -> AppResult.Success(result.data.toDomain())
            is AppResult.Error -> result
        }
    }

    override suspend fun getScoreFlowList(
        pageNum: Int,
        pageSize: Int
    ): AppResult<PageResultBean<UserScoreFlowBean>> {
        return when (val result = safeCall {
            client.get(busUrl("usage/scoreFlowList")) {
                appendToken()
                url {
                    parameters.append("pageNum", pageNum.toString())
                    parameters.append("pageSize", pageSize.toString())
                }
            }.body<HttpResult<PageResultDto<UserScoreFlowDto>>>()
        }) {
            is AppResult.Success -> AppResult.Success(result.data.toDomain(UserScoreFlowDto::toDomain))
            is AppResult.Error -> result
        }
    }

    override suspend fun getVipPriceList(): AppResult<List<VipPriceBean>> {
        // This list endpoint, like the score price list, passes emptyList() to safeCall, while the
        // single-object calls use safeCall with no argument.
        return when (val result = safeCall(emptyList()) {
            client.get(busUrl("vipPrice/getAll")) { appendToken() }.body<HttpResult<List<VipPriceDto>>>()
        }) {
            is AppResult.Success -> AppResult.Success(result.data.map(VipPriceDto::toDomain))
            is AppResult.Error -> result
        }
    }

    override suspend fun getScorePriceList(): AppResult<List<ScorePriceBean>> {
        return when (val result = safeCall(emptyList()) {
            client.get(busUrl("scorePrice/getAll")) { appendToken() }.body<HttpResult<List<ScorePriceDto>>>()
        }) {
            is AppResult.Success -> AppResult.Success(result.data.map(ScorePriceDto::toDomain))
            is AppResult.Error -> result
        }
    }

    // Creates a VIP order paid through WeChat Native for the given price id and returns the
    // server's prepay result mapped to the domain type.
    override suspend fun createVipWeChatNativeOrder(vipPriceId: Int): AppResult<WxNativePrepayResult> {
        return when (val result = safeCall {
            client.submitForm(
                url = busUrl("vipOrderPro/createByWxNative"),
                formParameters = parameters { append("vipPriceId", vipPriceId.toString()) },
                encodeInQuery = false
            ) { appendToken() }.body<HttpResult<WxNativePrepayResultDto>>()
        }) {
            is AppResult.Success -> AppResult.Success(result.data.toDomain())
            is AppResult.Error -> result
        }
    }

    // Matches the WeChat Native order call except for the path and the result type, which here is
    // the Alipay page order result.
    override suspend fun createVipAlipayPageOrder(vipPriceId: Int): AppResult<AlipayWebOrderResult> {
        return when (val result = safeCall {
            client.submitForm(
                url = busUrl("vipOrderPro/createByAlipayPage"),
                formParameters = parameters { append("vipPriceId", vipPriceId.toString()) },
                encodeInQuery = false
            ) { appendToken() }.body<HttpResult<AlipayWebOrderResultDto>>()
        }) {
            is AppResult.Success -> AppResult.Success(result.data.toDomain())
            is AppResult.Error -> result
        }
    }

    // VIP and score status lookups differ only in the path handed to getPaymentStatus.
    override suspend fun getVipOrderPaymentStatus(orderId: String): AppResult<PayStatusResult> {
        return getPaymentStatus("vipOrderPro/payStatus", orderId)
    }

    // Works the same way as the VIP WeChat order, but the form field is named scorePriceId and the
    // request goes to the scoreOrder path.
    override suspend fun createScoreWeChatNativeOrder(scorePriceId: Int): AppResult<WxNativePrepayResult> {
        return when (val result = safeCall {
            client.submitForm(
                url = busUrl("scoreOrder/createByWxNative"),
                formParameters = parameters { append("scorePriceId", scorePriceId.toString()) },
                encodeInQuery = false
            ) { appendToken() }.body<HttpResult<WxNativePrepayResultDto>>()
        }) {
            is AppResult.Success -> AppResult.Success(result.data.toDomain())
            is AppResult.Error -> result
        }
    }

    override suspend fun createScoreAlipayPageOrder(scorePriceId: Int): AppResult<AlipayWebOrderResult> {
        return when (val result = safeCall {
            client.submitForm(
                url = busUrl("scoreOrder/createByAlipayPage"),
                formParameters = parameters { append("scorePriceId", scorePriceId.toString()) },
                encodeInQuery = false
            ) { appendToken() }.body<HttpResult<AlipayWebOrderResultDto>>()
        }) {
            is AppResult.Success -> AppResult.Success(result.data.toDomain())
            is AppResult.Error -> result
        }
    }

    override suspend fun getScoreOrderPaymentStatus(orderId: String): AppResult<PayStatusResult> {
        return getPaymentStatus("scoreOrder/payStatus", orderId)
    }

    // Shared by both status lookups: a GET to the given path with orderId in the query string,
    // decoded as PayStatusResultDto.
    private suspend fun getPaymentStatus(path: String, orderId: String): AppResult<PayStatusResult> {
        return when (val result = safeCall {
            client.get(busUrl(path)) {
                appendToken()
                // The orderId is appended as a query parameter, so Ktor URL-encodes any reserved
                // characters it contains.
                url { parameters.append("orderId", orderId) }
            }.body<HttpResult<PayStatusResultDto>>()
        }) {
            is AppResult.Success -> AppResult.Success(result.data.toDomain())
            is AppResult.Error -> result
        }
    }
}
