/*
 * Draws the collage workspace: it reads the pixel sizes of up to nine source files on the IO
 * dispatcher, asks the session for a layout spec for the current mode, and fits a white paper
 * surface into the available space. Each file then becomes a tile placed by its layout rect,
 * scaled by the canvas scale. Tiles select their file on click, swap with the tile under the drop
 * point after a long-press drag, and offer accessibility actions to move one place earlier or
 * later. Every selection and swap goes through ImageWorkbenchActions, so tile order comes from the
 * context's file list on the next recomposition.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.ixlatia.txgj.image.CollageLayoutItem
import com.ixlatia.txgj.image.CollageTileRect
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.foundation.image.contentVersion
import com.ixlatia.txgj.pc.ui.components.rememberFileImageBitmap
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

import java.io.File

import kotlin.math.max
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.skia.Image as SkiaImage

@Composable
internal fun ImageCollageWorkspaceCanvas(
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext,
    cropSession: ImageWorkbenchCropSession,
    actions: ImageWorkbenchActions,
    canvasScale: Float,
    modifier: Modifier
) {
    val tokens = txgjPcTokens()
    val colorScheme = MaterialTheme.colorScheme
    // Only the first nine files take part in the layout and get tiles; any further files are
    // ignored here.
    val files = context.availableSourceFiles.take(9)
    // A missing mode key falls back to "TemplateCollage"; ImageCollageTiles repeats the same
    // default, so the two must stay in step.
    val mode = state.selectedValues["selectedMode"] ?: "TemplateCollage"
    // Source image sizes are reloaded whenever a file's content version changes.
    val sourceSizes by produceState(emptyList<CollageLayoutItem>(), files.map { it.contentVersion }) {
        // Until this finishes, the sizes list is empty. A file whose bytes cannot be read is
        // dropped by mapNotNull, so the list can be shorter than files. Bytes that fail to decode
        // still give a 1×1 item, which keeps that file in the list with a square ratio.
        value = withContext(Dispatchers.IO) {
            files.mapNotNull { file ->
                runCatching { file.readBytes() }.mapCatching { bytes ->
                    runCatching { SkiaImage.makeFromEncoded(bytes).let { image -> CollageLayoutItem(image.width.toFloat(), image.height.toFloat()) } }
                        .getOrElse { CollageLayoutItem(1f, 1f) }
                }.getOrNull()
            }
        }
    }
    // The spec is rebuilt on every recomposition from the loaded sizes and the mode. Its paper
    // value gives only the width and height ratio that the canvas is fitted to.
    val layout = state.collageLayoutSpec(sourceSizes, mode)
    val paperRatio = layout.paper
    BoxWithConstraints(
        modifier = modifier.background(colorScheme.surfaceContainer),
        contentAlignment = Alignment.Center
    ) {
        val density = LocalDensity.current
        val availableWidthPx = with(density) { maxWidth.toPx() }
        val availableHeightPx = with(density) { maxHeight.toPx() }
        // The same dialogPadding is applied as real padding on the inner Box below, so the value
        // passed to the fit must match it.
        val interiorPaddingPx = with(density) { tokens.layout.dialogPadding.toPx() }
        val canvas = fitPresetCanvas(
            availableWidthPx,
            availableHeightPx,
            interiorPaddingPx,
            paperRatio.width,
            paperRatio.height,
            canvasScale,
            false
        )
        // The fitted size is in pixels, so it is turned into dp to size the paper Surface.
        val paperWidth = with(density) { canvas.widthPx.toDp() }
        val paperHeight = with(density) { canvas.heightPx.toDp() }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(tokens.layout.dialogPadding),
            contentAlignment = Alignment.Center
        ) {
            Surface(
                modifier = Modifier
                    .size(paperWidth, paperHeight),
                shape = MaterialTheme.shapes.extraSmall,
                color = Color.White,
                contentColor = colorScheme.onSurface,
                tonalElevation = 0.dp,
                shadowElevation = tokens.layout.dialogEntryGap,
                border = BorderStroke(
                    width = tokens.layout.editorCropperBorderWidth,
                    color = colorScheme.outlineVariant.copy(alpha = tokens.state.weakBorderAlpha)
                )
            ) {
                // TopStart alignment makes each tile's offset count from the paper's top-left
                // corner, which is the origin the scaled rects use.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    ImageCollageTiles(
                        state = state,
                        context = context,
                        cropSession = cropSession,
                        actions = actions,
                        files = files,
                        rects = layout.rects,
                        scale = canvas.scale
                    )
                }
            }
        }
    }
}

@Composable
private fun ImageCollageTiles(
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext,
    cropSession: ImageWorkbenchCropSession,
    actions: ImageWorkbenchActions,
    files: List<File>,
    rects: List<CollageTileRect>,
    scale: Float
) {
    val selectedMode = state.selectedValues["selectedMode"] ?: "TemplateCollage"
    // Only ImageStitch mode shifts the tiles by the border, in paper pixels. For example, a 20px
    // border at scale 0.5 moves every tile 10px right and 10px down; other modes use no shift.
    val frameGapPx = if (selectedMode == "ImageStitch") state.collageBorderPx() * scale else 0f
    // Drop points are hit-tested against these same rects, so drawing and swapping share one
    // coordinate space. The result is recomputed only when the rects, scale or gap change.
    val viewportRects = remember(rects, scale, frameGapPx) {
        rects.map { rect ->
            rect.scaleBy(scale).offsetBy(frameGapPx, frameGapPx)
        }
    }
    val selectedFile = context.selectedFile
    files.forEachIndexed { position, file ->
        val rect = viewportRects.getOrNull(position) ?: return@forEachIndexed
        // A committed crop bitmap is preferred over the file's own image. Selection is matched by
        // absolute path, not by File identity.
        ImageCollageTile(
            file = file,
            rect = rect,
            committedBitmap = cropSession.committedCropBitmap(file),
            selected = file.absolutePath == selectedFile?.absolutePath,
            position = position,
            totalCount = files.size,
            onClick = { actions.onSelectFile(file) },
            onMovePrevious = {
                files.getOrNull(position - 1)?.let { actions.onSwapFiles(file, it) }
            },
            onMoveNext = {
                files.getOrNull(position + 1)?.let { actions.onSwapFiles(file, it) }
            },
            onSwap = { sourceFile, dropPoint ->
                fileAtDragPosition(
                    sourceFile = sourceFile,
                    dragPosition = dropPoint,
                    files = files,
                    rects = viewportRects
                )?.let { targetFile -> actions.onSwapFiles(sourceFile, targetFile) }
            }
        )
    }
}

/**
 * Maps a drop point in paper pixels to the file whose tile contains it. The first rect that
 * contains the point wins. The result is null when the point is outside every rect or lands on the
 * source file's own tile, so a drop back onto itself does not swap. Example: with rects spanning x
 * 0–100 and 100–200, a drop at (150, 40) picks index 1.
 */
private fun fileAtDragPosition(
    sourceFile: File,
    dragPosition: Offset,
    files: List<File>,
    rects: List<CollageTileRect>
): File? {
    val targetIndex = rects.indexOfFirst { rect -> dragPosition in rect }
    if (targetIndex < 0) return null

    return files.getOrNull(targetIndex)
        ?.takeIf { targetFile -> targetFile.absolutePath != sourceFile.absolutePath }
}

@Composable
private fun ImageCollageTile(
    file: File,
    rect: CollageTileRect,
    committedBitmap: ImageBitmap?,
    selected: Boolean,
    position: Int,
    totalCount: Int,
    onClick: () -> Unit,
    onMovePrevious: () -> Unit,
    onMoveNext: () -> Unit,
    onSwap: (sourceFile: File, dropPosition: Offset) -> Unit
) {
    val density = LocalDensity.current
    val colorScheme = MaterialTheme.colorScheme
    val tokens = txgjPcTokens()
    // The tile shows the committed crop if there is one, or else the file's image; it may be null
    // while loading.
    val bitmap = committedBitmap ?: rememberFileImageBitmap(file)
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val shape = MaterialTheme.shapes.extraSmall
    // Both drag values are keyed on the file, so a slot that starts showing another file after a
    // swap starts with no leftover drag.
    var dragOffset by remember(file) { mutableStateOf(Offset.Zero) }
    var dragStartOffset by remember(file) { mutableStateOf(Offset.Zero) }
    // The gesture below lives as long as its file key, so it reads the latest rect and swap.
    val currentRect by rememberUpdatedState(rect)
    val currentOnSwap by rememberUpdatedState(onSwap)
    Surface(
        selected = selected,
        onClick = onClick,
        modifier = Modifier
            .offset {
                // The offset lambda reads dragOffset during placement, so the tile follows the
                // pointer by moving rather than recomposing. A dragged tile gets zIndex 1 so it
                // draws above its neighbours.
                IntOffset(
                    x = (rect.x + dragOffset.x).roundToInt(),
                    y = (rect.y + dragOffset.y).roundToInt()
                )
            }
            .zIndex(if (dragOffset == Offset.Zero) 0f else 1f)
            .size(
                width = with(density) { max(1f, rect.width).toDp() },
                height = with(density) { max(1f, rect.height).toDp() }
            )
            .semantics(mergeDescendants = true) {
                // The spoken label uses a one-based position and the total tile count, for example
                // 3 of 9, followed by the file name.
                contentDescription = "第 ${position + 1} 张，共 $totalCount 张：${file.name}"
                role = Role.Button
                this.selected = selected
                // Move actions are only offered when a neighbour exists, so the first tile has no
                // earlier action and the last has no later action.
                customActions = buildList {
                    if (position > 0) add(CustomAccessibilityAction("向前移动") { onMovePrevious(); true })
                    if (position < totalCount - 1) add(CustomAccessibilityAction("向后移动") { onMoveNext(); true })
                }
            }
            .pointerInput(file.absolutePath) {
                // The drop point is the tile's top-left plus the press point inside the tile plus
                // the total drag. For example, a tile at (100, 50) pressed at (20, 30) and dragged
                // by (150, 0) drops at (270, 80) on the paper. Starting a drag also selects the
                // file. Both drag values are reset on end and on cancel.
                detectDragGesturesAfterLongPress(
                    onDragStart = { startPosition -> dragOffset = Offset.Zero; dragStartOffset = startPosition; onClick() },
                    onDragEnd = { currentOnSwap(file, currentRect.topStart + dragStartOffset + dragOffset); dragOffset = Offset.Zero; dragStartOffset = Offset.Zero },
                    onDragCancel = { dragOffset = Offset.Zero; dragStartOffset = Offset.Zero },
                    onDrag = { change, dragAmount -> change.consume(); dragOffset += dragAmount }
                )
            },
        shape = shape,
        color = colorScheme.surfaceVariant.copy(alpha = 0.34f),
        tonalElevation = 0.dp,
        shadowElevation = if (selected) tokens.layout.dialogEntryGap else 0.dp,
        border = BorderStroke(
            width = if (selected) tokens.layout.editorActiveCropFrameStrokeWidth else tokens.layout.editorCropperBorderWidth,
            color = when {
                // Border colour goes by priority: selected first, then hovered, then the weak
                // default outline.
                selected -> colorScheme.primary
                hovered -> colorScheme.primary.copy(alpha = tokens.state.hoverBorderAlpha)
                else -> colorScheme.outlineVariant.copy(alpha = tokens.state.weakBorderAlpha)
            }
        ),
        interactionSource = interactionSource
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(shape),
            contentAlignment = Alignment.Center
        ) {
            // Nothing is drawn until a bitmap is available. Crop scaling fills the whole tile and
            // trims whatever overflows the rect's ratio.
            bitmap?.let { imageBitmap ->
                Image(
                    bitmap = imageBitmap,
                    contentDescription = file.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
    }
}
