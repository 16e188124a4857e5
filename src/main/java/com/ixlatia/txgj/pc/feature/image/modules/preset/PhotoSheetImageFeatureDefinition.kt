/*
 * Defines the photo-sheet layout feature as a preset image feature whose export spec lists
 * inspector sections for photo size, paper size, layout settings, copy count and cut lines. The
 * workbench calls each override with a generic ImageFeatureSession, and each override first
 * converts it with requirePresetImageFeatureSession before reading preset values. The paper-layout
 * canvas is used only while the crop frame is hidden. While cropping, the frame's target size
 * comes from the session's photoSheetTargetSize. The inspector shows only the sections whose
 * visibleWhen predicates match the current selectedValues, and validation messages come from
 * photoSheetValidationError.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropFrameSpec
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchWorkspaceBehavior
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchNumberInputMode

/**
 * The export spec is built once, when this object is first initialized, and handed to
 * PresetImageFeatureDefinition; Inspector later reads its sections back through spec.
 */
internal object PhotoSheetImageFeatureDefinition : PresetImageFeatureDefinition(photoSheetExportSpec()) {
    /**
     * Draws the paper layout preview: the workbench canvasScale is forwarded as paperZoom, and the
     * session is converted to the preset session the paper canvas reads.
     */
    @Composable
    override fun WorkspaceCanvas(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropSession: ImageWorkbenchCropSession,
        actions: ImageWorkbenchActions,
        canvasScale: Float,
        onCanvasScaleChange: (Float) -> Unit,
        modifier: Modifier
    ) {
        PhotoSheetPaperWorkspaceCanvas(
            state = state.requirePresetImageFeatureSession(),
            context = context,
            cropSession = cropSession,
            paperZoom = canvasScale,
            modifier = modifier
        )
    }

    @Composable
    override fun Inspector(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropSession: ImageWorkbenchCropSession,
        actions: ImageWorkbenchActions,
        modifier: Modifier
    ) {
        val presetState = state.requirePresetImageFeatureSession()
        // Keeps spec order but drops sections whose predicate fails or that have no items. For
        // example, with selectedPhotoSize "CUSTOM" and no photoSizeInputMode stored yet, null !=
        // "PIXEL_INPUT" holds, so the centimetre section shows and the pixel section stays hidden.
        // This matches the "CM_INPUT" default of the shared toggle.
        val visibleSections = spec.sections
            .filter { it.visibleWhen(presetState) && it.items.isNotEmpty() }

        PhotoSheetImageFeatureInspector(
            sections = visibleSections,
            state = presetState,
            modifier = modifier
        )
    }

    /**
     * Sizes the crop frame to the photo size computed from the preset selections, so a crop
     * matches the chosen or custom photo dimensions.
     */
    override fun cropFrameSpec(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext
    ): ImageWorkbenchCropFrameSpec {
        val presetState = state.requirePresetImageFeatureSession()
        return ImageWorkbenchCropFrameSpec(targetSize = presetState.photoSheetTargetSize())
    }

    /**
     * Returns true only while the crop frame is hidden, so the standard workspace takes over
     * during cropping and the paper canvas comes back afterwards.
     */
    override fun usesCustomWorkspaceCanvas(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropFrameVisible: Boolean
    ): Boolean = !cropFrameVisible

    /**
     * A null result means the current selections are valid; any non-null text is the message for
     * the workbench to show.
     */
    override fun validationMessage(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext
    ): String? = state.requirePresetImageFeatureSession().photoSheetValidationError()
}

/**
 * Field ids double as keys into selectedValues, which the visibleWhen predicates and the preset
 * session read. The two custom photo sections share a title and the input-mode toggle, and their
 * predicates exclude each other, so at most one shows. DPI is bounded to 30 through 1200, and
 * margins to 0 through 50 mm. Copies appear only when copiesMode is "CUSTOM". The cut-line section
 * is gated by photoSheetShowCutLines rather than by reading showLineOptions directly.
 */
private fun photoSheetExportSpec() =
    localImageExportSpec(
        key = AppFeature.PHOTO_SHEET,
        primaryActionText = "开始排版",
        sourcePolicy = imageOnlySourcePolicy,
        workspaceBehavior = ImageWorkbenchWorkspaceBehavior.PhotoSheet,
        sections = listOf(
            section(
                "证件照尺寸",
                options(
                    "selectedPhotoSize",
                    *photoSheetPrimarySizeOptions.toTypedArray(),
                    option(
                        id = "CUSTOM",
                        title = "自定义尺寸",
                        description = "手动输入"
                    ),
                    defaultId = "一寸",
                    columns = 3
                )
            ),
            section(
                "自定义证件照",
                PhotoSheetSizeInputModeItem,
                numberField(
                    id = "customPhotoSizeCmWidth",
                    label = "宽度",
                    defaultValue = "",
                    suffix = "cm",
                    inputMode = ImageWorkbenchNumberInputMode.Decimal
                ),
                numberField(
                    id = "customPhotoSizeCmHeight",
                    label = "高度",
                    defaultValue = "",
                    suffix = "cm",
                    inputMode = ImageWorkbenchNumberInputMode.Decimal
                ),
                visibleWhen = { state ->
                    state.selectedValues["selectedPhotoSize"] == "CUSTOM" &&
                        state.selectedValues["photoSizeInputMode"] != "PIXEL_INPUT"
                }
            ),
            section(
                "自定义证件照",
                PhotoSheetSizeInputModeItem,
                numberField(
                    id = "customPhotoSizePixelWidth",
                    label = "宽度",
                    defaultValue = "",
                    suffix = "px"
                ),
                numberField(
                    id = "customPhotoSizePixelHeight",
                    label = "高度",
                    defaultValue = "",
                    suffix = "px"
                ),
                visibleWhen = { state ->
                    state.selectedValues["selectedPhotoSize"] == "CUSTOM" &&
                        state.selectedValues["photoSizeInputMode"] == "PIXEL_INPUT"
                }
            ),
            section(
                "相纸尺寸",
                options(
                    "selectedPaperSize",
                    *photoSheetPaperPresetOptions.toTypedArray(),
                    option(
                        id = "CUSTOM",
                        title = "自定义相纸",
                        description = "单位：厘米"
                    ),
                    defaultId = "五寸",
                    columns = 2
                )
            ),
            section(
                "自定义相纸",
                numberField(
                    id = "customPaperWidthCm",
                    label = "宽度",
                    defaultValue = "",
                    suffix = "cm",
                    inputMode = ImageWorkbenchNumberInputMode.Decimal
                ),
                numberField(
                    id = "customPaperHeightCm",
                    label = "高度",
                    defaultValue = "",
                    suffix = "cm",
                    inputMode = ImageWorkbenchNumberInputMode.Decimal
                ),
                visibleWhen = { state -> state.selectedValues["selectedPaperSize"] == "CUSTOM" }
            ),
            section(
                "更多设置",
                options(
                    "orientation",
                    option("1", "横向"),
                    option("2", "纵向"),
                    defaultId = "1",
                    style = PresetOptionStyle.Segmented
                ),
                numberField(
                    id = "dpiText",
                    label = "打印密度",
                    defaultValue = "300",
                    suffix = "DPI",
                    minValue = 30.0,
                    maxValue = 1200.0
                ),
                numberField(
                    id = "marginMmText",
                    label = "裁切留白",
                    defaultValue = "1.5",
                    suffix = "mm",
                    inputMode = ImageWorkbenchNumberInputMode.Decimal,
                    minValue = 0.0,
                    maxValue = 50.0
                ),
                options(
                    "copiesMode",
                    option("MAXIMUM", "最大填充"),
                    option("CUSTOM", "自定义数量"),
                    defaultId = "MAXIMUM",
                    style = PresetOptionStyle.Segmented
                ),
                options(
                    "showLineOptions",
                    option("false", "关闭裁剪线"),
                    option("true", "显示裁剪线"),
                    defaultId = "false",
                    style = PresetOptionStyle.Segmented
                )
            ),
            section(
                "排版数量",
                numberField(
                    id = "copies",
                    label = "数量",
                    defaultValue = "1",
                    suffix = "张",
                    minValue = 1.0
                ),
                visibleWhen = { state -> state.selectedValues["copiesMode"] == "CUSTOM" }
            ),
            section(
                "裁剪线",
                numberField(
                    id = "lineMarginMmText",
                    label = "裁剪线边距",
                    defaultValue = "0.5",
                    suffix = "mm",
                    inputMode = ImageWorkbenchNumberInputMode.Decimal,
                    minValue = 0.0,
                    maxValue = 50.0
                ),
                options(
                    "lineStyle",
                    *photoSheetLineStyleOptions.toTypedArray(),
                    defaultId = "DASHED",
                    style = PresetOptionStyle.Dropdown
                ),
                textField(
                    id = "lineColor",
                    label = "裁剪线颜色",
                    defaultValue = "#AAAAAA"
                ),
                visibleWhen = { state -> state.photoSheetShowCutLines() }
            )
        )
    )
