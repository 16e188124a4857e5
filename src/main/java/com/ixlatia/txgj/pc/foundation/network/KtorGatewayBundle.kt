package com.ixlatia.txgj.pc.foundation.network

import com.ixlatia.txgj.pc.core.network.AccountGateway
import com.ixlatia.txgj.pc.core.network.AppMetadataGateway
import com.ixlatia.txgj.pc.core.network.AuthGateway
import com.ixlatia.txgj.pc.core.network.BillingGateway
import com.ixlatia.txgj.pc.core.network.CloudImageTaskGateway
import com.ixlatia.txgj.pc.core.network.FileTransferGateway
import io.ktor.client.HttpClient

/**
 * Implements all six gateway interfaces by forwarding to the given instances. Default gateways are
 * built from the client parameter declared before them, so they all share one HttpClient.
 */
class KtorGatewayBundle(
    tokenProvider: () -> String?,
    private val client: HttpClient = defaultHttpClient(),
    authGateway: AuthGateway = KtorAuthGateway(client, tokenProvider),
    accountGateway: AccountGateway = KtorAccountGateway(client, tokenProvider),
    billingGateway: BillingGateway = KtorBillingGateway(client, tokenProvider),
    fileTransferGateway: FileTransferGateway = KtorFileTransferGateway(client, tokenProvider),
    cloudImageTaskGateway: CloudImageTaskGateway = KtorCloudImageTaskGateway(client, tokenProvider),
    appMetadataGateway: AppMetadataGateway = KtorAppMetadataGateway(client, tokenProvider),
) : AuthGateway by authGateway,
    AccountGateway by accountGateway,
    BillingGateway by billingGateway,
    FileTransferGateway by fileTransferGateway,
    CloudImageTaskGateway by cloudImageTaskGateway,
    AppMetadataGateway by appMetadataGateway,
    AutoCloseable {
    /**
     * Closes only the client. Gateways passed in with their own client stay open, and the default
     * gateways share this client, so none of them should be used afterwards.
     */
    override fun close() {
        client.close()
    }
}
