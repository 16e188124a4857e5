package com.ixlatia.txgj.pc.foundation.network

import com.ixlatia.txgj.pc.core.network.DualImageTaskRequest
import com.ixlatia.txgj.pc.core.network.ImageEditRequest
import com.ixlatia.txgj.pc.core.network.ModelTaskStatusResult
import com.ixlatia.txgj.pc.core.network.ModelTaskSubmitResult
import com.ixlatia.txgj.pc.core.network.OneClickMattingTaskRequest
import com.ixlatia.txgj.pc.core.network.QualityRestoreRequest
import com.ixlatia.txgj.pc.core.network.SingleImageTaskRequest
import com.ixlatia.txgj.pc.core.network.TextToImageRequest
import com.ixlatia.txgj.pc.core.network.UseRecordResult

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

fun TextToImageRequest.toDto(): TextToImageRequestDto = TextToImageRequestDto(
    prompt = prompt,
    aspectRatio = aspectRatio,
)

/**
 * The edit request's fileUrl goes under the mainImageUrl key, as it does in the other image
 * requests below.
 */
fun ImageEditRequest.toDto(): ImageEditRequestDto = ImageEditRequestDto(
    prompt = prompt,
    mainImageUrl = fileUrl,
)

fun SingleImageTaskRequest.toDto(): SingleImageTaskRequestDto = SingleImageTaskRequestDto(
    mainImageUrl = fileUrl,
    prompt = prompt,
)

fun OneClickMattingTaskRequest.toDto(): OneClickMattingTaskRequestDto = OneClickMattingTaskRequestDto(
    mainImageUrl = fileUrl,
    backgroundType = backgroundType,
    color1 = color1,
    color2 = color2,
    gradientDirection = gradientDirection,
)

fun QualityRestoreRequest.toDto(): QualityRestoreRequestDto = QualityRestoreRequestDto(
    mainImageUrl = fileUrl,
    scale = scale,
)

fun DualImageTaskRequest.toDto(): DualImageTaskRequestDto = DualImageTaskRequestDto(
    mainImageUrl = fileUrl,
    referenceImageUrl = referenceImageUrl,
)

fun ModelTaskSubmitResultDto.toDomain(): ModelTaskSubmitResult = ModelTaskSubmitResult(
    recordId = recordId,
    useRecordId = useRecordId,
    taskId = taskId,
    status = status,
    queue = queue,
    imageUrl = imageUrl,
    afterImgUrl = afterImgUrl,
)

fun UseRecordResultDto.toDomain(): UseRecordResult = UseRecordResult(
    id = id,
    status = status,
    statusMsg = statusMsg,
    img = img,
    imgUrl = imgUrl,
    mainImageUrl = mainImageUrl,
    afterImg = afterImg,
    afterImgUrl = afterImgUrl,
    domain = domain,
    failReason = failReason.toDomainText(),
    queue = queue,
    prompt = prompt,
)

fun ModelTaskStatusResultDto.toDomain(): ModelTaskStatusResult = ModelTaskStatusResult(
    taskId = taskId,
    status = status,
    queue = queue,
    queueName = queueName,
    // Only entries whose value is a primitive with non-null content are kept
    result = result?.mapNotNull { (key, value) -> (value as? JsonPrimitive)?.contentOrNull?.let { key to it } }?.toMap(),
    error = error,
    imageUrl = imageUrl,
    afterImgUrl = afterImgUrl,
)

/**
 * A primitive yields its raw content, so the JSON string "timeout" becomes timeout without quotes
 * and JSON null becomes null. An object or array is kept as its serialized JSON text.
 */
private fun JsonElement?.toDomainText(): String? = when (this) {
    null -> null
    is JsonPrimitive -> contentOrNull
    else -> toString()
}
