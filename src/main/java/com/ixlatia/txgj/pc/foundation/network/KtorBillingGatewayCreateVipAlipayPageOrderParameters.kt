/*
 * Supplies the price choice for a VIP order paid through an Alipay page, as one form field.
 */
package com.ixlatia.txgj.pc.foundation.network

import io.ktor.http.ParametersBuilder

private class KtorBillingGatewayCreateVipAlipayPageOrderParameters(
    private val priceParameterName: String,
    private val priceId: Int,
) : (ParametersBuilder) -> Unit {
    override fun invoke(parameters: ParametersBuilder) {
        // Append keeps any earlier value under that name; ID 42 becomes "42".
        parameters.append(priceParameterName, priceId.toString())
    }
}
