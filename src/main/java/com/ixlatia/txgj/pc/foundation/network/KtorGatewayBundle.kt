/*
 * Gathers the app's network gateways into one object that can be passed wherever any of those
 * interfaces is expected, and gives them one shutdown point. The token and base URL are passed as
 * functions rather than fixed strings, so the default gateways get providers they can call. With
 * no arguments, the token provider returns null and the base URL comes from ServerAddresses.bus.
 */
package com.ixlatia.txgj.pc.foundation.network

import com.ixlatia.txgj.pc.core.network.AccountGateway
import com.ixlatia.txgj.pc.core.network.AppMetadataGateway
import com.ixlatia.txgj.pc.core.network.AuthGateway
import com.ixlatia.txgj.pc.core.network.BillingGateway
import com.ixlatia.txgj.pc.core.network.CloudImageTaskGateway
import com.ixlatia.txgj.pc.core.network.FileTransferGateway
import com.ixlatia.txgj.pc.foundation.config.ServerAddresses
import io.ktor.client.HttpClient

/**
 * Implements all six gateway interfaces by forwarding to the given instances. Default gateways are
 * built from the httpClient parameter declared before them, so they all share one HttpClient.
 */
class KtorGatewayBundle(
    tokenProvider: () -> String? = { null },
    baseUrlProvider: () -> String = { ServerAddresses.bus },
    private val httpClient: HttpClient = defaultHttpClient(),
    authGateway: AuthGateway = KtorAuthGateway(httpClient, tokenProvider, baseUrlProvider),
    accountGateway: AccountGateway = KtorAccountGateway(httpClient, tokenProvider, baseUrlProvider),
    billingGateway: BillingGateway = KtorBillingGateway(httpClient, tokenProvider, baseUrlProvider),
    fileTransferGateway: FileTransferGateway = KtorFileTransferGateway(httpClient, tokenProvider, baseUrlProvider),
    cloudImageTaskGateway: CloudImageTaskGateway = KtorCloudImageTaskGateway(httpClient, tokenProvider, baseUrlProvider),
    appMetadataGateway: AppMetadataGateway = KtorAppMetadataGateway(httpClient, tokenProvider, baseUrlProvider),
) : AuthGateway by authGateway,
    AccountGateway by accountGateway,
    BillingGateway by billingGateway,
    FileTransferGateway by fileTransferGateway,
    CloudImageTaskGateway by cloudImageTaskGateway,
    AppMetadataGateway by appMetadataGateway,
    AutoCloseable {
    // Only the HttpClient is closed, and that includes one the caller passed in, so the bundle
    // owns it. Gateways supplied by the caller are not closed here, and neither is any other
    // client they hold.
    override fun close() {
        httpClient.close()
    }
}
