/*
 * Sends the app's metadata calls over Ktor. Feedback goes out as a form POST that carries the
 * token, and the version check goes out as a GET with query parameters. Both run inside the
 * inherited safeCall, and the version check then maps its DTO to the domain VersionInfo.
 */
package com.ixlatia.txgj.pc.foundation.network

import com.ixlatia.txgj.pc.core.network.AppMetadataGateway
import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.VersionInfo
import com.ixlatia.txgj.pc.foundation.config.ServerAddresses
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.http.parameters

/**
 * Because the base URL is supplied as a lambda, the default re-reads ServerAddresses.bus each time
 * the lambda is invoked.
 */
internal class KtorAppMetadataGateway(
    client: HttpClient,
    tokenProvider: () -> String?,
    baseUrlProvider: () -> String = { ServerAddresses.bus },
) : KtorGateway(client, tokenProvider, baseUrlProvider), AppMetadataGateway {
    override suspend fun sendFeedback(content: String): AppResult<Unit> =
        safeCall(Unit) {
            client.submitForm(
                url = busUrl("feedBack/add"),
                formParameters = parameters { append("content", content) },
            ) {
                appendToken()
            }.body<HttpResult<Unit>>()
        }

    override suspend fun checkAppVersion(
        currentVersionCode: Int,
        currentVersionName: String,
        platform: String,
    ): AppResult<VersionInfo> {
        // Unlike sendFeedback, no token is attached here.
        val result = safeCall {
            client.get(busUrl("app/checkVersion")) {
                url {
                    // Query values are text, so a version code of 42 is sent as
                    // currentVersionCode=42.
                    parameters.append("currentVersionCode", currentVersionCode.toString())
                    parameters.append("currentVersionName", currentVersionName)
                    parameters.append("platform", platform)
                }
            }.body<HttpResult<VersionInfoDto>>()
        }
        // Map the DTO to the domain model on success; errors pass through unchanged.
        return when (result) {
            is AppResult.Success -> AppResult.Success(result.data.toDomain())
            is AppResult.Error -> result
        }
    }
}
