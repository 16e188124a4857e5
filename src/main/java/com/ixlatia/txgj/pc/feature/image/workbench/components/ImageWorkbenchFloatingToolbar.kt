/*
 * Renders the image workbench canvas toolbar as one composable driven by flags and callbacks from
 * its caller. It first checks whether a crop session should take over. If so, it hands everything
 * to the crop toolbar and returns. Otherwise it builds a fixed-height bar with a centred,
 * scrollable row of mode-specific tools: GIF preview, photo sheet layout, paper, or the general
 * watermark, stitch and crop tools. An optional remove button sits at the start edge and an
 * optional completion or playback action at the end edge. The only local state is whether an
 * accordion group is open and the watermark angle captured when rotation opens, which cancel uses
 * to restore the angle.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.RotateRight
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Crop
import androidx.compose.material.icons.outlined.CropLandscape
import androidx.compose.material.icons.outlined.CropPortrait
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The bar has a fixed height. The centre row is centred vertically inside it, while the side
 * actions align to the start and end edges.
 */
private val CanvasToolbarHeight = 44.dp
private val CanvasToolbarHorizontalPadding = 10.dp

/**
 * Every visible element and action is derived from the parameters on each recomposition. The
 * caller owns crop, GIF and watermark state and receives every change through the callbacks.
 */
@Composable
internal fun ImageWorkbenchCanvasToolbar(
    enabled: Boolean,
    transformEnabled: Boolean,
    removeEnabled: Boolean,
    paperMode: Boolean,
    photoSheetLayoutMode: Boolean,
    paperOrientationText: String,
    printCropVisible: Boolean,
    cropToolVisible: Boolean,
    cropToggleVisible: Boolean,
    directCropToolsVisible: Boolean,
    paperOrientationToggleVisible: Boolean,
    imageStitchDirectionVisible: Boolean,
    imageStitchDirection: String,
    watermarkRotationVisible: Boolean,
    watermarkRotationDegrees: Float,
    watermarkRotationRange: ClosedFloatingPointRange<Float>,
    cropFrameVisible: Boolean,
    completionVisible: Boolean,
    completionEnabled: Boolean,
    cropEditingTitle: String?,
    cropCompletionText: String,
    preparingCropPreview: Boolean,
    gifPreviewVisible: Boolean,
    gifPreviewPlaying: Boolean,
    gifPreviewEnabled: Boolean,
    gifPreviewFrameCount: Int,
    gifPreviewTotalFrameCount: Int,
    gifPreviewFrameIndex: Int,
    gifPreviewFrameDurationMillis: Long,
    gifMaterialActive: Boolean,
    gifMaterialEditMode: ImageWorkbenchGifMaterialEditMode?,
    gifSelectedVideo: Boolean,
    gifMaterialCanMovePrevious: Boolean,
    gifMaterialCanMoveNext: Boolean,
    gifVideoStartMillis: Int,
    gifVideoEndMillis: Int,
    onToggleGifPreview: () -> Unit,
    onSelectGifPreviewFrame: (Int) -> Unit,
    onEnterGifMaterialEditMode: (ImageWorkbenchGifMaterialEditMode) -> Unit,
    onMoveGifMaterialPrevious: () -> Unit,
    onMoveGifMaterialNext: () -> Unit,
    onCompleteGifMaterialEdit: () -> Unit,
    onCancelGifMaterialEdit: () -> Unit,
    onGifVideoStartMillisChange: (Int) -> Unit,
    onGifVideoEndMillisChange: (Int) -> Unit,
    onShowCropFrame: () -> Unit,
    onCompleteCrop: () -> Unit,
    onCancelCrop: () -> Unit,
    onReset: () -> Unit,
    onRotateLeft: () -> Unit,
    onRotateRight: () -> Unit,
    onFlipHorizontal: () -> Unit,
    onRemoveSelected: () -> Unit,
    onEnterPrintCropMode: () -> Unit,
    onTogglePaperOrientation: () -> Unit,
    onImageStitchDirectionChange: (String) -> Unit,
    onWatermarkRotationChange: (Float) -> Unit,
    modifier: Modifier,
    cropCompletionIsPreview: Boolean = false,
) {
    val colorScheme = MaterialTheme.colorScheme
    // Active only when GIF preview is shown, the selected material is an image rather than a
    // video, its edit mode is ImageAdjust and the crop frame is visible. For example, selecting a
    // video makes this false even with the frame visible.
    val gifImageCropActive = gifPreviewVisible &&
        !gifSelectedVideo &&
        gifMaterialEditMode == ImageWorkbenchGifMaterialEditMode.ImageAdjust &&
        cropFrameVisible

    // Because && binds tighter than ||, this reads as gifImageCropActive || (!gifPreviewVisible &&
    // ...). While GIF preview is shown, only an active GIF image crop switches to the crop
    // toolbar.
    if (gifImageCropActive || !gifPreviewVisible && (cropFrameVisible || directCropToolsVisible)) {
        // The transform tools show only while the crop frame is visible. With the frame hidden, the
        // fallback handler below shows the frame again instead of completing.
        ImageWorkbenchCropToolbar(
            enabled = enabled,
            previewing = !cropFrameVisible,
            preparingPreview = preparingCropPreview,
            onRotateLeft = onRotateLeft,
            onRotateRight = onRotateRight,
            onFlipHorizontal = onFlipHorizontal,
            onReset = onReset,
            onTogglePreview = when {
                // The order decides the primary action. An active GIF crop applies the material
                // edit, a visible regular frame completes the crop, and otherwise the frame is
                // shown again.
                gifImageCropActive -> onCompleteGifMaterialEdit
                cropFrameVisible -> onCompleteCrop
                else -> onShowCropFrame
            },
            modifier = modifier,
            transformEnabled = transformEnabled,
            actionText = when {
                // GIF crop is checked first, so it keeps its own label even when
                // directCropToolsVisible is also true. Direct crop tools get no label, and all
                // other cases use the caller's text.
                gifImageCropActive -> "应用裁剪"
                directCropToolsVisible -> null
                else -> cropCompletionText
            },
            actionIcon = when {
                directCropToolsVisible -> null
                // The icon comes from an exact comparison of the caller's text with "预览结果", so any
                // other wording falls through to the check icon.
                !gifImageCropActive && cropCompletionText == "预览结果" -> Icons.Outlined.Visibility
                else -> Icons.Outlined.Check
            },
            onCancel = when {
                // With direct crop tools the cancel callback is null, and no cancel is offered.
                gifImageCropActive -> onCancelGifMaterialEdit
                directCropToolsVisible -> null
                else -> onCancelCrop
            },
        )
        // Nothing below runs while the crop toolbar is shown.
        return
    }

    // Keyed on the four mode flags, so changing any of them recreates the state as false and
    // collapses whatever group was open.
    var groupExpanded by remember(paperMode, photoSheetLayoutMode, cropToggleVisible, watermarkRotationVisible) {
        mutableStateOf(false)
    }
    // Remembered without keys, so it starts at the first angle seen. After that it is updated only
    // when the rotate group opens, giving cancel the angle from the moment of opening.
    var watermarkRotationInitialDegrees by remember { mutableFloatStateOf(watermarkRotationDegrees) }
    // An expanded group counts as rotation only while the watermark rotation tools are shown.
    val rotationExpanded = watermarkRotationVisible && groupExpanded
    // In crop-toggle or photo-sheet modes, "expanded" follows the crop frame instead of the local
    // flag; an open rotation group counts in every mode. Example: cropToggleVisible true, frame
    // hidden and rotation open gives true through rotationExpanded.
    val activeGroupExpanded = (if (cropToggleVisible || photoSheetLayoutMode) cropFrameVisible else groupExpanded) || rotationExpanded
    // A watermark crop frame needs no GIF preview, no crop toggle and a visible frame. It gets its
    // own cancel and complete handling below.
    val watermarkCropFrameVisible = !gifPreviewVisible && !cropToggleVisible && cropFrameVisible
    // Set only for the plain image case with a visible frame. It switches the row from centred to
    // start alignment.
    val directCropFrameVisible = !gifPreviewVisible && !paperMode && !photoSheetLayoutMode && cropFrameVisible
    // Any of three reasons shows the end confirmation: the caller asks for it, a watermark crop
    // frame is visible, or a group is expanded.
    val completionActionVisible = completionVisible || watermarkCropFrameVisible || activeGroupExpanded
    // The caller's completion flag applies only when the caller requested completion; otherwise
    // the general enabled flag decides.
    val effectiveCompletionEnabled = if (completionVisible) completionEnabled else enabled
    // Gives nested click handlers and the local helper functions one way to open or collapse the
    // group.
    val setGroupExpanded: (Boolean) -> Unit = { groupExpanded = it }

    // Shared rotate, flip and reset content, reused inside the crop accordions and the direct crop
    // branch.
    val transformTools: @Composable () -> Unit = {
        ImageWorkbenchTransformToolItems(
            enabled = transformEnabled,
            onRotateLeft = onRotateLeft,
            onRotateRight = onRotateRight,
            onFlipHorizontal = onFlipHorizontal,
            onReset = onReset,
        )
    }

    // Runs the chosen section inside the given RowScope through with(scope). Each section's items
    // then lay out in the Row created inside the animated content.
    @Composable
    fun renderGifToolbarSection(
        section: ImageWorkbenchGifToolbarState,
        scope: RowScope,
    ) {
        with(scope) { when (section) {
            // Shown while no material is active. Lets the user pick a preview frame on the
            // timeline.
            ImageWorkbenchGifToolbarState.Timeline -> {
                ImageWorkbenchGifTimeline(
                    frameCount = gifPreviewFrameCount,
                    totalFrameCount = gifPreviewTotalFrameCount,
                    frameIndex = gifPreviewFrameIndex,
                    frameDurationMillis = gifPreviewFrameDurationMillis,
                    enabled = gifPreviewEnabled,
                    onSelectFrame = onSelectGifPreviewFrame,
                )
            }

            is ImageWorkbenchGifToolbarState.MaterialSelected -> {
                // A material is selected but not being edited. The entry button opens the edit
                // mode derived from the material type, and the order buttons move the material
                // earlier or later.
                ImageWorkbenchGifMaterialEntryTool(
                    editMode = section.editMode,
                    videoSelected = gifSelectedVideo,
                    enabled = enabled,
                    onEnter = { onEnterGifMaterialEditMode(section.editMode) },
                )
                ImageWorkbenchGifMaterialOrderTools(
                    movePreviousEnabled = gifMaterialCanMovePrevious,
                    moveNextEnabled = gifMaterialCanMoveNext,
                    onMovePrevious = onMoveGifMaterialPrevious,
                    onMoveNext = onMoveGifMaterialNext,
                )
            }

            is ImageWorkbenchGifToolbarState.MaterialEditing -> {
                // Editing tools for the current mode. The video start and end times and the
                // transform callbacks go straight to the caller.
                ImageWorkbenchGifMaterialEditingTools(
                    editMode = section.editMode,
                    videoSelected = gifSelectedVideo,
                    enabled = enabled,
                    transformEnabled = transformEnabled,
                    videoStartMillis = gifVideoStartMillis,
                    videoEndMillis = gifVideoEndMillis,
                    onVideoStartMillisChange = onGifVideoStartMillisChange,
                    onVideoEndMillisChange = onGifVideoEndMillisChange,
                    onRotateLeft = onRotateLeft,
                    onRotateRight = onRotateRight,
                    onFlipHorizontal = onFlipHorizontal,
                    onReset = onReset,
                )
            }
        } }
    }

    // The Box layers the centred row under the edge-aligned side actions. The reserved paddings
    // below keep the two from overlapping.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(CanvasToolbarHeight)
            .background(colorScheme.surface)
            .padding(horizontal = CanvasToolbarHorizontalPadding),
        contentAlignment = Alignment.TopStart,
    ) {
        // Leading space is reserved only in GIF preview, since only then is the remove button
        // placed at the start edge.
        val leadingActionReservedWidth = if (gifPreviewVisible) CanvasToolbarSideActionReservedWidth else 0.dp
        val trailingActionReservedWidth = when {
            // Trailing space is reserved whenever something may occupy the end edge: the
            // completion action, or the GIF confirm or playback control.
            completionActionVisible || gifPreviewVisible -> CanvasToolbarSideActionReservedWidth
            else -> 0.dp
        }

        // Horizontal scrolling lets a long set of tools overflow the bar width instead of being
        // clipped.
        Row(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .padding(start = leadingActionReservedWidth, end = trailingActionReservedWidth)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(
                space = CanvasToolbarItemGap,
                alignment = if (directCropFrameVisible) Alignment.Start else Alignment.CenterHorizontally,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title comes first in the row when the caller provides one.
            if (cropEditingTitle != null) {
                Text(
                    text = cropEditingTitle,
                    color = colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            // GIF preview takes precedence over the photo sheet, paper and general branches.
            if (gifPreviewVisible) {
                // The edit mode offered on entry follows the selected material type: VideoSplit
                // for a video, ImageAdjust for an image.
                val activeGifEditMode = if (gifSelectedVideo) {
                    ImageWorkbenchGifMaterialEditMode.VideoSplit
                } else {
                    ImageWorkbenchGifMaterialEditMode.ImageAdjust
                }
                // No active material gives the timeline. An active material without an edit mode
                // gives the selected state. Otherwise the editing state uses the caller's mode.
                val gifToolbarSection = when {
                    !gifMaterialActive -> ImageWorkbenchGifToolbarState.Timeline
                    gifMaterialEditMode == null -> {
                        ImageWorkbenchGifToolbarState.MaterialSelected(activeGifEditMode)
                    }

                    else -> ImageWorkbenchGifToolbarState.MaterialEditing(gifMaterialEditMode)
                }
                // Entering Timeline gives enterDirection 1. The new section then slides in from
                // one full height below while the old one leaves upward; any other target reverses
                // both directions.
                AnimatedContent(
                    targetState = gifToolbarSection,
                    transitionSpec = {
                        val enterDirection = if (targetState is ImageWorkbenchGifToolbarState.Timeline) 1 else -1
                        (slideInVertically { fullHeight -> fullHeight * enterDirection } + fadeIn()) togetherWith
                            (slideOutVertically { fullHeight -> -fullHeight * enterDirection } + fadeOut())
                    },
                    label = "gif-toolbar-mode",
                ) { transitionToolbarSection ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(CanvasToolbarItemGap),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Passes the inner Row's scope so the section content lays out in this
                        // animated Row rather than in the outer one.
                        renderGifToolbarSection(transitionToolbarSection, this@Row)
                    }
                }
            } else if (photoSheetLayoutMode) {
                // Photo sheet layout offers a single crop item whose active state mirrors the
                // frame; clicking it shows the frame.
                ImageWorkbenchToolItem(
                    icon = Icons.Outlined.Crop,
                    label = "裁剪",
                    enabled = enabled,
                    active = cropFrameVisible,
                    onClick = onShowCropFrame,
                )
            } else if (paperMode) {
                // In paper mode the crop item enters print crop mode instead of showing the crop
                // frame.
                if (printCropVisible) {
                    ImageWorkbenchToolItem(
                        icon = Icons.Outlined.Crop,
                        label = "裁剪",
                        enabled = enabled,
                        onClick = onEnterPrintCropMode,
                    )
                }
                if (paperOrientationToggleVisible) {
                    ImageWorkbenchToolItem(
                        icon = if (paperOrientationText == "纵向") {
                            Icons.Outlined.CropPortrait
                        } else {
                            Icons.Outlined.CropLandscape
                        },
                        label = paperOrientationText,
                        enabled = enabled,
                        onClick = onTogglePaperOrientation,
                    )
                }
            } else {
                // Stitch direction tools are independent of the crop and rotation choice that
                // follows, and they appear before it.
                if (imageStitchDirectionVisible) {
                    ImageWorkbenchImageStitchDirectionTools(
                        selectedDirection = imageStitchDirection,
                        enabled = enabled,
                        onDirectionSelected = onImageStitchDirectionChange,
                    )
                }
                // With watermark rotation available, the crop and rotate groups exclude each
                // other. Crop hides while rotation is open, and rotation hides while the crop
                // frame is visible.
                if (watermarkRotationVisible) {
                    // Opening crop from here first collapses the local group and then asks the
                    // caller to show the frame.
                    if (cropToggleVisible && !rotationExpanded) {
                        ImageWorkbenchAccordionToolGroup(
                            icon = Icons.Outlined.Crop,
                            text = "裁剪",
                            enabled = enabled,
                            expanded = cropFrameVisible,
                            onToggle = {
                                setGroupExpanded(false)
                                onShowCropFrame()
                            },
                            content = { transformTools() },
                        )
                    }
                    if (!cropFrameVisible) {
                        ImageWorkbenchAccordionToolGroup(
                            icon = Icons.AutoMirrored.Outlined.RotateRight,
                            text = "旋转",
                            enabled = enabled,
                            expanded = groupExpanded,
                            onToggle = {
                                if (!groupExpanded) {
                                    // The angle is captured only when the group opens, not when it
                                    // closes. Cancel can then restore the angle that was in effect
                                    // before the slider moved.
                                    watermarkRotationInitialDegrees = watermarkRotationDegrees
                                }
                                setGroupExpanded(!groupExpanded)
                            },
                        ) {
                            // Slider changes reach the caller immediately, so completing keeps the
                            // current angle and cancelling rolls it back.
                            ImageWorkbenchWatermarkRotationTool(
                                enabled = enabled,
                                value = watermarkRotationDegrees,
                                valueRange = watermarkRotationRange,
                                onValueChange = onWatermarkRotationChange,
                            )
                        }
                    }
                } else if (cropToggleVisible && directCropToolsVisible) {
                    // With direct crop tools, a visible frame shows the transforms inline. A
                    // hidden frame shows a button that brings the frame back.
                    if (cropFrameVisible) {
                        transformTools()
                    } else {
                        ImageWorkbenchToolItem(
                            icon = Icons.Outlined.Crop,
                            label = "继续调整",
                            enabled = enabled,
                            onClick = onShowCropFrame,
                        )
                    }
                } else if (cropToggleVisible) {
                    // Here the accordion's expansion is tied entirely to the frame's visibility.
                    // The paper orientation toggle may follow it.
                    ImageWorkbenchAccordionToolGroup(
                        icon = Icons.Outlined.Crop,
                        text = "裁剪",
                        enabled = enabled,
                        expanded = cropFrameVisible,
                        onToggle = onShowCropFrame,
                        content = { transformTools() },
                    )
                    if (paperOrientationToggleVisible) {
                        // Unlike the paper-mode branch, this toggle always uses the landscape icon
                        // and a fixed label.
                        ImageWorkbenchToolItem(
                            icon = Icons.Outlined.CropLandscape,
                            label = "纸张方向",
                            enabled = enabled,
                            onClick = onTogglePaperOrientation,
                        )
                    }
                } else if (cropToolVisible) {
                    // Gated by transformEnabled rather than enabled. The toggle sets the local
                    // flag to the opposite of the frame's visibility before showing the frame; for
                    // example, a hidden frame sets expanded to true.
                    ImageWorkbenchAccordionToolGroup(
                        icon = Icons.Outlined.Crop,
                        text = "裁剪",
                        enabled = transformEnabled,
                        expanded = cropFrameVisible || groupExpanded,
                        onToggle = {
                            val expanded = !cropFrameVisible
                            setGroupExpanded(expanded)
                            onShowCropFrame()
                        },
                        content = { transformTools() },
                    )
                }
            }
        }

        // The remove button appears only in GIF preview and takes the theme's error color.
        if (gifPreviewVisible) {
            ImageWorkbenchToolItem(
                icon = Icons.Outlined.Delete,
                label = "移除素材",
                enabled = removeEnabled,
                contentColor = colorScheme.error,
                modifier = Modifier.align(Alignment.CenterStart),
                onClick = onRemoveSelected,
            )
        }
        if (completionActionVisible) {
            // Both helpers run the caller's callback first and then collapse the local group, so
            // the toolbar returns to its collapsed layout.
            fun cancelWatermarkCompletionAction(onCancel: () -> Unit) {
                onCancel()
                setGroupExpanded(false)
            }

            fun confirmWatermarkCompletionAction(onComplete: () -> Unit) {
                onComplete()
                setGroupExpanded(false)
            }

            // Cancel follows the same priority as the visibility checks. Caller-requested
            // completion passes onCancelCrop through unchanged, and a watermark crop frame cancels
            // and collapses. Open rotation restores the captured angle and collapses, and anything
            // else only collapses.
            val cancelForCompletionAction: () -> Unit = when {
                completionVisible -> onCancelCrop
                watermarkCropFrameVisible -> onCancelCrop.let { cancelImage -> { cancelWatermarkCompletionAction(cancelImage) } }
                rotationExpanded -> {
                    {
                        onWatermarkRotationChange(watermarkRotationInitialDegrees)
                        setGroupExpanded(false)
                    }
                }

                else -> ({ setGroupExpanded(false) })
            }
            // Rotation has no completion branch because its angle was already applied live, so
            // completing it only collapses the group.
            val completeForCompletionAction: () -> Unit = when {
                completionVisible -> onCompleteCrop
                watermarkCropFrameVisible -> onCompleteCrop.let { completeImage -> { confirmWatermarkCompletionAction(completeImage) } }
                else -> ({ setGroupExpanded(false) })
            }
            // The cancel button is hidden whenever direct crop tools are visible.
            ImageWorkbenchCropConfirmationActions(
                completeEnabled = effectiveCompletionEnabled,
                completeText = cropCompletionText,
                cancelVisible = !directCropToolsVisible,
                onCancel = cancelForCompletionAction,
                onComplete = completeForCompletionAction,
                modifier = Modifier.align(Alignment.CenterEnd),
                completeIsPreview = cropCompletionIsPreview,
            )
        }
        // With no completion action in GIF preview, the end edge shows confirm and cancel while a
        // material is being edited, and play or pause when no material is active. A selected
        // material that is not being edited gets nothing at the end edge.
        if (!completionActionVisible && gifPreviewVisible) {
            if (gifMaterialActive && gifMaterialEditMode != null) {
                ImageWorkbenchCropConfirmationActions(
                    completeEnabled = enabled,
                    cancelVisible = true,
                    onCancel = onCancelGifMaterialEdit,
                    onComplete = onCompleteGifMaterialEdit,
                    modifier = Modifier.align(Alignment.CenterEnd),
                )
            } else if (!gifMaterialActive) {
                ImageWorkbenchGifPreviewAction(
                    playing = gifPreviewPlaying,
                    enabled = gifPreviewEnabled,
                    modifier = Modifier.align(Alignment.CenterEnd),
                    onClick = onToggleGifPreview,
                )
            }
        }
    }
}
