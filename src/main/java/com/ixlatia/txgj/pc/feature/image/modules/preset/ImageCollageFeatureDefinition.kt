/*
 * Sets up the image collage preset and its workbench hooks. The source policy accepts images only,
 * up to nine of them. Option sections show or hide based on the "selectedMode" value, which
 * defaults to "TemplateCollage" and can be switched to "ImageStitch". Template mode shows the
 * canvas ratio and template choices. Stitch mode shows direction, size mode and the border and gap
 * fields. Inspector and canvas rendering are passed to collage composables after the generic
 * session is narrowed to a preset session. Button text and validation depend on the mode and the
 * output count, and the crop frame is sized from the selected image's slot in a placeholder
 * layout.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize

import com.ixlatia.txgj.image.CollageLayoutItem
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropFrameSpec
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSourceKind
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSourcePolicy
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchWorkspaceBehavior
import com.ixlatia.txgj.pc.feature.image.workbench.indexOfWorkbenchFile

/**
 * The ratio and template sections test with != "ImageStitch", so they show while "selectedMode" is
 * still unset, which matches the "TemplateCollage" default. The stitch-only sections test with ==,
 * so they stay hidden until stitch mode is chosen. The border and gap fields start at "0" px and
 * are capped at 48 and 32.
 */
internal object ImageCollageFeatureDefinition : PresetImageFeatureDefinition(
    spec = localImageExportSpec(
        key = AppFeature.IMAGE_COLLAGE,
        primaryActionText = "开始拼图",
        sourcePolicy = ImageWorkbenchSourcePolicy(
            acceptedKinds = setOf(ImageWorkbenchSourceKind.Images),
            maxSelectedFiles = 9,
            selectionLimitMessage = "最多支持 9 张图片",
        ),
        workspaceBehavior = ImageWorkbenchWorkspaceBehavior.Collage,
        sections = listOf(
            section(
                "编辑模式",
                options(
                    "selectedMode",
                    *collageModeOptions.toTypedArray(),
                    defaultId = "TemplateCollage",
                    style = PresetOptionStyle.Segmented,
                ),
            ),
            section(
                "画布比例",
                options(
                    "selectedRatioId",
                    *collageRatioOptions.toTypedArray(),
                    defaultId = "square",
                    style = PresetOptionStyle.Segmented,
                ),
                visibleWhen = { state -> state.selectedValues["selectedMode"] != "ImageStitch" },
            ),
            section(
                "模板",
                options(
                    "selectedTemplateId",
                    *collageTemplateOptions.toTypedArray(),
                    defaultId = "grid",
                    columns = 2,
                ),
                visibleWhen = { state -> state.selectedValues["selectedMode"] != "ImageStitch" },
            ),
            section(
                "拼接方向",
                options(
                    "selectedStitchDirection",
                    *collageStitchDirectionOptions.toTypedArray(),
                    defaultId = "Vertical",
                    style = PresetOptionStyle.Segmented,
                ),
                visibleWhen = { state -> state.selectedValues["selectedMode"] == "ImageStitch" },
            ),
            section(
                "尺寸模式",
                options(
                    "selectedStitchSizeMode",
                    *collageStitchSizeModeOptions.toTypedArray(),
                    defaultId = "MaxAlign",
                    style = PresetOptionStyle.Segmented,
                ),
                visibleWhen = { state -> state.selectedValues["selectedMode"] == "ImageStitch" },
            ),
            section(
                "边框与间距",
                numberField(
                    "borderValue",
                    "边框大小",
                    "0",
                    "px",
                    maxValue = 48.0,
                ),
                numberField(
                    "gapValue",
                    "图片间距",
                    "0",
                    "px",
                    maxValue = 32.0,
                ),
                visibleWhen = { state -> state.selectedValues["selectedMode"] == "ImageStitch" },
            ),
        ),
    )
) {
    @Composable
    override fun Inspector(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropSession: ImageWorkbenchCropSession,
        actions: ImageWorkbenchActions,
        modifier: Modifier,
        ) {
        // The inspector gets no crop session, only the narrowed preset state, the context and the
        // actions.
        ImageCollageFeatureInspector(
            state = state.requirePresetImageFeatureSession(),
            context = context,
            actions = actions,
            modifier = modifier,
        )
    }

    override fun usesCustomWorkspaceCanvas(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropFrameVisible: Boolean,
        ): Boolean {
        // The collage canvas takes over the workspace only when no crop frame is shown and at
        // least one source file is available. With an empty list or an open crop frame this
        // returns false.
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
        // The canvas receives the current scale value, but not the scale-change callback.
        ImageCollageWorkspaceCanvas(
            state = state.requirePresetImageFeatureSession(),
            context = context,
            cropSession = cropSession,
            actions = actions,
            canvasScale = canvasScale,
            modifier = modifier,
        )
    }

    override fun primaryActionText(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        ): String {
        // This overrides the fixed label given in the spec. Only an explicit "ImageStitch" mode
        // gets the stitch label, so an unset mode keeps the template label.
        return if (state.requirePresetImageFeatureSession().selectedValues["selectedMode"] == "ImageStitch") "开始拼接" else "开始拼图"
    }

    override fun validationMessage(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        ): String? {
        return when {
            // The check uses the output count, not the number of selected files. Fewer than two
            // outputs blocks the action, and null means the input is valid.
            context.outputCount < 2 -> "至少选择 2 张图片"
            else -> null
        }
    }

    override fun processFailureMessage(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        reason: String,
        ): String {
        // The failure reason is ignored, so every failure shows the same message.
        return "拼图生成失败，请更换图片后重试"
    }

    override fun cropFrameSpec(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        ): ImageWorkbenchCropFrameSpec? {
        // Without a known size for the selected image, no crop frame is offered.
        val sourceSize = context.selectedImageSize ?: return null
        val presetState = state.requirePresetImageFeatureSession()
        val mode = presetState.selectedValues["selectedMode"] ?: "TemplateCollage"
        if (mode == "ImageStitch") {
            // In stitch mode each image keeps its own size, so the frame matches the source
            // exactly and no resizing is asked for.
            return ImageWorkbenchCropFrameSpec(targetSize = sourceSize, resizeToTargetSize = false)
        }

        // Lay out equal placeholder tiles to find the slot size of the selected image.
        val previewCount = context.availableSourceFiles.size.coerceIn(1, 9)
        // The preview count is kept between 1 and 9, so an empty file list still gets one tile. No
        // selected file returns null, and a negative index falls back to the first tile.
        val selectedIndex = context.availableSourceFiles.indexOfWorkbenchFile(context.selectedFile ?: return null)
            .coerceAtLeast(0)
        // Every placeholder is 1×1, so the rectangles come from the layout settings and tile
        // count, not from the images' real proportions.
        val layout = presetState.collageLayoutSpec(
            sourceSizes = List(previewCount) { CollageLayoutItem(width = 1f, height = 1f) },
            mode = mode,
        )
        // If the selected index has no matching rectangle, no frame is produced.
        val frame = layout.rects.getOrNull(selectedIndex) ?: return null
        // Dimensions are truncated and floored at 1. For example, a 533.7 × 0.4 slot becomes 533 ×
        // 1, so a very thin slot never yields a zero-sized target.
        return ImageWorkbenchCropFrameSpec(
            targetSize = IntSize(
                width = frame.width.toInt().coerceAtLeast(1),
                height = frame.height.toInt().coerceAtLeast(1),
            ),
            resizeToTargetSize = false,
        )
    }
}
