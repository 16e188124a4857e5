/*
 * Submits an HD-restore task by posting the request to the URL that busUrl builds from path, with
 * the token and a JSON content type attached. The reply is decoded as an HttpResult wrapping
 * ModelTaskSubmitResultDto.
 */
package com.ixlatia.txgj.pc.foundation.network

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI

/**
 * The opt-in covers the direct writes to body and bodyType below, which Ktor marks as internal
 * API.
 */
@OptIn(InternalAPI::class)
internal suspend inline fun KtorGateway.postHdRestore(path: String, token: String, request: Any?): HttpResult<ModelTaskSubmitResultDto> {
    val client = this.client
    val apiPath = busUrl(path)
    val response = client.post(apiPath) {
        appendToken(token)
        header("Content-Type", ContentType.Application.Json.toString())
        // Serialized as SingleImageTaskRequestDto unless the body is already outgoing content
        when (request) {
            null -> {
                // NullBody sends no payload, but the JSON Content-Type header set above is still
                // sent.
                body = NullBody
                bodyType = typeInfo<SingleImageTaskRequestDto>()
            }
            is OutgoingContent -> {
                body = request
                // A null bodyType makes Ktor send the content as it is, without serializing it.
                bodyType = null
            }
            else -> {
                body = request
                bodyType = typeInfo<SingleImageTaskRequestDto>()
            }
        }
    }
    return response.body<HttpResult<ModelTaskSubmitResultDto>>()
}
