/*
 * Submits a single-image watermark-removal task: the request DTO is posted as JSON to busUrl(path)
 * on the gateway client, with the optional token attached through appendToken.
 */
package com.ixlatia.txgj.pc.foundation.network

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders

internal suspend inline fun KtorGateway.postRemoveWatermarkTask(
    path: String,
    token: String?,
    request: SingleImageTaskRequestDto,
): HttpResult<ModelTaskSubmitResultDto> {
    val response = client.post(busUrl(path)) {
        appendToken(token)
        header(HttpHeaders.ContentType, ContentType.Application.Json.toString())
        setBody(request)
    }
    // The reply is decoded straight into HttpResult here, without checking the HTTP status first.
    return response.body()
}
