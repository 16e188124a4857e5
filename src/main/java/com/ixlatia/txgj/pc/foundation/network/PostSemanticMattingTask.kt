/*
 * Submits a single-image semantic matting task, posting the same request DTO type and decoding the
 * same submit-result wrapper as the watermark-removal call.
 */
package com.ixlatia.txgj.pc.foundation.network

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders

internal suspend inline fun KtorGateway.postSemanticMattingTask(
    path: String,
    token: String?,
    request: SingleImageTaskRequestDto,
): HttpResult<ModelTaskSubmitResultDto> {
    val response = client.post(busUrl(path)) {
        appendToken(token)
        // The explicit JSON content type marks how setBody's DTO should be serialized.
        header(HttpHeaders.ContentType, ContentType.Application.Json.toString())
        setBody(request)
    }
    return response.body()
}
