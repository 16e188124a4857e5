/*
 * Draws a framed preview of the GIF canvas for the image workbench. The main composable sizes a
 * frame from the canvas's width-to-height ratio, then chooses what goes inside it: an empty-state
 * prompt when there is no file, a labelled tile for video files, the bitmap (the override first,
 * otherwise the one loaded from the file), or a loading indicator when there is no bitmap yet. A
 * one-line caption is drawn over the frame only when a bitmap exists, the text is not blank and
 * the position is not "none". The two private composables draw that caption and the video tile.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.foundation.image.isSupportedVideoFile
import com.ixlatia.txgj.pc.ui.components.rememberFileImageBitmap
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import java.io.File

/**
 * 功能：封装 GIF 预览画布组件。
 * 入参：file 表示文件，bitmapOverride 表示优先显示的位图，canvasSize 表示画布画幅，backgroundColor 表示背景色，fitMode 表示适配画面，text 表示文本，textPosition 表示文本位置，modifier 表示应用到组件的装饰器。
 * 出参：无返回值。
 */
@Composable
fun ImageWorkbenchGifPreviewCanvas(
    file: File?,
    bitmapOverride: ImageBitmap?,
    canvasSize: IntSize,
    backgroundColor: Color,
    fitMode: String,
    text: String,
    textPosition: String,
    modifier: Modifier
) {
    val tokens = txgjPcTokens()
    val colorScheme = MaterialTheme.colorScheme
    // Float division, so 1920x1080 gives about 1.78 and 1080x1920 about 0.56; a zero height gives
    // Infinity or NaN here rather than throwing.
    val aspectRatio = canvasSize.width.toFloat() / canvasSize.height
    // Video files are not decoded as bitmaps; they get a placeholder frame instead.
    val imageFile = file?.takeUnless { it.isSupportedVideoFile() }
    // For video files imageFile is null, so the loader is handed null in that case as well as when
    // no file is chosen.
    val fileBitmap = rememberFileImageBitmap(imageFile)
    // The override wins even when a file bitmap has loaded, so a bitmap passed in by the caller
    // replaces the file's own pixels.
    val previewBitmap = bitmapOverride ?: fileBitmap

    Box(
        modifier = modifier
            .clipToBounds()
            .background(colorScheme.surfaceContainer),
        contentAlignment = Alignment.Center
    ) {
        // A landscape or square ratio such as 1.78 takes 54% of the container width and derives
        // the height from it. A portrait ratio such as 0.56 takes 66% of the height instead, which
        // keeps tall canvases from overflowing vertically.
        val frameModifier = if (aspectRatio >= 1f) {
            Modifier
                .fillMaxWidth(0.54f)
                .aspectRatio(aspectRatio)
        } else {
            Modifier
                .fillMaxHeight(0.66f)
                .aspectRatio(aspectRatio)
        }
        val shape = MaterialTheme.shapes.medium

        Surface(
            modifier = frameModifier,
            shape = shape,
            color = backgroundColor,
            contentColor = colorScheme.onSurface,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(
                tokens.layout.editorCropperBorderWidth,
                colorScheme.primary.copy(alpha = tokens.state.navigationDividerAlpha)
            )
        ) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // Branch order matters. The null check comes first, so later branches can use file
                // as non-null. The video check comes before the bitmap check, so a video file
                // shows its tile even when bitmapOverride is set.
                when {
                    file == null -> Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(tokens.layout.sectionGap),
                        contentAlignment = Alignment.Center
                    ) {
                        Surface(
                            shape = MaterialTheme.shapes.large,
                            color = colorScheme.surface.copy(alpha = 0.94f),
                            contentColor = colorScheme.onSurface,
                            tonalElevation = tokens.layout.featureCardDescriptionGap
                        ) {
                            Box(
                                modifier = Modifier.padding(
                                    horizontal = tokens.layout.sectionGap,
                                    vertical = tokens.layout.featureCardTitleGap
                                ),
                                contentAlignment = Alignment.TopStart
                            ) {
                                ImageWorkbenchCanvasPlaceholder("添加素材后预览 GIF")
                            }
                        }
                    }

                    file.isSupportedVideoFile() -> ImageWorkbenchGifPreviewVideoFrame(file)
                    // Only the exact string "cover" crops to fill the frame. Every other fitMode
                    // value, including unknown ones, fits the whole image inside the frame.
                    previewBitmap != null -> Image(
                        bitmap = previewBitmap,
                        contentDescription = "GIF 帧预览：${file.name}",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = if (fitMode == "cover") ContentScale.Crop else ContentScale.Fit
                    )

                    else -> Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(tokens.layout.sectionGap),
                        contentAlignment = Alignment.Center
                    ) {
                        ImageWorkbenchCanvasLoading()
                    }
                }

                // The caption depends only on previewBitmap, not on the branch above, so with an
                // override it can also appear over the video tile. A 40-character caption is cut
                // to its first 28 characters before the overlay's own ellipsis applies.
                if (previewBitmap != null && text.isNotBlank() && textPosition != "none") {
                    ImageWorkbenchGifTextOverlay(
                        text = text.take(28),
                        position = textPosition
                    )
                }
            }
        }
    }
}

@Composable
/**
 * 功能：封装渲染 GIF 文本叠加层的反馈界面。
 * 入参：text 表示文本内容，position 表示选定或当前的位置。
 * 出参：无返回值。
 */
private fun BoxScope.ImageWorkbenchGifTextOverlay(
    text: String,
    position: String
) {
    // Only "top" and "center" are matched. Any other value, such as "bottom" or an unexpected
    // string, lands at the bottom centre; "none" never reaches here because the caller filters it
    // out.
    val alignment = when (position) {
        "top" -> Alignment.TopCenter
        "center" -> Alignment.Center
        else -> Alignment.BottomCenter
    }
    // White bold text with a semi-transparent black shadow offset by 2 px keeps the caption
    // readable over both light and dark frames. fillMaxWidth together with TextAlign.Center
    // centres the text horizontally within the aligned slot.
    Text(
        text = text,
        modifier = Modifier
            .align(alignment)
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 12.dp),
        color = Color.White,
        style = MaterialTheme.typography.titleLarge.copy(
            fontWeight = FontWeight.Bold,
            shadow = Shadow(
                color = Color.Black.copy(alpha = 0.68f),
                offset = Offset(2f, 2f),
                blurRadius = 1f
            )
        ),
        textAlign = TextAlign.Center,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * Stands in for a decoded frame when the file is a video: a movie icon, the file name cut to one
 * line and a fixed label, all tinted with the tertiary container colours so the tile reads
 * differently from image content.
 */
@Composable
private fun ImageWorkbenchGifPreviewVideoFrame(file: File) {
    val tokens = txgjPcTokens()
    val colorScheme = MaterialTheme.colorScheme
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorScheme.tertiaryContainer.copy(alpha = 0.46f)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.Outlined.Movie,
            contentDescription = null,
            modifier = Modifier.size(tokens.layout.featureCardIconSize),
            tint = colorScheme.onTertiaryContainer
        )
        Text(
            text = file.name,
            modifier = Modifier.padding(top = tokens.layout.featureCardTitleGap),
            color = colorScheme.onTertiaryContainer,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The secondary label uses a reduced alpha from the theme tokens, which sets it visually
        // below the file name above it.
        Text(
            text = "视频片段预览帧",
            modifier = Modifier.padding(top = tokens.layout.featureCardDescriptionGap),
            color = colorScheme.onTertiaryContainer.copy(alpha = tokens.state.navigationSecondaryContentAlpha),
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
