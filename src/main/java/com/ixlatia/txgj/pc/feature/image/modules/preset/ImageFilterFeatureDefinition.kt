/*
 * Defines the image filter feature as a preset local image export with two sections. The first
 * holds a filter preset picker and an intensity slider, and the second holds one slider per custom
 * adjustment, shown only while the "custom" preset is selected. The object overrides hooks of
 * PresetImageFeatureDefinition. The inspector and the workspace canvas both narrow the generic
 * session with requirePresetImageFeatureSession before handing it to filter-specific composables.
 * Validation comes from the context alone, while failure and caption texts are derived from the
 * failure reason and the selected filter.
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
 * The preset picker starts on "original", and each adjustment slider is built from
 * imageFilterAdjustmentSpecs, sharing the same default and range.
 */
internal object ImageFilterFeatureDefinition : PresetImageFeatureDefinition(
    localImageExportSpec(
        key = AppFeature.IMAGE_FILTER,
        primaryActionText = "开始生成",
        sourcePolicy = imageOnlySourcePolicy,
        workspaceBehavior = ImageWorkbenchWorkspaceBehavior.NoCropTool,
        sections = listOf(
            section(
                "滤镜预设",
                options(
                    "selectedFilterId",
                    *imageFilterOptions.toTypedArray(),
                    defaultId = "original",
                    columns = 4,
                ),
                slider(
                    id = "intensityPercent",
                    label = "滤镜强度",
                    defaultValue = imageFilterDefaultIntensityPercent,
                    valueRange = 0f..100f,
                    unit = "%",
                    steps = 19,
                ),
            ),
            section(
                "自定义调节",
                *imageFilterAdjustmentSpecs.map { adjustment ->
                    slider(
                        id = adjustment.id,
                        label = adjustment.title,
                        defaultValue = imageFilterDefaultAdjustmentPercent,
                        valueRange = imageFilterAdjustmentRange,
                        steps = 39,
                    )
                }.toTypedArray(),
                // Custom adjustments are only shown for the "custom" filter preset.
                visibleWhen = { data: PresetImageFeatureSession -> data.selectedValues["selectedFilterId"] == "custom" },
            ),
        ),
    ),
) {
    // Set to false, so this filter can run without logging in first.
    override val requiresLoginBeforeProcessing: Boolean = false

    @Composable
    override fun Inspector(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropSession: ImageWorkbenchCropSession,
        actions: ImageWorkbenchActions,
        modifier: Modifier,
    ) {
        // Only the narrowed preset session, the context and the modifier are passed on, so the
        // crop session and actions are unused by the inspector.
        ImageFilterFeatureInspector(
            state = state.requirePresetImageFeatureSession(),
            context = context,
            modifier = modifier,
        )
    }

    override fun usesCustomWorkspaceCanvas(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropFrameVisible: Boolean,
    ): Boolean {
        // The custom canvas is used only while the crop frame is hidden and at least one source
        // file is available. With an empty source list this returns false and the default
        // workspace is used.
        return !cropFrameVisible && context.availableSourceFiles.isNotEmpty()
    }

    @Composable
    override fun WorkspaceCanvas(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropSession: ImageWorkbenchCropSession,
        actions: ImageWorkbenchActions,
        canvasScale: Float,
        onCanvasScaleChange: (Float) -> Unit,
        modifier: Modifier,
    ) {
        ImageFilterWorkspaceCanvas(
            state = state.requirePresetImageFeatureSession(),
            context = context,
            canvasScale = canvasScale,
            modifier = modifier,
        )
    }

    // The session state is ignored, so validity depends only on the selected file, its extension
    // and its load state.
    override fun validationMessage(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
    ): String? = context.imageFilterValidationError()

    // The checks run in order, so a reason containing both "读取" and "编码" maps to the read-failure
    // message. Any other reason falls back to the generic filter failure text.
    override fun processFailureMessage(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        reason: String,
    ): String = when {
        reason.contains("读取", ignoreCase = true) -> "图片读取失败"
        reason.contains("编码", ignoreCase = true) -> "图片编码失败"
        else -> "滤镜生成失败"
    }

    override fun resultPreviewCaptionPrefix(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
    ): String {
        // The filter id comes from the parsed settings rather than from the raw selectedValues
        // map.
        val selectedFilterId = state.requirePresetImageFeatureSession()
            .imageFilterSettings()
            .filterId
        // An id with no matching option, such as one no longer in imageFilterOptions, yields the
        // literal original-image title.
        return imageFilterOptions.firstOrNull { it.id == selectedFilterId }?.title ?: "原图"
    }
}
