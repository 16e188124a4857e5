/*
 * Shows PDF results in the image workbench: a page-by-page preview of one chosen PDF above a
 * selectable track of result files, plus a compact card announcing a generated PDF.
 * PdfResultTrackPreview keeps the user's choice in remembered state, resolves it into an active
 * file and passes that to PdfResultPagePreview. PdfResultPagePreview reads loading, pages and
 * failed from rememberResultPdfPreview and shows a spinner, scaled pages in a vertical scroll, or
 * a placeholder. The file track below writes clicks back into the selection and appears only when
 * interaction is enabled. PdfResultPreview stands apart and is clickable only when a callback is
 * given.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import java.io.File

@Composable
fun PdfResultTrackPreview(
    files: List<File>,
    pendingCount: Int,
    modifier: Modifier,
    interactionEnabled: Boolean = true
) {
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    // Null means no explicit choice yet. The value is remembered across recompositions but is lost
    // when this composable leaves composition.
    var selectedFile by remember { mutableStateOf<File?>(null) }
    // An empty list makes this null, so the page preview then shows either the spinner or the
    // "waiting" placeholder.
    val defaultFile = files.firstOrNull()
    // Fall back to the first file when the selection is no longer in the list
    val activeFile = selectedFile?.takeIf { it in files } ?: defaultFile
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(tokens.layout.sectionGap),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The spinner is forced only while files are pending and none exist yet, so the first
        // finished file is previewed while the others are still pending. weight(1f) gives the
        // preview the height left after the divider and the fixed-height track.
        PdfResultPagePreview(
            file = activeFile,
            loading = pendingCount > 0 && files.isEmpty(),
            modifier = Modifier.weight(1f).fillMaxWidth()
        )
        HorizontalDivider(color = colors.outlineVariant.copy(alpha = tokens.state.weakBorderAlpha))
        // The box keeps its fixed height even when the track is hidden, so the preview's height
        // does not change when interactionEnabled flips.
        Box(Modifier.fillMaxWidth().height(ResultPdfPreviewTrackHeight)) {
            if (interactionEnabled) {
                PdfResultFileTrack(
                    files = files,
                    selectedFile = activeFile,
                    pendingCount = pendingCount,
                    onSelectFile = { selectedFile = it },
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}

@Composable
private fun PdfResultPagePreview(
    file: File?,
    loading: Boolean,
    modifier: Modifier = Modifier
) {
    val tokens = txgjPcTokens()
    // Supplies the loading, pages and failed state that the branches below read for the current
    // file.
    val preview = rememberResultPdfPreview(file)
    val density = LocalDensity.current
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // return@Box skips the when block, so the outer pending state and the preview's own
        // loading both win over any pages or failure.
        if (loading || preview.loading) {
            CircularProgressIndicator(modifier = Modifier.size(tokens.layout.featureCardIconSize))
            return@Box
        }
        when {
            // Pages take precedence, so they are shown even if failed is also set. The else branch
            // covers a null file, or no pages without a failure.
            preview.pages.isNotEmpty() -> {
                BoxWithConstraints(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopCenter
                ) {
                    val scrollState = rememberScrollState()
                    // The shadow padding is removed from both sides. For example, 300dp with 12dp
                    // padding leaves 276dp. coerceAtLeast keeps a minimum width in very narrow
                    // boxes, even if that overflows.
                    val paddedWidth = maxWidth - tokens.layout.editorResultImageShadowPadding * 2
                    val contentWidth =
                        paddedWidth.coerceAtLeast(ResultSinglePreviewMinSize)
                    ImageWorkbenchVerticalScrollContainer(
                        scrollState = scrollState,
                        content = {
                            Column(
                                modifier = Modifier.padding(vertical = tokens.layout.editorResultImageShadowPadding),
                                verticalArrangement = Arrangement.spacedBy(tokens.layout.sectionGap),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                preview.pages.forEach { bitmap ->
                                    val naturalWidth = with(density) { bitmap.width.toFloat().toDp() }
                                    // The smallest of natural size, available width and the cap
                                    // wins, so pages are never scaled above their natural size.
                                    val width = minOf(naturalWidth, contentWidth, ResultPdfPreviewMaxWidth)
                                    // Clamping the height to 1 avoids dividing by zero for a
                                    // zero-height bitmap.
                                    val ratio = bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1)
                                    // Height follows the aspect ratio. A 1200×1600 bitmap has
                                    // ratio 0.75, so at a width of 400dp it is about 533dp tall.
                                    val height = width / ratio
                                    ImageWorkbenchResultImageSurface(
                                        bitmap = bitmap,
                                        contentDescription = file?.name,
                                        modifier = Modifier.size(width = width, height = height)
                                    )
                                }
                            }
                        }
                    )
                }
            }

            // A failure without pages shows the file name, or a generic message when there is no
            // file.
            preview.failed -> PdfResultPreviewPlaceholder(
                title = "PDF 预览生成失败",
                subtitle = file?.name ?: "无法读取文件"
            )

            else -> PdfResultPreviewPlaceholder(
                title = "暂无 PDF 预览",
                subtitle = file?.name ?: "等待生成文件"
            )
        }
    }
}

@Composable
private fun PdfResultPreviewPlaceholder(
    title: String,
    subtitle: String
) {
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    // The column wraps its content and is centred by the parent Box's Center alignment.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap)
    ) {
        Icon(
            imageVector = Icons.Outlined.Description,
            contentDescription = null,
            modifier = Modifier.size(tokens.layout.featureCardIconSize),
            tint = colors.onSurfaceVariant.copy(alpha = tokens.state.placeholderAlpha)
        )
        // The title and subtitle are each held to one line with an ellipsis, so long file names
        // cannot grow the placeholder.
        Text(
            text = title,
            style = MaterialTheme.typography.titleSmall,
            color = colors.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = subtitle,
            style = MaterialTheme.typography.bodySmall,
            color = colors.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
internal fun PdfResultPreview(
    file: File,
    onPreviewFile: ((File) -> Unit)?
) {
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardTitleGap)
    ) {
        // The clickable modifier is added only when a callback exists, so without one the card
        // gives no click feedback.
        Surface(
            modifier = if (onPreviewFile == null) Modifier else Modifier.clickable { onPreviewFile(file) },
            shape = MaterialTheme.shapes.large,
            color = colors.primaryContainer.copy(alpha = tokens.state.hoverContainerAlpha),
            contentColor = colors.onPrimaryContainer,
            border = BorderStroke(
                tokens.layout.dialogSurfaceBorderWidth,
                colors.primary.copy(alpha = tokens.state.hoverBorderAlpha)
            )
        ) {
            Icon(
                imageVector = Icons.Outlined.Description,
                contentDescription = null,
                modifier = Modifier
                    .padding(tokens.layout.dialogPadding)
                    .size(tokens.layout.featureCardIconSize)
            )
        }
        // This fixed title sets maxLines but no overflow, so any excess is cut off without an
        // ellipsis.
        Text(
            text = "PDF 文件已生成",
            style = MaterialTheme.typography.titleMedium,
            color = colors.onSurface,
            maxLines = 1
        )
        // The file name is ellipsized to one line, unlike the title above.
        Text(
            text = file.name,
            style = MaterialTheme.typography.bodySmall,
            color = colors.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
