/*
 * Renders a horizontally scrollable strip of PDF result cards for the success state of the image
 * workbench. PdfResultFileTrack turns the result files and a pending count into gallery entries.
 * It then draws one fixed-size PdfResultTrackItem per entry and sends clicks back through
 * onSelectFile. An entry without a file shows a spinner and a placeholder label and cannot be
 * clicked. Selection belongs to the caller and arrives as selectedFile, while each item keeps its
 * own hover state, which only changes colors.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.ui.components.formatReadableFileSize
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import java.io.File

/** PDF 成功态结果轨道：结果文件居中排列，可横向滚动。 */
@Composable
internal fun PdfResultFileTrack(
    files: List<File>,
    selectedFile: File?,
    pendingCount: Int,
    onSelectFile: (File) -> Unit,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    val scrollState = rememberScrollState()
    // The entry list is rebuilt only when files or pendingCount change, not on every recomposition
    // such as one caused by scrolling or hovering.
    val entries = remember(files, pendingCount) {
        buildResultGalleryEntries(
            files = files,
            pendingCount = pendingCount,
        )
    }

    // The Box centers the row, so a short list sits in the middle of the track, and a list wider
    // than the track scrolls instead.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .horizontalScroll(scrollState)
                .padding(horizontal = tokens.layout.sectionGap),
            horizontalArrangement = Arrangement.spacedBy(
                tokens.layout.featureCardTitleGap,
                Alignment.CenterHorizontally,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            entries.forEach { entry ->
                val entryFile = entry.fileOrNull
                // Selection compares File objects with equals, which compares paths. An entry with
                // no file is never selected, even when selectedFile is null.
                val selected = entryFile != null && entryFile == selectedFile
                // The click lambda is remembered per entry file and callback, so items get the
                // same lambda instance across recompositions. The null check keeps a click on a
                // placeholder entry from reaching onSelectFile.
                val selectPdfResult = remember(entryFile, onSelectFile) {
                    {
                        if (entryFile != null) {
                            onSelectFile(entryFile)
                        }
                    }
                }
                PdfResultTrackItem(
                    file = entryFile,
                    selected = selected,
                    onClick = selectPdfResult,
                )
            }
        }
    }
}

/** Fixed-size PDF result navigator item with internal overflow protection. */
@Composable
private fun PdfResultTrackItem(
    file: File?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // For example, a file named report.pdf gives ".pdf" here. A file with no extension, or a null
    // file, gives an empty string, so no extension text is drawn.
    val extensionText = file?.extension?.takeIf { extension -> extension.isNotBlank() }?.let { extension -> ".$extension" }.orEmpty()
    // The name without its extension is shown when it is not blank, and the full name is used
    // otherwise. A null file, meaning a result that is still pending, shows the fixed placeholder
    // label.
    val fileName = file?.nameWithoutExtension?.takeIf { name -> name.isNotBlank() } ?: file?.name ?: "生成中"

    // The card keeps a fixed width and height whatever the file name, and the text inside handles
    // overflow. Clicks are disabled for a null file. The shared interactionSource supplies the
    // hover flag used by every color choice below.
    Surface(
        modifier = Modifier
            .width(ResultPdfTrackItemWidth)
            .height(ResultPdfTrackItemHeight),
        selected = selected,
        onClick = onClick,
        enabled = file != null,
        shape = MaterialTheme.shapes.small,
        color = when {
            // The selected state wins over hover, so a hovered item that is also selected keeps
            // the stronger selected alpha.
            selected -> colors.primaryContainer.copy(alpha = tokens.state.selectedContainerAlpha)
            isHovered -> colors.primaryContainer.copy(alpha = tokens.state.hoverContainerAlpha)
            else -> colors.surface
        },
        contentColor = if (selected || isHovered) {
            colors.onPrimaryContainer
        } else {
            colors.onSurface
        },
        border = BorderStroke(
            tokens.layout.dialogSurfaceBorderWidth,
            if (selected || isHovered) {
                colors.primary.copy(alpha = tokens.state.hoverBorderAlpha)
            } else {
                colors.outlineVariant.copy(alpha = tokens.state.weakBorderAlpha)
            },
        ),
        interactionSource = interactionSource,
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = tokens.layout.featureCardTitleGap),
            horizontalArrangement = Arrangement.spacedBy(tokens.layout.featureCardTitleGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon tile is slightly larger than the icon itself. Its filled primary color
            // marks the selected item even when that item is hovered.
            Surface(
                modifier = Modifier.size(tokens.layout.navigationIconSize + tokens.layout.featureCardDescriptionGap),
                shape = MaterialTheme.shapes.extraSmall,
                color = if (selected) {
                    colors.primary
                } else {
                    colors.surfaceContainerHigh
                },
                contentColor = if (selected) {
                    colors.onPrimary
                } else {
                    colors.primary
                },
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // A null file shows an indeterminate spinner in place of the document icon.
                    if (file == null) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(tokens.layout.navigationIconSize),
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Outlined.Description,
                            contentDescription = null,
                            modifier = Modifier.size(tokens.layout.navigationIconSize),
                        )
                    }
                }
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // With weight(1f, fill = false), the name takes only the width it needs but
                    // can shrink and end in an ellipsis. The extension text after it is not
                    // weighted, so a long name is cut while the extension stays fully visible.
                    Text(
                        text = fileName,
                        modifier = Modifier.weight(1f, fill = false),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    if (extensionText.isNotEmpty()) {
                        Text(
                            text = extensionText,
                            overflow = TextOverflow.Clip,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
                // The size is shown only for an existing regular file with a positive length. A
                // missing file, a directory, a zero-byte file or a null file all fall back to the
                // generic PDF label.
                Text(
                    text = file?.takeIf { resultFile -> resultFile.isFile }
                        ?.length()
                        ?.takeIf { fileSizeInBytes -> fileSizeInBytes > 0L }
                        ?.formatReadableFileSize()
                        ?: "PDF 文件",
                    color = if (selected || isHovered) {
                        colors.onPrimaryContainer.copy(alpha = tokens.state.navigationSecondaryContentAlpha)
                    } else {
                        colors.onSurfaceVariant
                    },
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
