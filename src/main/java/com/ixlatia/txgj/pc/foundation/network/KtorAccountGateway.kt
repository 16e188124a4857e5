/*
 * Sends account requests to the bus server. Each method builds a request on the shared client and
 * attaches the token its caller passes in. It decodes the reply as an HttpResult around a payload
 * and runs the whole call through the inherited safeCall, which yields an AppResult. User and
 * usage payloads are then turned into domain beans.
 */
package com.ixlatia.txgj.pc.foundation.network

import com.ixlatia.txgj.pc.core.network.AccountGateway
import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.UserBean
import com.ixlatia.txgj.pc.core.network.UserUsageBean
import com.ixlatia.txgj.pc.foundation.config.ServerAddresses

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post

/**
 * baseUrlProvider is a function that defaults to ServerAddresses.bus, so a caller or test can
 * supply another base address.
 */
class KtorAccountGateway(
    client: HttpClient,
    tokenProvider: () -> String?,
    baseUrlProvider: () -> String = { ServerAddresses.bus },
) : KtorGateway(client, tokenProvider, baseUrlProvider), AccountGateway {
    override suspend fun cancelAccount(token: String): AppResult<Unit> =
        safeCall(Unit) {
            // The request builder only attaches the token, and the Unit payload means success
            // carries no data.
            client.post(busUrl("user/cancelAccount")) {
                appendToken(token)
            }.body<HttpResult<Unit>>()
        }

    override suspend fun getCurrentUser(token: String): AppResult<UserBean> {
        val result = safeCall {
            client.post(busUrl("user/getCurrentUser")) {
                appendToken(token)
            }.body<HttpResult<UserDto>>()
        }
        // Convert the payload on success, pass errors through unchanged
        return when (result) {
            is AppResult.Success -> AppResult.Success(result.data.toDomain())
            is AppResult.Error -> result
        }
    }

    override suspend fun getUserUsage(token: String): AppResult<UserUsageBean> {
        val result = safeCall {
            // Unlike the two user calls, usage is fetched with GET rather than POST.
            client.get(busUrl("usage/get")) {
                appendToken(token)
            }.body<HttpResult<UserUsageDto>>()
        }
        // Convert the payload on success, pass errors through unchanged
        return when (result) {
            is AppResult.Success -> AppResult.Success(result.data.toDomain())
            is AppResult.Error -> result
        }
    }
}
