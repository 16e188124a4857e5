package com.ixlatia.txgj.pc.foundation.network

import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.CloudImageTaskGateway
import com.ixlatia.txgj.pc.core.network.DualImageTaskRequest
import com.ixlatia.txgj.pc.core.network.ImageEditRequest
import com.ixlatia.txgj.pc.core.network.ModelTaskStatusResult
import com.ixlatia.txgj.pc.core.network.ModelTaskSubmitResult
import com.ixlatia.txgj.pc.core.network.OneClickMattingTaskRequest
import com.ixlatia.txgj.pc.core.network.QualityRestoreRequest
import com.ixlatia.txgj.pc.core.network.SingleImageTaskRequest
import com.ixlatia.txgj.pc.core.network.TextToImageRequest
import com.ixlatia.txgj.pc.core.network.UseRecordResult
import com.ixlatia.txgj.pc.foundation.config.ServerAddresses

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * The base URL comes from a lambda that defaults to reading ServerAddresses.bus, so the address is
 * read each time the provider is called rather than fixed once at construction.
 */
class KtorCloudImageTaskGateway(
    client: HttpClient,
    tokenProvider: () -> String?,
    baseUrlProvider: () -> String = { ServerAddresses.bus },
) : KtorGateway(client, tokenProvider, baseUrlProvider), CloudImageTaskGateway {
    // The public override only forwards to the private helper, which does the id check and the
    // request.
    override suspend fun getUseRecord(recordId: Long, token: String?): AppResult<UseRecordResult> {
        return getUseRecordWithToken(recordId, token)
    }

    private suspend fun getUseRecordWithToken(recordId: Long, token: String?): AppResult<UseRecordResult> {
        // Ids of zero or below, such as 0 or -5, are rejected with error code -1 before any
        // network request is made.
        if (recordId <= 0L) {
            return AppResult.Error(-1, "\u8bb0\u5f55ID\u65e0\u6548")
        }
        // The response body is decoded as an HttpResult envelope around the DTO, and mapSuccess
        // turns that DTO into a UseRecordResult.
        return safeCall {
            client.get(busUrl("use-record/get")) {
                appendToken(token)
                // The record id goes into the query string through Ktor's parameter builder rather
                // than into the path, so no manual encoding is needed here.
                url { parameters.append("id", recordId.toString()) }
            }.body<HttpResult<UseRecordResultDto>>()
        }.mapSuccess { it.toDomain() }
    }

    override suspend fun getModelTaskStatus(taskId: String, token: String?): AppResult<ModelTaskStatusResult> {
        return getModelTaskStatusWithToken(taskId, token)
    }

    private suspend fun getModelTaskStatusWithToken(taskId: String, token: String?): AppResult<ModelTaskStatusResult> {
        // Trimming first means an id made only of spaces, such as "   ", counts as empty and fails
        // with -1 without a request.
        val normalizedTaskId = taskId.trim()
        if (normalizedTaskId.isEmpty()) {
            return AppResult.Error(-1, "\u4efb\u52a1ID\u4e3a\u7a7a")
        }
        // The task id is placed in the path, so it must be URL-encoded.
        val encodedTaskId = URLEncoder.encode(normalizedTaskId, StandardCharsets.UTF_8)
        return safeCall {
            // For example, an id of "a/b" becomes "a%2Fb", so it stays a single path segment after
            // taskStatus/.
            client.get(busUrl("taskStatus/$encodedTaskId")) {
                appendToken(token)
            }.body<HttpResult<ModelTaskStatusResultDto>>()
        }.mapSuccess { it.toDomain() }
    }

    // Each submit method takes a non-null token, unlike the two read calls. Each one only chooses
    // an endpoint name and sends the request's DTO through postJson.
    override suspend fun textToImage(
        request: TextToImageRequest,
        token: String,
    ): AppResult<ModelTaskSubmitResult> {
        return postJson<ModelTaskSubmitResultDto>("generateImage", request.toDto(), token).mapSuccess { it.toDomain() }
    }

    override suspend fun imageEdit(
        request: ImageEditRequest,
        token: String,
    ): AppResult<ModelTaskSubmitResult> {
        return postJson<ModelTaskSubmitResultDto>("editImage", request.toDto(), token).mapSuccess { it.toDomain() }
    }

    override suspend fun portraitRetouch(
        request: SingleImageTaskRequest,
        token: String,
    ): AppResult<ModelTaskSubmitResult> {
        return postJson<ModelTaskSubmitResultDto>("portraitRetouch", request.toDto(), token).mapSuccess { it.toDomain() }
    }

    override suspend fun semanticMatting(
        request: SingleImageTaskRequest,
        token: String,
    ): AppResult<ModelTaskSubmitResult> {
        return postJson<ModelTaskSubmitResultDto>("semanticMatting", request.toDto(), token).mapSuccess { it.toDomain() }
    }

    override suspend fun oneClickMatting(
        request: OneClickMattingTaskRequest,
        token: String,
    ): AppResult<ModelTaskSubmitResult> {
        return postJson<ModelTaskSubmitResultDto>("oneClickMatting", request.toDto(), token).mapSuccess { it.toDomain() }
    }

    // Takes the same request type as oneClickMatting and differs from it only in the endpoint
    // name.
    override suspend fun changeBackgroundColor(
        request: OneClickMattingTaskRequest,
        token: String,
    ): AppResult<ModelTaskSubmitResult> {
        return postJson<ModelTaskSubmitResultDto>("changeBackgroundColor", request.toDto(), token).mapSuccess { it.toDomain() }
    }

    override suspend fun oldPhotoRestore(
        request: SingleImageTaskRequest,
        token: String,
    ): AppResult<ModelTaskSubmitResult> {
        return postJson<ModelTaskSubmitResultDto>("oldPhotoRestore", request.toDto(), token).mapSuccess { it.toDomain() }
    }

    override suspend fun removeWatermark(
        request: SingleImageTaskRequest,
        token: String,
    ): AppResult<ModelTaskSubmitResult> {
        return postJson<ModelTaskSubmitResultDto>("removeWatermark", request.toDto(), token).mapSuccess { it.toDomain() }
    }

    // faceSwap, headSwap and outfitChange all take a DualImageTaskRequest and differ only in their
    // endpoint names.
    override suspend fun faceSwap(
        request: DualImageTaskRequest,
        token: String,
    ): AppResult<ModelTaskSubmitResult> {
        return postJson<ModelTaskSubmitResultDto>("faceSwap", request.toDto(), token).mapSuccess { it.toDomain() }
    }

    override suspend fun headSwap(
        request: DualImageTaskRequest,
        token: String,
    ): AppResult<ModelTaskSubmitResult> {
        return postJson<ModelTaskSubmitResultDto>("headSwap", request.toDto(), token).mapSuccess { it.toDomain() }
    }

    override suspend fun outfitChange(
        request: DualImageTaskRequest,
        token: String,
    ): AppResult<ModelTaskSubmitResult> {
        return postJson<ModelTaskSubmitResultDto>("outfitChange", request.toDto(), token).mapSuccess { it.toDomain() }
    }

    // Takes its own QualityRestoreRequest type, unlike hdRestore, which reuses
    // SingleImageTaskRequest.
    override suspend fun qualityRestore(
        request: QualityRestoreRequest,
        token: String,
    ): AppResult<ModelTaskSubmitResult> {
        return postJson<ModelTaskSubmitResultDto>("qualityRestore", request.toDto(), token).mapSuccess { it.toDomain() }
    }

    override suspend fun hdRestore(
        request: SingleImageTaskRequest,
        token: String,
    ): AppResult<ModelTaskSubmitResult> {
        return postJson<ModelTaskSubmitResultDto>("hdRestore", request.toDto(), token).mapSuccess { it.toDomain() }
    }
}
