/*
 * Builds the PDF-to-image preset. It has an inspector with format and long-edge settings and a
 * per-file page-count summary, a scrolling canvas that previews every page of every selected PDF,
 * and session accessors that turn the stored strings into usable values. The inspector loads page
 * counts with rememberPdfToImagePageCounts. It then writes a status and the fingerprint of the
 * current file list into transientValues. pdfToImageValidationError trusts that status only while
 * the stored fingerprint matches the files it reads itself, so a status from an older selection is
 * never used. The canvas sizes each page from its bitmap's aspect ratio and the caller's
 * canvasScale.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchNumberField
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOption
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOptionGrid
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchToolbarSection
import com.ixlatia.txgj.pc.feature.image.workbench.components.rememberResultPdfPreview
import com.ixlatia.txgj.pc.ui.components.formatReadableFileSize
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

/**
 * The ids "jpg" and "png" must match the values accepted by pdfToImageFormat; any other id would
 * be stored but read back as "jpg".
 */
internal val pdfToImageFormatOptions = listOf(
    ImageWorkbenchOption("jpg", "JPG", "质量 95"),
    ImageWorkbenchOption("png", "PNG", "无损输出"),
)

/**
 * Recomposes whenever pdfState changes. It publishes the page-count status for validation, then
 * renders the format grid, the long-edge field, the first validation error and the file summary
 * with an optional file list.
 */
@Composable
internal fun PdfToImageFeatureInspector(
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    val docs = context.pdfToImageSourceFiles()
    // counts is read by index in step with docs; entries can be null, and the code here treats a
    // null like an unreadable file.
    val pdfState = rememberPdfToImagePageCounts(docs)
    val pageCounts = pdfState.counts
    // Null counts are skipped, so counts [3, null, 5] give 8; the total is only shown once loading
    // is done and no file is invalid.
    val totalPages = pageCounts.filterNotNull().sum()
    val documentFingerprint = docs.pdfToImageSourceFingerprint()
    // Keyed on the fingerprint, so the file list collapses again whenever the selected files
    // change.
    var filesExpanded by remember(documentFingerprint) { mutableStateOf(false) }
    // A file counts as invalid when its path is in encryptedPaths or its count is null, zero or
    // negative; nothing is flagged while loading, so no failure is reported mid-read.
    val hasInvalidPdf = !pdfState.loading && docs.indices.any { index ->
        pdfState.encryptedPaths.contains(docs[index].absolutePath) ||
            (pageCounts.getOrNull(index) ?: 0) <= 0
    }
    // Publishes the page-count status together with the fingerprint it belongs to, for validation.
    LaunchedEffect(documentFingerprint, pdfState) {
        // Order decides the status: loading wins, then any encrypted file, then any null or
        // non-positive count; one encrypted file plus one failed file therefore gives "encrypted".
        state.transientValues["pdfToImagePageCountStatus"] = when {
            pdfState.loading -> "loading"
            pdfState.encryptedPaths.isNotEmpty() -> "encrypted"
            // With no files the list is empty and the status becomes "ready", but validation
            // rejects an empty selection before it reads the status.
            pageCounts.any { it == null || it <= 0 } -> "failed"
            else -> "ready"
        }
        // Written after the status; validation compares it with the fingerprint of the current
        // files, so a status left over from a previous selection reads as still loading.
        state.transientValues["pdfToImagePageCountFingerprint"] = documentFingerprint
    }
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(tokens.layout.editorInspectorSectionGap),
    ) {
        Column(
            modifier = Modifier
                .weight(1f, fill = true)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(bottom = tokens.layout.sectionGap),
            verticalArrangement = Arrangement.spacedBy(tokens.layout.editorInspectorSectionGap),
        ) {
            ImageWorkbenchToolbarSection(
                title = "输出格式",
            ) {
                ImageWorkbenchOptionGrid(
                    options = pdfToImageFormatOptions,
                    selectedId = state.pdfToImageFormat(),
                    onSelected = { format -> state.selectedValues["pdfToImageFormat"] = format },
                    columns = 2,
                    compact = true,
                )
            }
            ImageWorkbenchToolbarSection(
                title = "图片长边",
            ) {
                ImageWorkbenchNumberField(
                    label = "图片长边",
                    value = state.textValues["pdfLongEdgePx"].orEmpty(),
                    onValueChange = { value -> state.textValues["pdfLongEdgePx"] = value },
                    suffix = "px",
                    minValue = 800.0,
                    maxValue = 4200.0,
                    wheelStep = 100.0,
                )
            }
            // Hidden while loading, because validation would only report that page counts are
            // being read; afterwards it shows the first failing check.
            if (!pdfState.loading) state.pdfToImageValidationError(context)?.let { message ->
                Text(
                    text = message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(tokens.layout.featureCardTitleGap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = when {
                            // The summary uses the same precedence as the per-file rows: loading,
                            // then any invalid file, then the page total.
                            pdfState.loading -> "${docs.size} 个 PDF · 正在读取页数"
                            hasInvalidPdf -> "${docs.size} 个 PDF · 部分文件无法读取"
                            else -> "${docs.size} 个 PDF · $totalPages 页"
                        }
                        ,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier
                            .weight(1f)
                            .semantics { liveRegion = LiveRegionMode.Polite },
                    )
                    // The toggle only matters for valid files, because invalid ones are always
                    // listed.
                    if (docs.isNotEmpty()) TextButton(
                        onClick = { filesExpanded = !filesExpanded },
                    ) { Text(if (filesExpanded) "收起" else "文件列表") }
                }
                Column(verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap)) {
                    docs.forEachIndexed { index, file ->
                        val isEncrypted = pdfState.encryptedPaths.contains(file.absolutePath)
                        val pageCount = pageCounts.getOrNull(index)
                        val isInvalid = !pdfState.loading &&
                            (isEncrypted || (pageCount ?: 0) <= 0)
                        // While collapsed, only invalid files get a row, so their errors stay
                        // visible; expanding adds every valid file as well.
                        if (!filesExpanded && !isInvalid) return@forEachIndexed
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = MaterialTheme.shapes.small,
                            color = MaterialTheme.colorScheme.surfaceContainerLow,
                        ) {
                            Column(Modifier.padding(tokens.layout.featureCardVerticalPadding)) {
                                Text(
                                    text = file.name,
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Text(
                                    text = when {
                                        // Same order as the status: loading, then encrypted, then
                                        // any other unreadable file, then the page count.
                                        pdfState.loading -> "正在读取页数 · ${file.length().formatReadableFileSize()}"
                                        isEncrypted -> "加密 PDF 暂不支持 · ${file.length().formatReadableFileSize()}"
                                        isInvalid -> "读取 PDF 失败 · ${file.length().formatReadableFileSize()}"
                                        else -> "${pageCount} 页 · ${file.length().formatReadableFileSize()}"
                                    }
                                    ,
                                    color = if (isInvalid) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Any missing or unrecognised value falls back to "jpg"; the ids must stay in step with
 * pdfToImageFormatOptions.
 */
internal fun PresetImageFeatureSession.pdfToImageFormat(): String =
    selectedValues["pdfToImageFormat"].takeIf { it == "jpg" || it == "png" } ?: "jpg"

/**
 * Missing or non-numeric text gives 2400. Out-of-range numbers are clamped: "5000" gives 4200 and
 * "100" gives 800, where validation would reject both.
 */
internal fun PresetImageFeatureSession.pdfToImageLongEdgePx(): Int =
    textValues["pdfLongEdgePx"]?.toIntOrNull()?.coerceIn(800, 4200) ?: 2400

/**
 * Runs its checks in this order: empty selection, stale or missing fingerprint, page-count status,
 * then long edge. It returns the first message, or null when everything passes.
 */
internal fun PresetImageFeatureSession.pdfToImageValidationError(context: ImageWorkbenchContext): String? {
    val spacingDocs = context.pdfToImageSourceFiles()
    if (spacingDocs.isEmpty()) return "请先选择 PDF 文件"
    val fingerprint = spacingDocs.pdfToImageSourceFingerprint()
    // A missing fingerprint also fails this test, so the reading message shows until the
    // inspector's effect has run for these exact files.
    if (transientValues["pdfToImagePageCountFingerprint"] != fingerprint) {
        return "正在读取 PDF 页数"
    }
    when (transientValues["pdfToImagePageCountStatus"]) {
        "encrypted" -> return "加密 PDF 暂不支持，请解除密码后重试"
        "failed" -> return "请选择有效 PDF 文件"
        "ready" -> Unit
        else -> return "正在读取 PDF 页数"
    }
    val value = textValues["pdfLongEdgePx"]?.toIntOrNull()
    // The range is inclusive: "800" and "4200" pass, while "799", "abc" or an empty field fail.
    if (value == null || value !in 800..4200) return "请输入 800–4200px 的有效长边"
    return null
}

/**
 * Renders one sized preview per page of each selected PDF, scrolling vertically. It loads its own
 * page counts and previews, independent of the inspector.
 */
@Composable
internal fun PdfToImageWorkspaceCanvas(
    context: ImageWorkbenchContext,
    canvasScale: Float,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    val docs = context.pdfToImageSourceFiles()
    val pdfState = rememberPdfToImagePageCounts(docs)
    val pageCounts = pdfState.counts
    val scrollState = rememberScrollState()
    Box(
        modifier = modifier.background(colors.surfaceContainer),
        contentAlignment = Alignment.TopCenter,
    ) {
        if (docs.isEmpty()) {
            PdfToImageEmptyPreview(modifier = Modifier.fillMaxSize())
        } else {
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize().padding(tokens.layout.dialogPadding),
                contentAlignment = Alignment.TopCenter,
            ) {
                // Clamping to at least 1.dp keeps a zero-sized area out of the width calculation,
                // which divides by the ratio and scales by width.
                val availableWidth = maxWidth.coerceAtLeast(1.dp)
                val availableHeight = maxHeight.coerceAtLeast(1.dp)
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(scrollState),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(tokens.layout.editorInspectorSectionGap),
                ) {
                    docs.forEachIndexed { documentIndex, file ->
                        val preview = rememberResultPdfPreview(file)
                        // The page count comes first from the rendered preview pages, then from
                        // the loaded count, then falls back to 1. For example, an unrendered
                        // preview with a count of 12 gives 12 placeholders, and a file with
                        // neither still shows one box.
                        val pageCount = preview.pages.size.takeIf { it > 0 }
                            ?: pageCounts.getOrNull(documentIndex)?.takeIf { it > 0 } ?: 1
                        repeat(pageCount) { pageIndex ->
                            val page = preview.pages.getOrNull(pageIndex)
                            // The ratio is height over width. A missing bitmap, or a ratio that is
                            // infinite, NaN or not positive (e.g. a zero width), falls back to the
                            // default.
                            val pageHeightRatio = page?.let {
                                (it.height.toFloat() / it.width.toFloat()).takeIf {
                                    value -> value.isFinite() && value > 0f
                                }
                            } ?: 1.4142f
                            val pageWidth = pdfToImagePreviewPageWidth(
                                availableWidth = availableWidth,
                                availableHeight = availableHeight,
                                pageHeightRatio = pageHeightRatio,
                                canvasScale = canvasScale,
                            )
                            PdfToImagePagePreview(
                                documentName = file.name,
                                pageNumber = pageIndex + 1,
                                pageCount = pageCount,
                                page = page,
                                loading = preview.loading,
                                failed = preview.failed,
                                modifier = Modifier.size(width = pageWidth, height = pageWidth * pageHeightRatio),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The container turns white once a bitmap exists. The content is chosen in order: the bitmap, a
 * spinner while loading, or a placeholder that shows either a failure or the page label.
 */
@Composable
private fun PdfToImagePagePreview(
    documentName: String,
    pageNumber: Int,
    pageCount: Int,
    page: ImageBitmap?,
    loading: Boolean,
    failed: Boolean,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    val containerColor = if (page != null) Color.White else colors.surface
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.extraSmall,
        color = containerColor,
        contentColor = colors.onSurface,
        shadowElevation = tokens.layout.dialogEntryGap,
        border = BorderStroke(
            tokens.layout.editorCropperBorderWidth,
            colors.outlineVariant.copy(alpha = tokens.state.weakBorderAlpha),
        ),
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            when {
                page != null -> Image(
                    bitmap = page,
                    contentDescription = "$documentName，第 $pageNumber/$pageCount 页",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
                loading -> CircularProgressIndicator(Modifier.size(tokens.layout.navigationIconSize))
                else -> PdfToImagePageLoadFailed(
                    pageNumber = pageNumber,
                    pageCount = pageCount,
                    failed = failed,
                    modifier = Modifier.padding(tokens.layout.dialogPadding),
                )
            }
        }
    }
}

private fun pdfToImagePreviewPageWidth(
    availableWidth: Dp,
    availableHeight: Dp,
    pageHeightRatio: Float,
    canvasScale: Float,
): Dp {
    // Fits the page inside the available area, then applies the canvas scale without exceeding the width.
    val heightFitWidth = availableWidth.coerceAtMost(availableHeight / pageHeightRatio)
    // Example: a 600×800 area with ratio 1.4142 gives min(600, 565.7) = 565.7; canvasScale 0.5
    // gives 282.8, while scale 2 gives 1131.4, which is capped at 600.
    return (heightFitWidth * canvasScale).coerceAtMost(availableWidth)
}

/**
 * Reached when there is no bitmap and the preview is not loading; failed picks the error text,
 * otherwise it shows "page n/total" as a placeholder.
 */
@Composable
private fun PdfToImagePageLoadFailed(
    pageNumber: Int,
    pageCount: Int,
    failed: Boolean,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardVerticalPadding),
    ) {
        Icon(
            Icons.Outlined.Description,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = colors.onSurfaceVariant.copy(alpha = tokens.state.placeholderAlpha),
        )
        Text(
            text = if (failed) "PDF 页面加载失败" else "第 $pageNumber/$pageCount 页",
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Shown instead of the page column when no PDF is selected.
 */
@Composable
private fun PdfToImageEmptyPreview(modifier: Modifier) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Text(
            text = "选择 PDF 后预览",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
