package com.ixlatia.txgj.pc.core.network

/**
 * Submits cloud image-processing jobs and reads back their progress. Every submit call takes a
 * request model plus a non-null token and returns a ModelTaskSubmitResult. getModelTaskStatus and
 * getUseRecord accept a nullable token and look up a task by string id or a record by numeric id.
 */
interface CloudImageTaskGateway {
    suspend fun getModelTaskStatus(taskId: String, token: String?): AppResult<ModelTaskStatusResult>
    suspend fun getUseRecord(recordId: Long, token: String?): AppResult<UseRecordResult>

    suspend fun textToImage(request: TextToImageRequest, token: String): AppResult<ModelTaskSubmitResult>
    suspend fun imageEdit(request: ImageEditRequest, token: String): AppResult<ModelTaskSubmitResult>

    /**
     * Single-image jobs share SingleImageTaskRequest; one-click matting and background color
     * change share OneClickMattingTaskRequest.
     */
    suspend fun portraitRetouch(request: SingleImageTaskRequest, token: String): AppResult<ModelTaskSubmitResult>
    suspend fun semanticMatting(request: SingleImageTaskRequest, token: String): AppResult<ModelTaskSubmitResult>
    suspend fun oneClickMatting(request: OneClickMattingTaskRequest, token: String): AppResult<ModelTaskSubmitResult>
    suspend fun changeBackgroundColor(request: OneClickMattingTaskRequest, token: String): AppResult<ModelTaskSubmitResult>
    suspend fun oldPhotoRestore(request: SingleImageTaskRequest, token: String): AppResult<ModelTaskSubmitResult>
    suspend fun removeWatermark(request: SingleImageTaskRequest, token: String): AppResult<ModelTaskSubmitResult>
    suspend fun hdRestore(request: SingleImageTaskRequest, token: String): AppResult<ModelTaskSubmitResult>
    /**
     * qualityRestore uses its own request type.
     */
    suspend fun qualityRestore(request: QualityRestoreRequest, token: String): AppResult<ModelTaskSubmitResult>

    /**
     * Two-image jobs take a DualImageTaskRequest holding a file URL and a reference image URL.
     */
    suspend fun faceSwap(request: DualImageTaskRequest, token: String): AppResult<ModelTaskSubmitResult>
    suspend fun headSwap(request: DualImageTaskRequest, token: String): AppResult<ModelTaskSubmitResult>
    suspend fun outfitChange(request: DualImageTaskRequest, token: String): AppResult<ModelTaskSubmitResult>
}
