/*
 * Prepares a VIP Alipay page order request by letting the gateway attach its token.
 */
package com.ixlatia.txgj.pc.foundation.network

import io.ktor.client.request.HttpRequestBuilder

private class KtorBillingGatewayCreateVipAlipayPageOrderSubmitForm(
    private val gateway: KtorBillingGateway,
) : (HttpRequestBuilder) -> Unit {
    override fun invoke(builder: HttpRequestBuilder) {
        // appendToken needs the gateway as receiver, which with supplies.
        with(gateway) { builder.appendToken() }
    }
}
