/*
 * Submits one workbench cloud AI task. It checks the plan's inputs, uploads the source image
 * through the file gateway, and also uploads a reference image for dual-image tasks. It then sends
 * the returned URLs to the cloud task endpoint chosen by task kind and, for some kinds, by feature
 * code. The public submit wraps the work in an optional temporary directory that exists only when
 * cropping is on, so a cropped copy can be uploaded and the directory deleted afterward.
 * ensureSessionCurrent runs before every network call and again after uploads. Input problems
 * return AppResult.Error with code -1, while a missing login token raises an exception.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.CloudImageTaskGateway
import com.ixlatia.txgj.pc.core.network.DualImageTaskRequest
import com.ixlatia.txgj.pc.core.network.FileServerUploadResult
import com.ixlatia.txgj.pc.core.network.FileTransferGateway
import com.ixlatia.txgj.pc.core.network.ImageEditRequest
import com.ixlatia.txgj.pc.core.network.ModelTaskSubmitResult
import com.ixlatia.txgj.pc.core.network.OneClickMattingTaskRequest
import com.ixlatia.txgj.pc.core.network.QualityRestoreRequest
import com.ixlatia.txgj.pc.core.network.SingleImageTaskRequest
import com.ixlatia.txgj.pc.core.network.TextToImageRequest
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCloudAiTaskKind
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessPlan
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessRequest

import java.io.File
import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Has no mutable state of its own. Each call gets everything it needs from the request and plan
 * arguments.
 */
internal class CloudImageTaskSubmitter(
    private val cloudImageTaskGateway: CloudImageTaskGateway,
    private val fileTransferGateway: FileTransferGateway
) {
    suspend fun submit(
        request: ImageWorkbenchProcessRequest,
        source: File?,
        plan: ImageWorkbenchProcessPlan.CloudAiTaskPlan
    ): AppResult<ModelTaskSubmitResult> {
        // Checks the session before any temporary directory is created. A stale request then does
        // no file work at all.
        request.ensureSessionCurrent()
        return withCloudUploadTempDirectory(request, source) { tempDirectory ->
            submit(request, source, plan, tempDirectory)
        }
    }

    private suspend fun submit(
        request: ImageWorkbenchProcessRequest,
        source: File?,
        plan: ImageWorkbenchProcessPlan.CloudAiTaskPlan,
        tempDirectory: Path?
    ): AppResult<ModelTaskSubmitResult> {
        // A null prompt becomes empty, and so does one that is only whitespace. For example, "  "
        // trims to "", so the prompt checks below reject it.
        val prompt = plan.prompt?.trim().orEmpty()
        // Runs before the kind is looked at, so every kind needs a non-blank token, text-to-image
        // included.
        val token = request.requireAuthenticatedToken()
        // The reference image is checked before anything is uploaded. If a dual-image plan has no
        // reference, or its path is not a regular file, the method returns before the main upload
        // starts.
        val referenceFile = if (plan.kind == ImageWorkbenchCloudAiTaskKind.DualImage) {
            plan.referenceImageFile?.takeIf { it.isFile }
                ?: return AppResult.Error(-1, "请先选择参考图")
        } else {
            null
        }
        // Text-to-image needs only the prompt and aspect ratio. It returns here, so the source and
        // temporary directory are never used.
        if (plan.kind == ImageWorkbenchCloudAiTaskKind.TextToImage) {
            if (prompt.isEmpty()) {
                return AppResult.Error(-1, "请输入提示词")
            }
            return guardedSubmissionCall(request) {
                cloudImageTaskGateway.textToImage(
                    TextToImageRequest(
                        prompt = prompt,
                        aspectRatio = TextToImageRequest.normalizeAspectRatio(plan.aspectRatio)
                    ),
                    token
                )
            }
        }

        // The image-edit and semantic-matting prompt checks also run before the upload, so a
        // missing prompt does not cost an upload. The other image kinds ignore the prompt.
        if (plan.kind == ImageWorkbenchCloudAiTaskKind.ImageEdit && prompt.isEmpty()) {
            return AppResult.Error(-1, "请输入提示词")
        }
        if (plan.kind == ImageWorkbenchCloudAiTaskKind.SemanticMatting && prompt.isEmpty()) {
            return AppResult.Error(-1, "请输入提示词")
        }
        val sourceFile = source ?: return AppResult.Error(-1, "请先选择图片")

        // Gives the cropped copy when cropping produced a temporary directory, and the original
        // file otherwise.
        val cloudUploadFile = request.cloudUploadSourceFile(sourceFile, tempDirectory)
        // An upload error keeps the server's code, and a blank message is replaced with a default.
        // A successful upload with no normalizedUrl becomes an error with code -1.
        val mainImageUrl = when (val uploadResult = guardedCall(request) {
            fileTransferGateway.uploadImageFile(cloudUploadFile, token)
        }) {
            is AppResult.Success -> uploadResult.data.normalizedUrl ?: return AppResult.Error(-1, "图片上传失败")
            is AppResult.Error -> return AppResult.Error(uploadResult.code, uploadResult.message.ifBlank { "图片上传失败" })
        }

        return when (plan.kind) {
            ImageWorkbenchCloudAiTaskKind.ImageEdit -> guardedSubmissionCall(request) {
                cloudImageTaskGateway.imageEdit(
                    ImageEditRequest(prompt = prompt, fileUrl = mainImageUrl),
                    token
                )
            }

            ImageWorkbenchCloudAiTaskKind.QualityRestore -> guardedSubmissionCall(request) {
                cloudImageTaskGateway.qualityRestore(
                    QualityRestoreRequest(
                        fileUrl = mainImageUrl,
                        scale = QualityRestoreRequest.normalizeScale(plan.scale)
                    ),
                    token
                )
            }

            ImageWorkbenchCloudAiTaskKind.SemanticMatting -> guardedSubmissionCall(request) {
                cloudImageTaskGateway.semanticMatting(
                    SingleImageTaskRequest(
                        fileUrl = mainImageUrl,
                        prompt = prompt
                    ),
                    token
                )
            }

            ImageWorkbenchCloudAiTaskKind.OneClickMatting -> guardedSubmissionCall(request) {
                cloudImageTaskGateway.oneClickMatting(
                    plan.toOneClickMattingRequest(mainImageUrl),
                    token
                )
            }

            ImageWorkbenchCloudAiTaskKind.ChangeBackgroundColor -> guardedSubmissionCall(request) {
                cloudImageTaskGateway.changeBackgroundColor(
                    plan.toOneClickMattingRequest(mainImageUrl),
                    token
                )
            }

            // Single-image tasks choose their endpoint by featureCode. An unknown code returns an
            // error, even though the image has already been uploaded by this point.
            ImageWorkbenchCloudAiTaskKind.SingleImage -> when (plan.featureCode) {
                AppFeature.PORTRAIT_RETOUCH.code -> guardedSubmissionCall(request) {
                    cloudImageTaskGateway.portraitRetouch(
                        SingleImageTaskRequest(fileUrl = mainImageUrl),
                        token
                    )
                }

                AppFeature.OLD_PHOTO_RESTORE.code -> guardedSubmissionCall(request) {
                    cloudImageTaskGateway.oldPhotoRestore(
                        SingleImageTaskRequest(fileUrl = mainImageUrl),
                        token
                    )
                }

                AppFeature.REMOVE_WATERMARK.code -> guardedSubmissionCall(request) {
                    cloudImageTaskGateway.removeWatermark(
                        SingleImageTaskRequest(fileUrl = mainImageUrl),
                        token
                    )
                }

                AppFeature.HD_RESTORE.code -> guardedSubmissionCall(request) {
                    cloudImageTaskGateway.hdRestore(
                        SingleImageTaskRequest(fileUrl = mainImageUrl),
                        token
                    )
                }

                else -> AppResult.Error(-1, "暂不支持的云端功能")
            }

            ImageWorkbenchCloudAiTaskKind.DualImage -> submitDualImageTask(
                workbenchRequest = request,
                plan = plan,
                mainImageUrl = mainImageUrl,
                referenceFile = referenceFile,
                token = token
            )

            // Cannot be reached, because text-to-image returned earlier. The branch keeps the when
            // exhaustive.
            ImageWorkbenchCloudAiTaskKind.TextToImage -> error("文生图已在前置分支处理")
        }
    }

    private suspend fun submitDualImageTask(
        workbenchRequest: ImageWorkbenchProcessRequest,
        plan: ImageWorkbenchProcessPlan.CloudAiTaskPlan,
        mainImageUrl: String,
        referenceFile: File?,
        token: String
    ): AppResult<ModelTaskSubmitResult> {
        // Cannot fail here, because submit already returned for any dual-image plan without a
        // valid reference file.
        val reference = requireNotNull(referenceFile)
        // The reference image is uploaded without cropping, after the main image.
        val referenceImageUrl = when (val uploadResult = guardedCall(workbenchRequest) {
            fileTransferGateway.uploadImageFile(reference, token)
        }) {
            is AppResult.Success -> uploadResult.data.normalizedUrl ?: return AppResult.Error(-1, "参考图上传失败")
            is AppResult.Error -> return AppResult.Error(uploadResult.code, uploadResult.message.ifBlank { "参考图上传失败" })
        }
        val dualRequest = DualImageTaskRequest(fileUrl = mainImageUrl, referenceImageUrl = referenceImageUrl)
        return when (plan.featureCode) {
            AppFeature.FACE_SWAP.code -> guardedSubmissionCall(workbenchRequest) {
                cloudImageTaskGateway.faceSwap(dualRequest, token)
            }

            AppFeature.HEAD_SWAP.code -> guardedSubmissionCall(workbenchRequest) {
                cloudImageTaskGateway.headSwap(dualRequest, token)
            }

            AppFeature.OUTFIT_CHANGE.code -> guardedSubmissionCall(workbenchRequest) {
                cloudImageTaskGateway.outfitChange(dualRequest, token)
            }

            else -> AppResult.Error(-1, "暂不支持的云端功能")
        }
    }

    /**
     * One-click matting and background-color change use the same request. It is built from the
     * plan's background type, colors and gradient direction.
     */
    private fun ImageWorkbenchProcessPlan.CloudAiTaskPlan.toOneClickMattingRequest(
        mainImageUrl: String
    ): OneClickMattingTaskRequest {
        return OneClickMattingTaskRequest(
            fileUrl = mainImageUrl,
            backgroundType = backgroundType,
            color1 = color1,
            color2 = color2,
            gradientDirection = gradientDirection
        )
    }

    /**
     * A temporary directory is made only when cropping is on and there is a source. For example,
     * with cropEnabled false the block gets null and the original file is uploaded as is.
     */
    private suspend fun <T> withCloudUploadTempDirectory(
        request: ImageWorkbenchProcessRequest,
        source: File?,
        block: suspend (Path?) -> T
    ): T {
        if (!request.cropEnabled || source == null) {
            return block(null)
        }
        var tempDirectory: Path? = null
        return try {
            request.ensureSessionCurrent()
            // NonCancellable lets creation finish and assign tempDirectory even if the caller is
            // cancelled, so the finally block still sees the directory and deletes it.
            withContext(Dispatchers.IO + NonCancellable) {
                tempDirectory = createCloudUploadTempDirectory(request)
            }
            request.ensureSessionCurrent()
            // The session check after the block runs after the whole submission, so a result from
            // a request that has gone stale is not returned.
            block(tempDirectory).also {
                request.ensureSessionCurrent()
            }
        } finally {
            // Runs on success, error or exception. The directory only lives for this one
            // submission.
            tempDirectory?.let { deleteTemporaryDirectory(it) }
        }
    }

    private suspend fun ImageWorkbenchProcessRequest.cloudUploadSourceFile(
        source: File,
        tempDirectory: Path?
    ): File {
        return if (cropEnabled && tempDirectory != null) {
            writeCroppedTempInput(this, source, tempDirectory).toFile()
        } else {
            source
        }
    }

    /**
     * Checks the session on both sides of the call. It is used for uploads, so an upload that
     * finishes after the session changed is not passed on to a submission.
     */
    private suspend fun <T> guardedCall(
        request: ImageWorkbenchProcessRequest,
        block: suspend () -> T
    ): T {
        request.ensureSessionCurrent()
        return block().also {
            request.ensureSessionCurrent()
        }
    }

    /**
     * Checks the session only before the call. Once the task has been submitted, the gateway's
     * result is returned as is.
     */
    private suspend fun <T> guardedSubmissionCall(
        request: ImageWorkbenchProcessRequest,
        block: suspend () -> T
    ): T {
        request.ensureSessionCurrent()
        return block()
    }

    /**
     * A null or blank token raises an exception instead of returning an AppResult.
     */
    private fun ImageWorkbenchProcessRequest.requireAuthenticatedToken(): String {
        return authenticatedToken
            ?.takeIf(String::isNotBlank)
            ?: error("云端功能缺少已绑定的登录凭据")
    }
}
