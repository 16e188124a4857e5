/*
 * Posts a single-image old-photo restore request as JSON to busUrl(path), passing the optional
 * token through appendToken, and returns the submission result.
 */
package com.ixlatia.txgj.pc.foundation.network

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType

suspend fun KtorGateway.postOldPhotoRestoreTask(
    path: String,
    token: String?,
    body: SingleImageTaskRequestDto,
): HttpResult<ModelTaskSubmitResultDto> {
    // The final body() call takes its target type from the declared return type,
    // HttpResult<ModelTaskSubmitResultDto>.
    return client
        .post(busUrl(path)) {
            appendToken(token)
            header("Content-Type", ContentType.Application.Json.toString())
            setBody(body)
        }
        .body()
}
