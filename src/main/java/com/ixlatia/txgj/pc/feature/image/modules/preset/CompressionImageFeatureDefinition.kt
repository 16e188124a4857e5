/*
 * Defines the compression feature as a preset image export with no crop tool and two percent
 * sliders, one for quality and one for size ratio. The inspector, the validation and the error
 * text all go through the preset session taken from the workbench state. A processed image is
 * saved directly, so a failure shows up either as the save message or as a mapped process message.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchWorkspaceBehavior

/**
 * The slider keys compressionQuality and sizeCompressionRatio, with defaults 80 and 100, are the
 * same keys and fallbacks that CompressionSettingsSession reads and writes.
 */
internal object CompressionImageFeatureDefinition : PresetImageFeatureDefinition(
    localImageExportSpec(
        key = AppFeature.COMPRESSION,
        primaryActionText = "保存图片",
        sourcePolicy = imageOnlySourcePolicy,
        workspaceBehavior = ImageWorkbenchWorkspaceBehavior.NoCropTool,
        sections = listOf(
            section(
                title = "压缩参数",
                slider("compressionQuality", "质量", 80f, compressionPercentRange, "%"),
                slider("sizeCompressionRatio", "尺寸比例", 100f, compressionPercentRange, "%")
            )
        )
    )
) {
    override val savesDirectlyAfterProcessing: Boolean = true
    override val directSaveFailureMessage: String = "保存压缩图片失败"

    @Composable
    override fun Inspector(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropSession: ImageWorkbenchCropSession,
        actions: ImageWorkbenchActions,
        modifier: Modifier
    ) {
        CompressionImageFeatureInspector(state.requirePresetImageFeatureSession(), context, actions, modifier)
    }

    override fun validationMessage(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext
    ): String? = state.requirePresetImageFeatureSession().compressionValidationMessage(context)

    /**
     * Maps a raw failure reason to one of two messages. A reason that mentions memory or size
     * limits, such as one containing OutOfMemoryError, gets the advice to lower the size. Every
     * other reason gets a generic retry message.
     */
    override fun processFailureMessage(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        reason: String
    ): String {
        return if (
            reason.contains("内存") ||
            reason.contains("too large", ignoreCase = true) ||
            reason.contains("OutOfMemory", ignoreCase = true)
        ) {
            "图片过大，请降低尺寸后再压缩"
        } else {
            "图片压缩失败，请重试"
        }
    }
}
