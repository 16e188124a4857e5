/*
 * Submits a two-image task, such as face swap, by posting the DTO to the bus URL for path and
 * decoding the reply into a submit result.
 */
package com.ixlatia.txgj.pc.foundation.network

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType

/**
 * 双图模型 POST JSON 提交任务（face-swap 等）。
 */
@Suppress("LongParameterList")
suspend fun KtorGateway.faceSwapPostCloudTask(
    path: String,
    accessToken: String,
    body: DualImageTaskRequestDto,
): HttpResult<ModelTaskSubmitResultDto> =
    client.post(busUrl(path)) {
        appendToken(accessToken)
        header("Content-Type", ContentType.Application.Json.toString())

        // The steps match the background-colour submission, and only the body type differs.
        setBody(body)
    }.body()
