/*
 * Renders the result area of an image-processing workbench by picking one of several views: a PDF
 * track, an animated GIF, a gallery, a single fitted image, a single PDF, or a placeholder.
 * ImageWorkbenchResultPreview is the entry point. It inspects the file list and pending count,
 * hands a file to the bitmap loader only when a single still image could be shown, and delegates
 * to the first view whose condition matches. The single-image path fits the bitmap into the space
 * it is given without enlarging it, frames it in a bordered surface that can draw a checkerboard
 * under transparent pixels, and adds a name-and-size caption. A separate container pairs a
 * scrolling box with a desktop scrollbar that share one ScrollState.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.foundation.image.hasExtension
import com.ixlatia.txgj.pc.ui.components.rememberFileImageBitmap
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

import java.io.File

/**
 * 图片处理工作台的滚动区域。
 * 垂直滚动区域。
 */
@Composable
fun ImageWorkbenchVerticalScrollContainer(
    scrollState: ScrollState,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // The scrollbar is a sibling of the scrolling box, drawn over the content's right edge rather
    // than beside it. Because both use the same scrollState, the thumb tracks the content's
    // position.
    Box(
        modifier = modifier.fillMaxSize()
    ) {
        // Only this inner box scrolls, so content taller than the viewport is measured at full
        // height and revealed by scrolling.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState),
            contentAlignment = Alignment.TopCenter
        ) {
            content()
        }
        VerticalScrollbar(
            adapter = rememberScrollbarAdapter(scrollState),
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
        )
    }
}
/**
 * 工作台内展示单张结果图时使用的统一图片容器。
 */
@Composable
fun ImageWorkbenchResultImageSurface(
    bitmap: ImageBitmap,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    showTransparencyGrid: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    // The clickable modifier is added only when a callback exists, so a display-only surface gets
    // no click handling or ripple.
    Surface(
        modifier = if (onClick == null) modifier else modifier.clickable(onClick = onClick),
        shape = RectangleShape,
        color = colors.surface,
        contentColor = colors.onSurface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(
            width = tokens.layout.dialogSurfaceBorderWidth,
            color = colors.outlineVariant.copy(alpha = tokens.state.navigationDividerAlpha)
        )
    ) {
        // The grid is emitted before the image, so the image paints on top. Transparent pixels
        // then reveal the checkerboard, which fills the whole surface.
        Box(contentAlignment = Alignment.TopStart) {
            if (showTransparencyGrid) {
                ImageWorkbenchResultTransparencyGrid(Modifier.fillMaxSize())
            }
            Image(
                bitmap = bitmap,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * Draws alternating square cells in two theme colours across the full canvas. The draw lambda is
 * remembered against those colours, so it is rebuilt only when the theme changes them.
 */
@Composable
private fun ImageWorkbenchResultTransparencyGrid(modifier: Modifier = Modifier) {
    val lightColor = MaterialTheme.colorScheme.surface
    val darkColor = MaterialTheme.colorScheme.outlineVariant
    // Checkerboard drawn behind images with transparent pixels
    val drawGrid: DrawScope.() -> Unit = remember(lightColor, darkColor) {
        {
            // Cells are 12 dp converted to pixels. The one-pixel floor keeps the divisions below
            // from producing an unbounded count.
            val cellSize = 12.dp.toPx().coerceAtLeast(1f)
            // The extra row and column cover a partial cell at the edge. For example, a 30 px
            // height with 12 px cells gives 2 + 1 = 3 rows.
            val rowCount = (size.height / cellSize).toInt() + 1
            val columnCount = (size.width / cellSize).toInt() + 1
            for (row in 0 until rowCount) {
                for (column in 0 until columnCount) {
                    // Row-plus-column parity alternates the colours: cell (0,0) is light, (0,1) is
                    // dark and (1,1) is light again.
                    val color = if ((row + column) % 2 == 0) lightColor else darkColor
                    drawRect(
                        color = color,
                        topLeft = Offset(column * cellSize, row * cellSize),
                        size = Size(cellSize, cellSize)
                    )
                }
            }
        }
    }
    Canvas(
        modifier = modifier,
        onDraw = drawGrid
    )
}


/**
 * 工作台的结果预览分发器。
 */
@Composable
fun ImageWorkbenchResultPreview(
    files: List<File>,
    pendingCount: Int,
    usePdfTrackPreview: Boolean,
    singleImageCaptionPrefix: String?,
    showSingleImageTransparencyGrid: Boolean = false,
    onPreviewFile: ((File) -> Unit)?,
    modifier: Modifier
) {
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    val firstFile = files.firstOrNull()
    val firstPdf = firstFile?.takeIf { it.hasExtension("pdf") }
    val firstGif = firstFile?.takeIf { it.hasExtension("gif") }
    // The filtered PDF list is recomputed only when the files list changes, not on every
    // recomposition.
    val pdfFiles = remember(files) { files.filter { it.hasExtension("pdf") } }
    // A file is handed to the bitmap loader only when no PDF track is used, the finished and
    // pending results total at most one, and the first file is neither PDF nor GIF. For example,
    // one file with one pending result gives null, and the gallery is used instead.
    val previewFile = firstFile?.takeIf {
        !usePdfTrackPreview &&
            files.size + pendingCount <= 1 &&
            firstPdf == null &&
            firstGif == null
    }
    val previewBitmap = rememberFileImageBitmap(previewFile)
    Box(
        modifier = modifier.padding(tokens.layout.sectionGap),
        contentAlignment = Alignment.Center
    ) {
        // The first matching branch wins, so order matters. The GIF branch precedes the gallery:
        // one GIF with two results pending still shows the GIF with a spinner, even though the
        // gallery condition is also true.
        when {
            // The track preview takes every PDF in the list and is interactive only when a preview
            // callback is supplied.
            usePdfTrackPreview -> PdfResultTrackPreview(
                files = pdfFiles,
                pendingCount = pendingCount,
                modifier = Modifier.fillMaxSize(),
                interactionEnabled = onPreviewFile != null
            )

            firstGif != null && files.size <= 1 -> GifResultPreview(
                file = firstGif,
                showProgress = pendingCount > 0,
                onPreviewFile = onPreviewFile,
                modifier = Modifier.fillMaxSize()
            )

            files.size + pendingCount > 1 -> ImageWorkbenchResultGallery(
                files = files,
                pendingCount = pendingCount,
                onPreviewFile = onPreviewFile,
                modifier = Modifier.fillMaxSize()
            )

            // This branch is reached only when the total is at most one. The bitmap can still be
            // null, for example while loading, and then later branches apply.
            previewBitmap != null && firstFile != null -> ImageWorkbenchSingleImageResultPreview(
                file = firstFile,
                bitmap = previewBitmap,
                captionPrefix = singleImageCaptionPrefix,
                showTransparencyGrid = showSingleImageTransparencyGrid,
                onPreviewFile = onPreviewFile,
                modifier = Modifier.fillMaxSize()
            )

            // This branch handles a single PDF when the track preview is off. Because firstPdf
            // comes from the first file only, a PDF elsewhere in the list is not considered here.
            firstPdf != null -> PdfResultPreview(firstPdf, onPreviewFile)

            else -> Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap)
            ) {
                // In the fallback, a spinner replaces the placeholder icon while results are still
                // pending.
                if (pendingCount > 0) {
                    CircularProgressIndicator(modifier = Modifier.size(tokens.layout.featureCardIconSize))
                } else {
                    Icon(
                        imageVector = Icons.Outlined.PhotoLibrary,
                        contentDescription = null,
                        modifier = Modifier.size(tokens.layout.featureCardIconSize),
                        tint = colors.onSurfaceVariant.copy(alpha = tokens.state.placeholderAlpha)
                    )
                }
                // The text shows the pending message first, then the first file's name, and only
                // when there are no files the "no previewable result" message.
                Text(
                    text = if (pendingCount > 0) "正在生成预览" else firstFile?.name ?: "未生成可预览的结果",
                    color = colors.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall
                )
                // The button appears only when nothing is pending, a file exists and a callback
                // was given. Those checks also let the lambda call the non-null callback.
                if (pendingCount == 0 && firstFile != null && onPreviewFile != null) {
                    val clickFile = firstFile
                    // Keying on the callback and the file keeps the lambda instance stable across
                    // recompositions.
                    val previewResult: () -> Unit = remember(onPreviewFile, clickFile) {
                        { onPreviewFile(clickFile) }
                    }
                    TextButton(
                        onClick = previewResult
                    ) {
                        Text("预览结果")
                    }
                }
            }
        }
    }
}

/**
 * 图片处理单张结果的居中预览布局。
 */
@Composable
fun ImageWorkbenchSingleImageResultPreview(
    file: File,
    bitmap: ImageBitmap,
    captionPrefix: String? = null,
    showTransparencyGrid: Boolean = false,
    onPreviewFile: ((File) -> Unit)?,
    modifier: Modifier = Modifier
) {
    val tokens = txgjPcTokens()
    val density = LocalDensity.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardTitleGap),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // BoxWithConstraints exposes the maximum width and height for the fit calculation. The
        // weight gives the image all the height left after the caption.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // Pixel sizes are converted to dp, so at density 2 a 400 px wide bitmap is 200 dp.
            val intrinsicWidth = with(density) { bitmap.width.toFloat().toDp() }
            val intrinsicHeight = with(density) { bitmap.height.toFloat().toDp() }
            // Capping at the intrinsic size means the image is never enlarged. The 1 dp floor
            // keeps the aspect ratio below from dividing by zero.
            val availableWidth = minOf(intrinsicWidth, maxWidth).coerceAtLeast(1.dp).value
            val availableHeight = minOf(intrinsicHeight, maxHeight).coerceAtLeast(1.dp).value
            // Height is floored at one pixel so a zero-height bitmap cannot cause division by
            // zero.
            val imageAspectRatio = bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1)
            val availableAspectRatio = availableWidth / availableHeight
            // A wider-than-box image is fit by width, otherwise by height. At density 1, an
            // 800×400 px bitmap in a 300×300 dp box becomes 300×150 dp; a 400×800 px bitmap
            // becomes 150×300 dp.
            val imageSize = if (imageAspectRatio >= availableAspectRatio) {
                DpSize(
                    width = availableWidth.dp,
                    height = (availableWidth / imageAspectRatio).dp
                )
            } else {
                DpSize(
                    width = (availableHeight * imageAspectRatio).dp,
                    height = availableHeight.dp
                )
            }
            val clickFile = file
            // With no callback, the surface receives null and is not clickable.
            val clickAction: (() -> Unit)? = if (onPreviewFile == null) {
                null
            } else {
                remember(onPreviewFile, clickFile) { { onPreviewFile(clickFile) } }
            }
            ImageWorkbenchResultImageSurface(
                bitmap = bitmap,
                contentDescription = file.name,
                modifier = Modifier.size(imageSize.width, imageSize.height),
                showTransparencyGrid = showTransparencyGrid,
                onClick = clickAction
            )
        }
        ImageWorkbenchResultPreviewCaption(
            file = file,
            bitmap = bitmap,
            captionPrefix = captionPrefix,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Shows two centred, single-line texts under the image: the file name, and below it the pixel
 * dimensions.
 */
@Composable
private fun ImageWorkbenchResultPreviewCaption(
    file: File,
    bitmap: ImageBitmap,
    captionPrefix: String?,
    modifier: Modifier = Modifier
) {
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = file.name,
            color = colors.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelMedium
        )
        // The result is either "prefix · W×H px" or just "W×H px". The dimensions are the bitmap's
        // pixels, not its displayed size.
        Text(
            text = captionPrefix?.let { "$it · ${bitmap.width}×${bitmap.height} px" }
                ?: "${bitmap.width}×${bitmap.height} px",
            color = colors.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Plays the GIF result frame by frame; the spinner shows while frames load or more results are
 * pending.
 */
@Composable
private fun GifResultPreview(
    file: File,
    showProgress: Boolean,
    onPreviewFile: ((File) -> Unit)?,
    modifier: Modifier = Modifier
) {
    val tokens = txgjPcTokens()
    val preview = rememberResultGifPreview(file)
    val frame = rememberResultGifFrame(file, preview)
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Each frame is shown through the single-image layout without a caption prefix or
        // transparency grid. Nothing is drawn until a frame is available.
        if (frame != null) {
            ImageWorkbenchSingleImageResultPreview(
                file = file,
                bitmap = frame,
                onPreviewFile = onPreviewFile,
                modifier = Modifier.fillMaxSize()
            )
        }
        // While a frame is visible, the spinner sits in the top-end corner so it does not cover
        // the image. With no frame, it is centred.
        if (showProgress || preview.loading) {
            CircularProgressIndicator(
                modifier = Modifier
                    .align(if (frame != null) Alignment.TopEnd else Alignment.Center)
                    .size(tokens.layout.featureCardIconSize)
            )
        }
    }
}
