/*
 * Submits a portrait retouch cloud task by POSTing the request as JSON to the gateway's bus URL
 * for path, then decoding the reply as an HttpResult holding the task submit result.
 */
package com.ixlatia.txgj.pc.foundation.network

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType

/**
 * 人像精修云任务提交
 */
internal suspend fun portraitRetouchPostCloudTask(
  gateway: KtorGateway,
  path: String,
  token: String?,
  request: SingleImageTaskRequestDto,
): HttpResult<ModelTaskSubmitResultDto> {
  return gateway.client
    .post(gateway.busUrl(path)) {
      // with(gateway) brings the gateway's appendToken into scope so it can act on this request
      // builder.
      with(gateway) { appendToken(token) }
      header("Content-Type", ContentType.Application.Json.toString())
      setBody(request)
    }
    .body<HttpResult<ModelTaskSubmitResultDto>>()
}
