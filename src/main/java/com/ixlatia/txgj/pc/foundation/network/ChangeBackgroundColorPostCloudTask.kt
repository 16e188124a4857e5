/*
 * Submits a background-colour task by posting the request DTO to the bus URL for path and decoding
 * the reply into a submit result.
 */
package com.ixlatia.txgj.pc.foundation.network

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType

/**
 * 换背景色 POST JSON 提交任务。
 */
@Suppress("LongParameterList")
suspend fun KtorGateway.changeBackgroundColorPostCloudTask(
    path: String,
    accessToken: String,
    body: OneClickMattingTaskRequestDto,
): HttpResult<ModelTaskSubmitResultDto> =
    client.post(busUrl(path)) {
        // The caller passes the token on every call, and this function does not store it.
        appendToken(accessToken)
        header("Content-Type", ContentType.Application.Json.toString())

        setBody(body)
    }.body()
