/*
 * Lays out result images as a grid of fixed-width tiles sized to the available width, with pending
 * work shown as extra tiles. The gallery turns the width constraint and layout tokens into a
 * column count and a tile width. It then splits the entries from buildResultGalleryEntries into
 * rows and stacks them inside a vertical scroll container. Each tile shows a spinner for loading
 * entries, the decoded bitmap when there is one, or a placeholder icon, with a one-line caption
 * below. A tap on a tile that has a file passes that file to the optional callback.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.ui.components.rememberFileImageBitmap
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import java.io.File

@Composable
fun ImageWorkbenchResultGallery(
    files: List<File>,
    pendingCount: Int,
    onPreviewFile: ((File) -> Unit)?,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    // Pending slots count toward the total, so placeholders take part in choosing the column count
    // just like finished files.
    val totalItems = files.size + pendingCount
    BoxWithConstraints(
        modifier = modifier,
        contentAlignment = Alignment.TopCenter,
    ) {
        val spacing = tokens.layout.sectionGap
        val preferredMinItemWidth = tokens.layout.editorResultGalleryMinItemSize
        val preferredMaxItemWidth = tokens.layout.editorResultGalleryMaxItemSize
        // At most three columns, limited by the item count and the available width.
        val maxColumnsByContent = totalItems.coerceAtMost(3)
        // Adding one spacing to both sides accounts for the n-1 gaps between n items: with
        // maxWidth 500dp, spacing 16dp and a minimum of 150dp, 516 / 166 = 3.1, which truncates to
        // 3 columns.
        val maxColumnsByWidth = ((maxWidth + spacing) / (preferredMinItemWidth + spacing)).toInt().coerceAtLeast(1)
        // With no files and no pending items, maxColumnsByContent is 0. The floor of 1 keeps the
        // later division and chunked valid, since chunked rejects a size of zero.
        val columnCount = minOf(maxColumnsByContent, maxColumnsByWidth).coerceAtLeast(1)
        // The gaps are subtracted and the rest is shared out: (500 - 2 * 16) / 3 = 156dp. That is
        // then capped at the preferred maximum, and the 1dp floor keeps the width positive on very
        // narrow layouts.
        val itemWidth = ((maxWidth - spacing * (columnCount - 1)) / columnCount)
            .coerceIn(1.dp, preferredMaxItemWidth)
        // Rows are rebuilt only when files, pendingCount or columnCount change. chunked yields
        // lists of at most columnCount entries, and the last row may be shorter.
        val rows = remember(files, pendingCount, columnCount) {
            buildResultGalleryEntries(files = files, pendingCount = pendingCount).chunked(columnCount)
        }
        val scrollState = rememberScrollState()
        ImageWorkbenchVerticalScrollContainer(
            scrollState = scrollState,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(spacing),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                rows.forEach { rowItems ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(spacing),
                        verticalAlignment = Alignment.Top,
                    ) {
                        rowItems.forEach { item ->
                            ImageWorkbenchResultGalleryItem(
                                item = item,
                                itemWidth = itemWidth,
                                onPreviewFile = onPreviewFile,
                            )
                        }
                        // Fills a short last row with blank spacers of tile width. Without them
                        // the parent Column would center that row, and its tiles would not line up
                        // with the columns above.
                        repeat(columnCount - rowItems.size) {
                            Spacer(modifier = Modifier.width(itemWidth))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ImageWorkbenchResultGalleryItem(
    item: ImageWorkbenchResultGalleryEntry,
    itemWidth: Dp,
    onPreviewFile: ((File) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val tokens = txgjPcTokens()
    val colorScheme = MaterialTheme.colorScheme
    // A null previewFile turns off the click handler and switches the caption to its fallback
    // label.
    val previewFile = item.fileOrNull
    // Decoding is capped at 640 pixels on the long edge. A null result makes a non-loading tile
    // fall through to the placeholder icon.
    val bitmap = rememberFileImageBitmap(previewFile, maxLongEdgePixels = 640)
    // Gives a 4:3 preview box; a 156dp tile is 117dp tall.
    val previewHeight = itemWidth * 0.75f

    Column(
        modifier = modifier.width(itemWidth),
        verticalArrangement = Arrangement.spacedBy(ResultPreviewCaptionGap),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Surface(
            modifier = Modifier
                .width(itemWidth)
                .height(previewHeight)
                .then(
                    if (previewFile != null && onPreviewFile != null) {
                        // The click is attached only when both a file and a callback exist.
                        // Otherwise the plain Modifier leaves the tile inert.
                        Modifier.clickable { onPreviewFile(previewFile) }
                    } else {
                        Modifier
                    },
                ),
            shape = MaterialTheme.shapes.small,
            color = colorScheme.surfaceContainerLow,
            contentColor = colorScheme.onSurface,
            border = BorderStroke(
                width = tokens.layout.dialogSurfaceBorderWidth,
                color = colorScheme.outlineVariant.copy(alpha = tokens.state.navigationDividerAlpha),
            ),
        ) {
            // The loading check comes first, so a loading entry shows the spinner even if a bitmap
            // is available.
            if (item is ImageWorkbenchResultGalleryEntry.LoadingEntry) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(tokens.layout.navigationIconSize),
                    )
                }
            } else if (bitmap != null) {
                // Fit scales the whole image into the 4:3 box without cropping, which leaves empty
                // bands when the aspect ratios differ.
                Image(
                    bitmap = bitmap,
                    contentDescription = previewFile?.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            } else {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.PhotoLibrary,
                        contentDescription = null,
                        modifier = Modifier.size(tokens.layout.navigationIconSize),
                        tint = colorScheme.onSurfaceVariant.copy(alpha = tokens.state.placeholderAlpha),
                    )
                }
            }
        }

        // Without a file, the caption shows a fixed in-progress label. The single line with
        // ellipsis keeps every caption the same height, so tiles in a row stay aligned.
        Text(
            text = previewFile?.name ?: "处理中",
            modifier = Modifier.fillMaxWidth(),
            color = colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
