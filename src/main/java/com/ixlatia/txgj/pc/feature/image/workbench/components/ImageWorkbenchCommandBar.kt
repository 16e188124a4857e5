/*
 * Builds the bottom command bar of the image workbench. From the feature definition, session and
 * context it works out whether the primary command may run and which label, status, detail and
 * billing texts to show. It then lays these out either with a primary button, with result
 * commands, or with a progress overlay and cancel button. While the context is busy or saved, the
 * bar shows a layout kept from the last idle composition, so its texts stay put mid-run. A width
 * check picks between a stacked compact layout and a single row.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.modules.preset.cloudBackgroundValidationMessage
import com.ixlatia.txgj.pc.feature.image.modules.preset.dualImageReferenceValidationError
import com.ixlatia.txgj.pc.feature.image.modules.preset.imageWatermarkValidationError
import com.ixlatia.txgj.pc.feature.image.modules.preset.pdfToImageValidationError
import com.ixlatia.txgj.pc.feature.image.modules.preset.requirePresetImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchPhase
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchPrimaryActionIcon
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchPrimaryActionMode
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProgressStage
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchResultKind
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

@Composable
internal fun CancelIcon() {
    Icon(
        Icons.Outlined.Close,
        contentDescription = "取消",
    )
}

@Composable
fun ImageWorkbenchCommandBar(
    definition: ImageWorkbenchFeatureDefinition,
    featureState: ImageFeatureSession,
    context: ImageWorkbenchContext,
    actions: ImageWorkbenchActions,
    showInspectorToggle: Boolean = false,
    inspectorVisible: Boolean = false,
    onToggleInspector: () -> Unit = {},
    modifier: Modifier = Modifier,
    fillPrimaryAction: Boolean = false,
) {
    // Either the phase's busy flag or isExecuting counts as busy; either one hides the command row
    // behind the progress overlay.
    val processingBusy = context.phase.isBusy || context.isExecuting
    val savedToLocal = context.phase == ImageWorkbenchPhase.Saved
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    val sourceRequirementSatisfied = context.selectedImageReady || !definition.capabilities.requiresSelectedSource
    // primaryBaseEnabled checks only the static gates: not busy, not saved, a ready source when
    // the definition requires one, a primary mode other than Disabled, and export support. The
    // result is handed to primaryActionEnabled, which decides the final enablement together with
    // the session and context.
    val primaryBaseEnabled = !processingBusy &&
        !savedToLocal &&
        sourceRequirementSatisfied &&
        definition.primaryActionMode != ImageWorkbenchPrimaryActionMode.Disabled &&
        definition.capabilities.supportsExport
    val primaryExecutionEnabled = !processingBusy &&
        !savedToLocal &&
        definition.primaryActionEnabled(featureState, context, primaryBaseEnabled)
    // A disabled hint is looked up only when the base gates pass but execution is still refused
    // and there is no result. Each listed feature asks its own validation helper on the preset
    // session; all other features get null.
    val primaryDisabledHint = if (!primaryBaseEnabled || primaryExecutionEnabled || context.hasResult) {
        null
    } else {
        when (context.feature) {
            AppFeature.AI_CHANGE_BG -> cloudBackgroundValidationMessage(featureState.requirePresetImageFeatureSession())
            AppFeature.AI_IMAGE_EDIT -> "请描述需要修改的内容"
            AppFeature.FACE_SWAP,
            AppFeature.HEAD_SWAP,
            AppFeature.OUTFIT_CHANGE -> featureState.requirePresetImageFeatureSession().dualImageReferenceValidationError(
                context.feature,
            )
            AppFeature.IMAGE_WATERMARK -> featureState.requirePresetImageFeatureSession().imageWatermarkValidationError(
                context,
            )
            else -> null
        }
    }
    val primaryText = when {
        // Definitions that save directly after processing label the button by result kind.
        // Remaining kinds show the output count when it is above zero, for example outputCount 3
        // gives "保存 3 张"; otherwise they show a plain image-save label. All other definitions take
        // the label from primaryActionText.
        definition.savesDirectlyAfterProcessing -> when (definition.presentation.resultKind) {
            ImageWorkbenchResultKind.Print,
            ImageWorkbenchResultKind.ImageToPdf -> "保存 PDF"
            ImageWorkbenchResultKind.Gif -> "保存 GIF"
            ImageWorkbenchResultKind.TextExtract -> "保存记录"
            ImageWorkbenchResultKind.PdfToImage -> "保存图片"
            ImageWorkbenchResultKind.Collage -> "保存 1 张"
            else -> when {
                context.outputCount > 0 -> "保存 ${context.outputCount} 张"
                else -> "保存图片"
            }
        }
        else -> definition.primaryActionText(featureState, context)
    }
    val completionInfo = context.completionInfo
    val progress = context.exportProgress
    // The source hint appears only while idle, with no result and no source files. Features
    // without a source requirement get none, and a few features get their own wording.
    val sourceHint = if (processingBusy || context.hasResult || context.sourceFiles.isNotEmpty()) {
        null
    } else {
        when {
            !definition.capabilities.requiresSelectedSource -> null
            context.feature == AppFeature.EXIF_INFO -> "添加图片后查看信息"
            context.feature == AppFeature.IMAGE_COLOR_PICKER -> "添加图片后取色"
            context.feature == AppFeature.TEXT_EXTRACT -> "添加图片后自动识别"
            context.feature == AppFeature.IMAGE_PRINT -> "添加图片后打印"
            context.feature == AppFeature.PDF_TO_IMAGE -> "添加 PDF 后转换图片"
            else -> "添加素材后开始处理"
        }
    }
    // primaryDetail explains a refused primary action, and the first matching branch wins, so the
    // order matters. Example: a collage feature that cannot run, with one source file whose image
    // is ready, passes the readiness, EXIF, picker and text branches and gets "至少添加 2 张图片". The
    // same case with the image not yet ready stops earlier at "图片尚未就绪".
    val primaryDetail = when {
        processingBusy || context.hasResult -> null
        primaryExecutionEnabled -> null
        context.feature == AppFeature.PDF_TO_IMAGE -> {
            featureState.requirePresetImageFeatureSession().pdfToImageValidationError(context)
        }
        // For printing, a selected image that still cannot run is reported as unusable; with no
        // selection, no detail is shown.
        context.feature == AppFeature.IMAGE_PRINT -> {
            if (!context.hasSelectedImage) {
                null
            } else {
                "当前图片不可用，请重新选择"
            }
        }
        definition.capabilities.requiresSelectedSource &&
            context.hasSelectedImage &&
            !context.selectedImageReady -> "图片尚未就绪"
        context.hasSelectedImage && context.feature == AppFeature.EXIF_INFO -> "图片信息尚未就绪"
        context.feature == AppFeature.IMAGE_COLOR_PICKER -> null
        context.hasSelectedImage && context.feature == AppFeature.TEXT_EXTRACT -> "识别或输入文字后可保存记录"
        context.feature == AppFeature.IMAGE_COLLAGE && context.sourceFiles.size < 2 -> "至少添加 2 张图片"
        // The feature-specific validation message is used only after all of the checks above have
        // passed.
        primaryDisabledHint != null -> primaryDisabledHint
        // This generic fallback covers features that have a selection, or need none, but did not
        // pass their own checks.
        context.hasSelectedImage || !definition.capabilities.requiresSelectedSource -> "请先完成参数设置"
        else -> null
    }
    // Packs every text and flag that must stay frozen while busy into one value. AI features that
    // already have a result show that saving is free instead of the usual billing text. Result
    // commands replace the primary button once there is an unsaved result, and the inspector
    // toggle is hidden whenever a result exists.
    val freshReadyState = ImageWorkbenchCommandBarLayout(
        primaryText = primaryText,
        statusText = sourceHint,
        detailText = primaryDetail,
        billingText = if (context.hasResult && context.feature.isAiFeature) {
            "保存结果免积分"
        } else {
            context.billingHintText()
        },
        showResultCommands = context.hasResult && !savedToLocal,
        showInspectorToggle = showInspectorToggle && !context.hasResult,
    )
    // The state is remembered per feature, so switching features starts from the new feature's
    // layout rather than the old one's texts. Its first value is the layout of the first
    // composition, even if that composition is already busy.
    val retainedReadyState = remember(context.feature) { mutableStateOf(freshReadyState) }
    // Keep the last ready layout so the bar keeps its content while busy or saved.
    SideEffect {
        // The write happens in SideEffect, after the composition is applied rather than during it.
        // It happens only while idle, so the stored value is always the layout from the last idle
        // composition.
        if (!processingBusy && !savedToLocal) {
            retainedReadyState.value = freshReadyState
        }
    }
    // Example: the user starts a run and the phase turns busy, so primaryDetail would become null.
    // readyState still holds the idle layout, so the status and detail lines and the billing hint
    // keep their earlier text until the run ends.
    val readyState = if (processingBusy || savedToLocal) retainedReadyState.value else freshReadyState
    // Without a progress report, the Saving phase is shown as Preparing and every other phase as
    // Processing.
    val progressCurrentStage = progress?.stage ?: if (context.phase == ImageWorkbenchPhase.Saving) {
        ImageWorkbenchProgressStage.Preparing
    } else {
        ImageWorkbenchProgressStage.Processing
    }
    // The preparing and result stages use different wording during saving than during processing,
    // and Processing itself is worded differently for AI features.
    val progressLabel = when (progressCurrentStage) {
        ImageWorkbenchProgressStage.Preparing,
        ImageWorkbenchProgressStage.CheckingAccess ->
            if (context.phase == ImageWorkbenchPhase.Saving) "准备保存" else "准备处理"
        ImageWorkbenchProgressStage.Processing -> if (context.feature.isAiFeature) "云端处理" else "处理图片"
        ImageWorkbenchProgressStage.PreparingResults ->
            if (context.phase == ImageWorkbenchPhase.Saving) "正在完成" else "整理结果"
        ImageWorkbenchProgressStage.SavingFiles -> "保存文件"
        ImageWorkbenchProgressStage.SavingRecord -> "保存记录"
    }
    // A determinate bar is used only for the Processing and SavingFiles stages with a positive
    // total. Other stages, or a total of zero, fall back to the indeterminate bar and plain label.
    val progressValue = progress?.takeIf {
        it.totalCount > 0 && (
            it.stage == ImageWorkbenchProgressStage.Processing ||
                it.stage == ImageWorkbenchProgressStage.SavingFiles
            )
    }
    val progressText = progressValue?.let {
        // completedCount is clamped to 0..totalCount so the text never shows more done than the
        // total; for example, 5 done of 4 shows as "4 / 4".
        val completed = it.completedCount.coerceIn(0, it.totalCount)
        "$progressLabel $completed / ${it.totalCount} 项"
    } ?: progressLabel
    // The tooltip text appends the current file name when one is present and not blank; otherwise
    // it repeats the progress text.
    val progressAccessibilityText = progress?.currentFileName
        ?.takeIf { it.isNotBlank() }
        ?.let { "$progressText · $it" }
        ?: progressText
    // Command buttons other than the primary one use this flag; the primary button relies on
    // primaryExecutionEnabled, which already includes both conditions.
    val commandsEnabled = !processingBusy && !savedToLocal
    Surface(modifier = modifier, color = colors.surface) {
        Box {
            Column(verticalArrangement = Arrangement.Top) {
                HorizontalDivider(
                    color = colors.outlineVariant.copy(alpha = tokens.state.weakBorderAlpha),
                )
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = tokens.layout.sectionGap,
                            vertical = tokens.layout.featureCardDescriptionGap,
                        ),
                ) {
                    // Below twice the inspector width, the status texts stack above the commands.
                    // Otherwise they share one row, with the status taking the spare width.
                    // Example: an inspector width of 320dp gives a 640dp threshold.
                    val compactLayout = maxWidth < tokens.layout.editorInspectorWidth * 2

                    // These local composables read the values computed above directly, so they
                    // must stay inside this scope.
                    @Composable
                    fun CommandContent() {
                        val primaryModifier = if (fillPrimaryAction) {
                            Modifier.fillMaxWidth()
                        } else {
                            Modifier.widthIn(min = 224.dp)
                        }
                        // propagateMinConstraints passes the box's minimum size to its children,
                        // so the command row and the progress overlay both get at least the
                        // primary width.
                        Box(modifier = primaryModifier, propagateMinConstraints = true) {
                            // While busy, the command row stays in the layout but is made
                            // invisible and removed from semantics. The box therefore keeps its
                            // size, and the progress row, placed with matchParentSize, fills
                            // exactly that space.
                            Row(
                                modifier = Modifier
                                    .heightIn(min = 48.dp)
                                    .then(
                                        if (processingBusy) Modifier.alpha(0f).clearAndSetSemantics { } else Modifier,
                                    ),
                                horizontalArrangement = Arrangement.spacedBy(tokens.layout.featureCardTitleGap, Alignment.End),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                if (readyState.showInspectorToggle) {
                                    OutlinedButton(
                                        onClick = onToggleInspector,
                                        enabled = commandsEnabled,
                                    ) {
                                        Icon(
                                            imageVector = Icons.Outlined.Tune,
                                            contentDescription = null,
                                            modifier = Modifier.size(tokens.layout.navigationIconSize),
                                        )
                                        Text(
                                            text = if (inspectorVisible) {
                                                "收起面板"
                                            } else {
                                                definition.presentation.inspector.panelLabel
                                            },
                                            modifier = Modifier.padding(start = tokens.layout.featureCardDescriptionGap),
                                        )
                                    }
                                }
                                if (readyState.showResultCommands) {
                                    // Whether a save button appears depends on completionInfo's
                                    // savedFiles, not on outputCount.
                                    val hasSaveableOutput = completionInfo?.savedFiles?.isNotEmpty() == true
                                    // A direct-save, non-AI feature whose output files exist
                                    // offers only the retry-save button, with no button back to
                                    // editing.
                                    val saveAgainOnly = definition.savesDirectlyAfterProcessing &&
                                        !context.feature.isAiFeature &&
                                        hasSaveableOutput
                                    if (!saveAgainOnly) {
                                        OutlinedButton(onClick = actions.onStartEditing, enabled = commandsEnabled) {
                                            Icon(
                                                imageVector = Icons.Outlined.Edit,
                                                contentDescription = null,
                                                modifier = Modifier.size(tokens.layout.navigationIconSize),
                                            )
                                            Text(
                                                text = "返回调整",
                                                modifier = Modifier.padding(start = tokens.layout.featureCardDescriptionGap),
                                            )
                                        }
                                    }
                                    // The save label follows the result kind. Other kinds show the
                                    // number of saved files, which falls back to 0 when
                                    // completionInfo is null.
                                    if (hasSaveableOutput) {
                                        Button(onClick = actions.onSaveResultToLocal, enabled = commandsEnabled) {
                                            Icon(
                                                imageVector = Icons.Outlined.Save,
                                                contentDescription = null,
                                                modifier = Modifier.size(tokens.layout.navigationIconSize),
                                            )
                                            Text(
                                                text = if (saveAgainOnly) {
                                                    "重试保存"
                                                } else {
                                                    when (definition.presentation.resultKind) {
                                                        ImageWorkbenchResultKind.Print,
                                                        ImageWorkbenchResultKind.ImageToPdf -> "保存 PDF"
                                                        ImageWorkbenchResultKind.Gif -> "保存 GIF"
                                                        ImageWorkbenchResultKind.TextExtract -> "保存记录"
                                                        else -> "保存 ${completionInfo?.savedFiles?.size ?: 0} 张"
                                                    }
                                                },
                                                modifier = Modifier.padding(start = tokens.layout.featureCardDescriptionGap),
                                            )
                                        }
                                    }
                                } else {
                                    // The button width is capped at the inspector width. With
                                    // fillPrimaryAction it also takes the row's remaining weight.
                                    Button(
                                        onClick = actions.onPrimaryCommand,
                                        modifier = Modifier
                                            .widthIn(max = tokens.layout.editorInspectorWidth)
                                            .then(if (fillPrimaryAction) Modifier.weight(1f) else Modifier),
                                        enabled = primaryExecutionEnabled,
                                    ) {
                                        // Direct-save definitions always show the save icon;
                                        // others map the inspector's configured icon one to one.
                                        val primaryIcon = if (definition.savesDirectlyAfterProcessing) {
                                            Icons.Outlined.Save
                                        } else {
                                            when (definition.presentation.inspector.primaryActionIcon) {
                                                ImageWorkbenchPrimaryActionIcon.Save -> Icons.Outlined.Save
                                                ImageWorkbenchPrimaryActionIcon.Copy -> Icons.Outlined.ContentCopy
                                                ImageWorkbenchPrimaryActionIcon.Print -> Icons.Outlined.Print
                                                ImageWorkbenchPrimaryActionIcon.Play -> Icons.Outlined.PlayArrow
                                            }
                                        }
                                        Icon(
                                            imageVector = primaryIcon,
                                            contentDescription = null,
                                            modifier = Modifier.size(tokens.layout.navigationIconSize),
                                        )
                                        Text(
                                            text = readyState.primaryText,
                                            modifier = Modifier.padding(start = tokens.layout.featureCardDescriptionGap),
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    }
                                }
                            }
                            // The overlay shows the progress text with its tooltip, a determinate
                            // or indeterminate bar, and a cancel button.
                            if (processingBusy) {
                                Row(
                                    modifier = Modifier.matchParentSize(),
                                    horizontalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Column(
                                        modifier = Modifier.weight(1f),
                                        verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
                                    ) {
                                        ImageWorkbenchTooltip(progressAccessibilityText) {
                                            Text(
                                                text = progressText,
                                                style = MaterialTheme.typography.labelLarge,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis,
                                            )
                                        }
                                        if (progressValue != null) {
                                            LinearProgressIndicator(
                                                progress = { progressValue.fraction },
                                                modifier = Modifier.fillMaxWidth(),
                                            )
                                        } else {
                                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                                        }
                                    }
                                    ImageWorkbenchTooltip("取消") {
                                        // Cancel is disabled once completionInfo reports the
                                        // output saved locally, and stays enabled when there is no
                                        // completionInfo.
                                        IconButton(
                                            onClick = actions.onCancelOutput,
                                            enabled = completionInfo?.isSavedToLocal != true,
                                        ) {
                                            Icon(
                                                imageVector = Icons.Outlined.Cancel,
                                                contentDescription = "取消",
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The status column reads from readyState, so it shows the retained texts
                    // while busy or saved.
                    @Composable
                    fun StatusContent(modifier: Modifier) {
                        Column(modifier = modifier, verticalArrangement = Arrangement.Top) {
                            readyState.statusText?.let { text ->
                                Text(
                                    text = text,
                                    style = MaterialTheme.typography.labelLarge,
                                    color = colors.onSurface,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            readyState.detailText?.let { text ->
                                Text(
                                    text = text,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = colors.onSurfaceVariant,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap)) {
                        // In compact mode the status block is added only when at least one of its
                        // texts exists, so an empty block takes no vertical space.
                        if (compactLayout) {
                            Column(verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardTitleGap)) {
                                if (readyState.statusText != null || readyState.detailText != null) {
                                    StatusContent(Modifier.fillMaxWidth())
                                }
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.End,
                                    verticalAlignment = Alignment.Top,
                                ) { CommandContent() }
                            }
                        } else {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(tokens.layout.sectionGap),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                StatusContent(Modifier.weight(1f))
                                CommandContent()
                            }
                        }
                    }
                }
            }
            // The billing hint is overlaid at the right end of the whole bar, outside the padded
            // column. It reads the retained layout, so it also stays fixed while busy.
            ImageWorkbenchBillingHint(
                text = readyState.billingText,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 2.dp),
            )
        }
    }
}
