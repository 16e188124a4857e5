/*
 * Submits a quality restore cloud task by POSTing the request as JSON to the gateway's bus URL for
 * path, and reads back the same submit result type as portrait retouch.
 */
package com.ixlatia.txgj.pc.foundation.network

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType

internal suspend fun qualityRestorePostCloudTask(
  gateway: KtorGateway,
  path: String,
  token: String?,
  request: QualityRestoreRequestDto,
): HttpResult<ModelTaskSubmitResultDto> {
  return gateway.client
    .post(gateway.busUrl(path)) {
      // The nullable token is handed to the gateway's appendToken as given.
      with(gateway) { appendToken(token) }
      header("Content-Type", ContentType.Application.Json.toString())
      setBody(request)
    }
    .body<HttpResult<ModelTaskSubmitResultDto>>()
}
