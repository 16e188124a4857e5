package com.ixlatia.txgj.pc.foundation.network

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType

// Posts a one-click matting task as JSON to the business endpoint and decodes the submit result.
internal suspend fun KtorGateway.postOneClickMattingTask(
    path: String,
    token: String,
    request: OneClickMattingTaskRequestDto
): HttpResult<ModelTaskSubmitResultDto> {
    return client.post(busUrl(path)) {
        appendToken(token)
        // The JSON content type makes the DTO go out serialized as JSON, and the reply decodes
        // into the shared HttpResult envelope.
        header("Content-Type", ContentType.Application.Json.toString())
        setBody(request)
    }.body<HttpResult<ModelTaskSubmitResultDto>>()
}
