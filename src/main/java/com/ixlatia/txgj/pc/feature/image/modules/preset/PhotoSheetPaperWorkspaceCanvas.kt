/*
 * Renders a photo-sheet paper preview in the workspace. The paper's millimetre size is fitted into
 * the viewport, with padding and zoom, to get a pixel-per-millimetre scale. Each layout tile is
 * then placed by scaling its millimetre rect, and cut lines are drawn with that same scale. Tiles
 * are cut to the requested copy count before both the photos and the cut lines use them, so the
 * two stay aligned. Each tile shows the committed crop bitmap if there is one, otherwise the
 * file's own bitmap.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset

import com.ixlatia.txgj.image.PhotoSheetLayoutSpec
import com.ixlatia.txgj.image.PhotoSheetParameters
import com.ixlatia.txgj.image.PhotoSheetTileRect
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.ui.components.rememberFileImageBitmap
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

import java.io.File

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * 功能：作为独立中心工作区渲染证件照排版纸张，按排版坐标绘制各张照片，并可叠加裁切线。
 */
@Composable
internal fun PhotoSheetPaperWorkspaceCanvas(
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext,
    cropSession: ImageWorkbenchCropSession,
    paperZoom: Float,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    val colorScheme = MaterialTheme.colorScheme
    // The selected file wins, then the first source file; with neither, no photos are drawn,
    // though cut lines can still appear.
    val sourceFile = context.selectedFile ?: context.sourceFiles.firstOrNull()
    val paperSize = state.photoSheetPaperSize()
    // Only the first photoSheetRequestedCopies() tiles are kept; with no layout, an empty spec
    // makes both the tile loop and the cut-line overlay draw nothing.
    val renderLayout = state.photoSheetLayoutOrNull()
        ?.let { it.copy(it.tiles.take(state.photoSheetRequestedCopies())) }
        ?: PhotoSheetLayoutSpec(emptyList())
    // Only the exact value "2" turns on per-tile rotation; any other or missing value draws photos
    // unrotated.
    val useRotatedSource = state.selectedValues["orientation"] == "2"
    val verticalScrollState: ScrollState = rememberScrollState()

    BoxWithConstraints(
        modifier = modifier.background(colorScheme.surfaceContainer),
        contentAlignment = Alignment.TopCenter,
    ) {
        val density = LocalDensity.current
        val viewportWidthPx = with(density) { maxWidth.toPx() }
        val viewportHeightPx = with(density) { maxHeight.toPx() }
        val paddingPx = with(density) { tokens.layout.dialogPadding.toPx() }
        // Paper millimetres go in as the content size, so canvas.scale converts millimetres to
        // pixels for every tile and line below.
        val canvas = fitPresetCanvas(
            viewportWidthPx = viewportWidthPx,
            viewportHeightPx = viewportHeightPx,
            contentPaddingPx = paddingPx,
            contentWidth = paperSize.widthMm.toFloat(),
            contentHeight = paperSize.heightMm.toFloat(),
            zoom = paperZoom,
        )
        val canvasWidth = with(density) { canvas.widthPx.toDp() }
        val canvasHeight = with(density) { canvas.heightPx.toDp() }
        // Only vertical scrolling is set up, so a zoomed paper taller than the viewport can be
        // scrolled, while width has no scroll.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(verticalScrollState)
                .padding(tokens.layout.dialogPadding),
            contentAlignment = Alignment.TopCenter,
        ) {
            Surface(
                modifier = Modifier.size(canvasWidth, canvasHeight),
                shape = MaterialTheme.shapes.extraSmall,
                color = androidx.compose.ui.graphics.Color.White,
                contentColor = colorScheme.onSurface,
                shadowElevation = tokens.layout.dialogEntryGap,
                border = androidx.compose.foundation.BorderStroke(
                    tokens.layout.editorCropperBorderWidth,
                    colorScheme.outlineVariant.copy(alpha = tokens.state.weakBorderAlpha),
                ),
            ) {
                // The tiles are composed first and the overlay last, so cut lines paint on top of
                // the photos.
                Box {
                    sourceFile?.let { file ->
                        val bitmap = cropSession.committedCropBitmap(file) ?: rememberFileImageBitmap(file)
                        renderLayout.tiles.forEach { rect ->
                            PhotoSheetPaperTile(
                                file = file,
                                bitmap = bitmap,
                                rect = rect,
                                scale = canvas.scale,
                                rotatePhoto = useRotatedSource,
                            )
                        }
                    }
                    // The cut-line overlay is skipped entirely unless the session flag is set.
                    if (state.photoSheetShowCutLines()) {
                        PhotoSheetCutLineOverlay(
                            layout = renderLayout,
                            lineInsetMm = PhotoSheetParameters.resolveLineMarginMm(
                                state.textValues["lineMarginMmText"],
                            ),
                            scale = canvas.scale,
                            color = photoSheetLineColor(state),
                            lineStyle = state.selectedValues["lineStyle"] ?: "DASHED",
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun PhotoSheetPaperTile(
    file: java.io.File,
    bitmap: ImageBitmap?,
    rect: PhotoSheetTileRect,
    scale: Float,
    rotatePhoto: Boolean,
) {
    val density = LocalDensity.current
    // Millimetre positions are rounded to whole pixels; for example xMm 10 at scale 3.78 gives
    // 37.8, which rounds to 38.
    val x = (rect.xMm * scale).roundToInt()
    val y = (rect.yMm * scale).roundToInt()
    // Clamping to at least 1 px keeps very small or zero-size tiles from getting an empty size.
    val width = max(1, (rect.widthMm * scale).roundToInt())
    val height = max(1, (rect.heightMm * scale).roundToInt())
    Surface(
        modifier = Modifier
            .offset { IntOffset(x, y) }
            .size(
                with(density) { width.toDp() },
                with(density) { height.toDp() },
            ),
        shape = MaterialTheme.shapes.extraSmall,
        color = androidx.compose.ui.graphics.Color.White,
    ) {
        // With no bitmap, the tile stays a blank white surface.
        if (bitmap != null) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // When rotating, the image is laid out with width and height swapped and then
                // turned -90 degrees, so it covers the tile again. For example, a 100×140 tile
                // gets a 140×100 image, which shows as 100×140 after rotation. requiredSize
                // ignores the tile's constraints, and Crop fills that box.
                Image(
                    bitmap = bitmap,
                    contentDescription = file.name,
                    modifier = Modifier
                        .requiredSize(
                            width = with(density) { (if (rotatePhoto) height else width).toDp() },
                            height = with(density) { (if (rotatePhoto) width else height).toDp() },
                        )
                        .graphicsLayer(
                            rotationZ = if (rotatePhoto) -90f else 0f,
                        ),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}

@Composable
private fun PhotoSheetCutLineOverlay(
    layout: PhotoSheetLayoutSpec,
    lineInsetMm: Double,
    scale: Float,
    color: androidx.compose.ui.graphics.Color,
    lineStyle: String,
) {
    val tokens = txgjPcTokens()
    Canvas(modifier = Modifier.fillMaxSize()) {
        val strokeWidth = tokens.layout.editorCropperBorderWidth.toPx()
        // A null pattern leaves strokeEffect null, so lines draw solid.
        val dashPattern = PhotoSheetParameters.lineDashPattern(lineStyle)
        val strokeEffect = dashPattern?.let { pattern ->
            androidx.compose.ui.graphics.PathEffect.dashPathEffect(pattern, 0f)
        }
        // The inset moves each line outward from the tile edge by lineInsetMm, scaled to pixels.
        val insetPx = lineInsetMm.toFloat() * scale
        // Each tile adds its left and right edges; distinct() drops exact repeats from tiles
        // sharing a column. For example, x 5 mm, width 35 mm, scale 2 and inset 1 mm give lines at
        // 8 and 82 px. Each line spans the full paper height.
        val xs = layout.tiles.flatMap { rect ->
            listOf(rect.xMm.toFloat() * scale - insetPx, (rect.xMm + rect.widthMm).toFloat() * scale + insetPx)
        }.distinct()
        xs.forEach { x ->
            drawLine(color, Offset(x, 0f), Offset(x, size.height), strokeWidth, pathEffect = strokeEffect)
        }
        // Horizontal lines are built the same way from top and bottom edges and span the full
        // paper width.
        val ys = layout.tiles.flatMap { rect ->
            listOf(rect.yMm.toFloat() * scale - insetPx, (rect.yMm + rect.heightMm).toFloat() * scale + insetPx)
        }.distinct()
        ys.forEach { y ->
            drawLine(color, Offset(0f, y), Offset(size.width, y), strokeWidth, pathEffect = strokeEffect)
        }
    }
}

private fun photoSheetLineColor(state: PresetImageFeatureSession): androidx.compose.ui.graphics.Color {
    // A missing or blank lineColor falls back to "#AAAAAA" before it is converted to a colour.
    val colorText = state.textValues["lineColor"] ?: ""
    return (colorText.ifBlank { "#AAAAAA" }).toPhotoSheetColor()
}
