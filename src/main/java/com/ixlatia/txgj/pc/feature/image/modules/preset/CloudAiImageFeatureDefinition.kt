/*
 * Configures a preset image feature backed by a cloud AI task in the image workbench, with the
 * task kind selecting which checks and inputs apply. All state lives in the session's textValues,
 * selectedValues and transientValues maps. The inspector's dialogs read flags in transientValues
 * that onPrimaryActionClick sets and the dialog callbacks clear. primaryActionEnabled gates the
 * button, onPrimaryActionClick intercepts dual-image clicks for size and consent checks, and
 * buildProcessPlan turns the session into a CloudAiTaskPlan or an UnsupportedPlan carrying a user
 * message. Top-level sets group task kinds by the rules they share.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCloudAiTaskKind
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessPlan
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchTextPromptDelegate
import com.ixlatia.txgj.pc.foundation.image.contentVersion
import com.ixlatia.txgj.pc.ui.components.AppDialog
import java.io.File

/**
 * One instance serves one cloud task kind; the text-prompt delegate methods are usable only when
 * that kind is TextToImage.
 */
internal class CloudAiImageFeatureDefinition(
    spec: PresetImageFeatureSpec,
    private val taskKind: ImageWorkbenchCloudAiTaskKind,
) : PresetImageFeatureDefinition(spec), ImageWorkbenchTextPromptDelegate {

    @Composable
    override fun rememberFeatureSession(context: ImageWorkbenchContext): ImageFeatureSession {
        // Reuses the preset session and adds, for dual-image tasks, an effect that checks whether
        // the reference file can be read.
        val state = super.rememberFeatureSession(context).requirePresetImageFeatureSession()
        if (taskKind == ImageWorkbenchCloudAiTaskKind.DualImage) {
            // Re-read from textValues on each recomposition, so a new path gives the effect a new
            // file; a blank or missing path passes null.
            val referenceFile = state.textValues["referenceImagePath"]?.trim()
                ?.takeIf { it.isNotEmpty() }?.let(::File)
            DualImageReferenceReadabilityEffect(state = state, file = referenceFile)
        }
        return state
    }

    @Composable
    override fun Inspector(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropSession: ImageWorkbenchCropSession,
        actions: ImageWorkbenchActions,
        modifier: Modifier,
    ) {
        // ChangeBackgroundColor swaps in its own background inspector; every other kind keeps the
        // preset inspector, and both still get the dialogs below.
        when (taskKind) {
            ImageWorkbenchCloudAiTaskKind.ChangeBackgroundColor -> {
                AiBackgroundColorInspector(state.requirePresetImageFeatureSession(), context, modifier)
            }
            else -> super.Inspector(state, context, cropSession, actions, modifier)
        }

        val presetState = state.requirePresetImageFeatureSession()
        // Set by onPrimaryActionClick when a file is over the size limit; the dialog stays open
        // until either button removes the key.
        val dualImageMessage = presetState.transientValues["dualImageValidationMessage"]
        if (dualImageMessage != null) {
            AppDialog(
                visible = true,
                title = "图片过大",
                message = dualImageMessage,
                confirmText = "知道了",
                dismissText = null,
                onConfirm = remember(presetState) {
                    { presetState.transientValues.remove("dualImageValidationMessage") }
                },
                onDismiss = remember(presetState) {
                    { presetState.transientValues.remove("dualImageValidationMessage") }
                },
            )
        }

        // The consent dialog is always composed and only its visibility follows the flag, which
        // holds the string "true" while a consent prompt is pending.
        val biometricVisible = presetState.transientValues["biometricConsentVisible"] == "true"
        AppDialog(
            visible = biometricVisible,
            title = "生物信息处理授权",
            message = "本次操作需要获取并处理上传照片中的面部特征信息。如包含他人肖像，请先取得其授权；不得用于身份欺骗或冒充他人。",
            confirmText = "同意并继续",
            dismissText = "拒绝",
            onConfirm = remember(presetState, actions) {
                {
                    // The flag is cleared before processing starts, so the dialog closes even if
                    // starting triggers another recomposition; refusing only clears it.
                    presetState.transientValues.remove("biometricConsentVisible")
                    actions.onStartProcessing()
                }
            },
            onDismiss = remember(presetState) {
                { presetState.transientValues.remove("biometricConsentVisible") }
            },
        )
    }

    override fun primaryActionEnabled(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        defaultEnabled: Boolean,
    ): Boolean {
        // Each branch adds a task-specific requirement to defaultEnabled and can only turn it off,
        // never on.
        if (taskKind in CloudBackgroundSelectionTaskKinds) {
            return defaultEnabled && selectedCloudBackground(state.requirePresetImageFeatureSession()) != null
        }
        if (taskKind == ImageWorkbenchCloudAiTaskKind.ImageEdit || taskKind == ImageWorkbenchCloudAiTaskKind.SemanticMatting) {
            // SemanticMatting keeps its text under a different key; for example a targetPrompt of
            // "  " is blank and disables the button.
            val textKey = if (taskKind == ImageWorkbenchCloudAiTaskKind.SemanticMatting) "targetPrompt" else "prompt"
            return defaultEnabled && (state.requirePresetImageFeatureSession().textValues[textKey] ?: "").isNotBlank()
        }
        if (taskKind == ImageWorkbenchCloudAiTaskKind.DualImage) {
            // Disabled until the reference check returns no error, which includes while reading is
            // still pending.
            return defaultEnabled && state.requirePresetImageFeatureSession().dualImageReferenceValidationError(context.feature) == null
        }
        return defaultEnabled
    }

    override fun prompt(state: ImageFeatureSession): String {
        // Each delegate accessor throws IllegalStateException for any kind other than TextToImage.
        requireTextToImageTask()
        return state.requirePresetImageFeatureSession().textValues["prompt"] ?: ""
    }

    override fun aspectRatio(state: ImageFeatureSession): String {
        requireTextToImageTask()
        // With no stored ratio the prompt UI reports "1:1", while buildProcessPlan passes the raw
        // value, which may be null.
        return state.requirePresetImageFeatureSession().selectedValues["aspectRatio"] ?: "1:1"
    }

    override fun updatePrompt(state: ImageFeatureSession, value: String) {
        requireTextToImageTask()
        state.requirePresetImageFeatureSession().textValues["prompt"] = value
    }

    override fun updateAspectRatio(state: ImageFeatureSession, value: String) {
        requireTextToImageTask()
        state.requirePresetImageFeatureSession().selectedValues["aspectRatio"] = value
    }

    override fun onPrimaryActionClick(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
    ): Boolean {
        // Non-dual tasks return false and leave the click untouched; dual-image clicks return true
        // when a dialog was staged instead.
        if (taskKind != ImageWorkbenchCloudAiTaskKind.DualImage) return false
        val presetState = state.requirePresetImageFeatureSession()
        // Size is checked before consent, so an oversized file shows its dialog and the consent
        // prompt is never raised.
        val validationMessage = dualImageSizeValidationMessage(presetState, context)
        if (validationMessage != null) {
            presetState.transientValues["dualImageValidationMessage"] = validationMessage
            return true
        }
        // key is this definition's feature; only FACE_SWAP and HEAD_SWAP need consent, and
        // confirming it starts processing from the dialog.
        if (key in BiometricConsentFeatureKeys) {
            presetState.transientValues["biometricConsentVisible"] = "true"
            return true
        }
        return false
    }

    override fun buildProcessPlan(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
    ): ImageWorkbenchProcessPlan {
        val presetState = state as? PresetImageFeatureSession
            ?: error("CloudAiImageFeatureDefinition requires PresetImageFeatureSession.")
        // Only prompt-driven kinds carry a prompt; every other kind gets null, which also skips
        // the blank-prompt check below.
        val prompt = when (taskKind) {
            ImageWorkbenchCloudAiTaskKind.TextToImage,
            ImageWorkbenchCloudAiTaskKind.ImageEdit,
            -> presetState.textValues["prompt"] ?: ""
            ImageWorkbenchCloudAiTaskKind.SemanticMatting -> presetState.textValues["targetPrompt"] ?: ""
            else -> null
        }
        val referenceImagePath = (presetState.textValues["referenceImagePath"] ?: "").trim()
        val referenceImageFile = referenceImagePath.takeIf { it.isNotBlank() }?.let(::File)
        val selectedBackground = if (taskKind in CloudBackgroundSelectionTaskKinds) {
            selectedCloudBackground(presetState)
        } else {
            null
        }
        // Checks run in a fixed order and the first failure wins: background, prompt, main image
        // size, reference size, then reference readability.
        if (taskKind in CloudBackgroundSelectionTaskKinds && selectedBackground == null) {
            return ImageWorkbenchProcessPlan.UnsupportedPlan(
                cloudBackgroundValidationMessage(presetState) ?: "请选择背景颜色",
            )
        }
        if (taskKind in CloudPromptRequiredTaskKinds && prompt.isNullOrBlank()) {
            return ImageWorkbenchProcessPlan.UnsupportedPlan("请输入提示词")
        }
        if (taskKind in AiCloudMainImageSizeLimitedTaskKinds) {
            // With no selected file the length counts as 0, so this size check passes.
            val inputLength = context.selectedFile?.length() ?: 0L
            // Cloud AI uploads are limited to 15 MB.
            if (inputLength > 15728640L) {
                // Dual-image tasks name the file as the target image; other kinds use a generic
                // image label.
                val label = if (taskKind == ImageWorkbenchCloudAiTaskKind.DualImage) "目标图" else "图片文件"
                return ImageWorkbenchProcessPlan.UnsupportedPlan("$label 超过 15MB，请先压缩图片")
            }
        }
        if (taskKind == ImageWorkbenchCloudAiTaskKind.DualImage) {
            val referenceLength = referenceImageFile?.length() ?: 0L
            if (referenceLength > 15728640L) {
                return ImageWorkbenchProcessPlan.UnsupportedPlan("参考图超过 15MB，请先压缩图片")
            }
        }
        if (taskKind == ImageWorkbenchCloudAiTaskKind.DualImage) {
            val referenceError = presetState.dualImageReferenceValidationError(context.feature)
            if (referenceError != null) {
                return ImageWorkbenchProcessPlan.UnsupportedPlan(referenceError)
            }
        }
        // aspectRatio is sent only for TextToImage and scale only for QualityRestore; the
        // background fields stay null unless a background was selected.
        return ImageWorkbenchProcessPlan.CloudAiTaskPlan(
            featureCode = context.feature.code,
            kind = taskKind,
            prompt = prompt,
            aspectRatio = presetState.selectedValues["aspectRatio"].takeIf { taskKind == ImageWorkbenchCloudAiTaskKind.TextToImage },
            scale = presetState.selectedValues["scale"].takeIf { taskKind == ImageWorkbenchCloudAiTaskKind.QualityRestore },
            backgroundType = selectedBackground?.type,
            color1 = selectedBackground?.color1,
            color2 = selectedBackground?.color2,
            gradientDirection = selectedBackground?.gradientDirection,
            referenceImageFile = referenceImageFile,
        )
    }

    private fun requireTextToImageTask() {
        check(taskKind == ImageWorkbenchCloudAiTaskKind.TextToImage) {
            "Text prompt delegate is only available for the text-to-image task."
        }
    }
}

/**
 * Task kinds whose main uploaded image must be at most 15 MB before a plan is built.
 */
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
/**
 * Task kinds whose plan is refused when the prompt is blank.
 */
internal val CloudPromptRequiredTaskKinds: Set<ImageWorkbenchCloudAiTaskKind> =
    setOf(
        ImageWorkbenchCloudAiTaskKind.TextToImage,
        ImageWorkbenchCloudAiTaskKind.ImageEdit,
        ImageWorkbenchCloudAiTaskKind.SemanticMatting
    )
/**
 * Task kinds that require a selected cloud background for both the enabled state and the plan.
 */
internal val CloudBackgroundSelectionTaskKinds: Set<ImageWorkbenchCloudAiTaskKind> =
    setOf(
        ImageWorkbenchCloudAiTaskKind.ChangeBackgroundColor,
        ImageWorkbenchCloudAiTaskKind.OneClickMatting
    )
/**
 * Features whose dual-image processing first asks for consent to process facial data.
 */
internal val BiometricConsentFeatureKeys: Set<AppFeature> =
    setOf(AppFeature.FACE_SWAP, AppFeature.HEAD_SWAP)

/**
 * Returns null only when the reference path is set, names an existing regular file, and its cached
 * readability result is true.
 */
internal fun PresetImageFeatureSession.dualImageReferenceValidationError(
    feature: AppFeature
): String? {
    // The label follows the feature, so each message names the specific kind of reference image.
    val referenceLabel =
        when (feature) {
            AppFeature.FACE_SWAP -> "来源脸图片"
            AppFeature.HEAD_SWAP -> "头部参考图片"
            AppFeature.OUTFIT_CHANGE -> "服装参考图片"
            else -> "参考图片"
        }
    val reference = textValues["referenceImagePath"]?.trim()?.takeIf { it.isNotEmpty() }
        ?: return "请选择$referenceLabel"

    val referenceFile = File(reference)
    if (!referenceFile.isFile) {
        return "${referenceLabel}读取失败，请重新选择"
    }
    // Results are keyed by the file's content version, so a changed file has no entry yet and
    // yields the still-reading message until a result is stored.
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
    // 15 × 1024 × 1024 = 15728640 bytes; a file of 16777216 bytes (16 MB) is over the limit.
    val overLimit = 15L * 1024L * 1024L
    val targetTooLarge = context.selectedFile?.length()?.let { it > overLimit } == true
    if (targetTooLarge) return "目标图超过 15MB，请先压缩图片"
    // A missing or blank reference path yields null here, which counts as not too large.
    val referenceTooLarge = state.textValues["referenceImagePath"]?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.let(::File)
        ?.length()
        ?.let { it > overLimit } == true
    if (referenceTooLarge) return "参考图超过 15MB，请先压缩图片"
    return null
}
