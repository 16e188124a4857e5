/*
 * Submits an image-edit request as a JSON POST to busUrl(path), passing the optional token through
 * appendToken, and decodes the reply into a task-submission result.
 */
package com.ixlatia.txgj.pc.foundation.network

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType

suspend fun KtorGateway.postImageEditTask(
    path: String,
    token: String?,
    body: ImageEditRequestDto,
): HttpResult<ModelTaskSubmitResultDto> {
    return client
        .post(busUrl(path)) {
            appendToken(token)
            // Declares JSON so Ktor's content negotiation can pick a serializer for the DTO.
            header("Content-Type", ContentType.Application.Json.toString())
            setBody(body)
        }
        .body()
}
