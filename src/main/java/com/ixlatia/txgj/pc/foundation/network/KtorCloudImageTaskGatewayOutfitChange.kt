package com.ixlatia.txgj.pc.foundation.network

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType

// Posts an outfit change task as JSON to the business endpoint and decodes the submit result.
internal suspend fun KtorGateway.postOutfitChangeTask(
    path: String,
    token: String,
    request: DualImageTaskRequestDto
): HttpResult<ModelTaskSubmitResultDto> {
    return client.post(busUrl(path)) {
        appendToken(token)
        // The JSON content type makes the dual-image DTO go out serialized as JSON, the same
        // submit format the matting task uses.
        header("Content-Type", ContentType.Application.Json.toString())
        setBody(request)
    }.body<HttpResult<ModelTaskSubmitResultDto>>()
}
