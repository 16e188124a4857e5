package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCloudAiTaskKind
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.foundation.image.contentVersion
import java.io.File

internal val AiCloudMainImageSizeLimitedTaskKinds: Set<ImageWorkbenchCloudAiTaskKind> =
    setOf(
        ImageWorkbenchCloudAiTaskKind.ChangeBackgroundColor,
        ImageWorkbenchCloudAiTaskKind.QualityRestore,
        ImageWorkbenchCloudAiTaskKind.ImageEdit,
        ImageWorkbenchCloudAiTaskKind.SingleImage,
        ImageWorkbenchCloudAiTaskKind.SemanticMatting,
        ImageWorkbenchCloudAiTaskKind.OneClickMatting,
        ImageWorkbenchCloudAiTaskKind.DualImage
    )
internal val CloudPromptRequiredTaskKinds: Set<ImageWorkbenchCloudAiTaskKind> =
    setOf(
        ImageWorkbenchCloudAiTaskKind.TextToImage,
        ImageWorkbenchCloudAiTaskKind.ImageEdit,
        ImageWorkbenchCloudAiTaskKind.SemanticMatting
    )
internal val CloudBackgroundSelectionTaskKinds: Set<ImageWorkbenchCloudAiTaskKind> =
    setOf(
        ImageWorkbenchCloudAiTaskKind.ChangeBackgroundColor,
        ImageWorkbenchCloudAiTaskKind.OneClickMatting
    )
internal val BiometricConsentFeatureKeys: Set<AppFeature> =
    setOf(AppFeature.FACE_SWAP, AppFeature.HEAD_SWAP)

/**
 * Returns null when the reference is usable, otherwise a message naming the reference for this
 * feature.
 */
fun PresetImageFeatureSession.dualImageReferenceValidationError(
    feature: AppFeature
): String? {
    val referenceLabel =
        when (feature) {
            AppFeature.FACE_SWAP -> "来源脸图片"
            AppFeature.HEAD_SWAP -> "头部参考图片"
            AppFeature.OUTFIT_CHANGE -> "服装参考图片"
            else -> "参考图片"
        }
    // A blank or whitespace-only path counts as no reference chosen.
    val reference = textValues["referenceImagePath"]?.trim()?.takeIf { it.isNotEmpty() }
        ?: return "请选择$referenceLabel"

    val referenceFile = File(reference)
    if (!referenceFile.isFile) {
        return "${referenceLabel}读取失败，请重新选择"
    }
    // The map is keyed by the file's content version, so a replaced file needs a new check. A
    // missing entry means the check has not finished, and validation reports "reading" instead of
    // passing.
    return when (dualImageReferenceReadability[referenceFile.contentVersion]) {
        true -> null
        false -> "${referenceLabel}读取失败，请重新选择"
        null -> "正在读取$referenceLabel"
    }
}

internal fun dualImageSizeValidationMessage(
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext
): String? {
    // 15 × 1024 × 1024 = 15,728,640 bytes. A file of exactly this size passes; only larger files
    // fail.
    val overLimit = 15L * 1024L * 1024L
    // The target is checked before the reference, so when both are too large only the target
    // message is shown.
    val targetTooLarge = context.selectedFile?.length()?.let { it > overLimit } == true
    if (targetTooLarge) return "目标图超过 15MB，请先压缩图片"
    // File.length() returns 0 for a missing path, so a missing reference passes this size check.
    val referenceTooLarge = state.textValues["referenceImagePath"]?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.let(::File)
        ?.length()
        ?.let { it > overLimit } == true
    if (referenceTooLarge) return "参考图超过 15MB，请先压缩图片"
    return null
}
