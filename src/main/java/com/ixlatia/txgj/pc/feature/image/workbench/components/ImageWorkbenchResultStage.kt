/*
 * Lays out the image workbench's result stage, which shows a preview of output files next to or
 * above a summary panel, or the summary alone for print results. It works out which files to
 * preview and how many pending slots to show from the context's completion info and export
 * progress. It passes these to the preview along with caption and transparency-grid settings taken
 * from the feature definition. The summary receives the callbacks for opening the output directory
 * and a record's details. The available width decides the arrangement on each layout pass.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchResultKind
import com.ixlatia.txgj.pc.foundation.image.hasExtension
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

import java.io.File

import kotlin.comparisons.minOf

@Composable
fun ImageWorkbenchResultStage(
    context: ImageWorkbenchContext,
    definition: ImageWorkbenchFeatureDefinition,
    featureState: ImageFeatureSession,
    actions: ImageWorkbenchActions,
    onOpenOutputDirectory: (File) -> Unit,
    onOpenRecordDetail: (Long) -> Unit,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    val colorScheme = MaterialTheme.colorScheme
    val completionInfo = context.completionInfo
    // The total comes from export progress while progress exists, and from outputCount otherwise.
    // The processed count falls back to 0, so before any progress arrives every expected output
    // counts as pending.
    val completedCount = context.exportProgress?.totalCount ?: context.outputCount
    val processedCount = context.exportProgress?.completedCount ?: 0
    val resourceKind = definition.presentation.resultKind
    val isPrintResult = resourceKind == ImageWorkbenchResultKind.Print
    val isImageToPdfResult = resourceKind == ImageWorkbenchResultKind.ImageToPdf
    val isPdfToImageResult = resourceKind == ImageWorkbenchResultKind.PdfToImage
    val isGifResult = resourceKind == ImageWorkbenchResultKind.Gif
    // Saved files (only GIFs for the GIF maker); before any completion the selected file is previewed instead.
    val resultFiles = completionInfo?.savedFiles
        ?.let { files -> if (isGifResult) files.filter { it.hasExtension("gif") } else files }
        ?.ifEmpty { null }
        ?: if (completionInfo == null && !context.isExecuting && !isPrintResult && !isPdfToImageResult) listOfNotNull(context.selectedFile) else emptyList()

    // While executing, the pending slots are the outputs not yet done, with a minimum of one. For
    // example, a total of 5 with 2 done gives 3 slots, and 5 of 5 done still gives 1. A GIF result
    // always shows a single slot.
    val pendingPreviewCount = if (context.isExecuting) {
        if (isGifResult) 1 else (completedCount - processedCount).coerceAtLeast(1)
    } else {
        0
    }

    // Both panels are lambdas that take a Modifier, so each layout branch below can size them
    // differently.
    val resultSummaryContent: @Composable (Modifier) -> Unit = { panelModifier ->
        Surface(
            modifier = panelModifier,
            color = colorScheme.surface,
        ) {
            ImageWorkbenchResultSummary(
                context = context,
                definition = definition,
                onOpenOutputDirectory = onOpenOutputDirectory,
                onOpenRecordDetail = onOpenRecordDetail,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
    val resultPreviewCaption = definition.resultPreviewCaptionPrefix(featureState, context)
    val showTransparencyGrid = definition.resultPreviewShowsTransparencyGrid(featureState, context)

    // Preview clicks are turned off by passing a null callback whenever context.isBusy is true.
    val resultPreviewContent: @Composable (Modifier) -> Unit = { previewModifier ->
        ImageWorkbenchResultPreview(
            files = resultFiles,
            pendingCount = pendingPreviewCount,
            usePdfTrackPreview = isImageToPdfResult,
            singleImageCaptionPrefix = resultPreviewCaption,
            showSingleImageTransparencyGrid = showTransparencyGrid,
            onPreviewFile = actions.onPreviewFile.takeUnless { context.isBusy },
            modifier = previewModifier,
        )
    }

    Surface(
        modifier = modifier,
        color = colorScheme.surfaceContainer,
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // Splitting needs room for two inspector widths plus one gap. For example, a 320dp
            // inspector and a 16dp gap make the split start at 656dp.
            val splitThreshold = tokens.layout.editorInspectorWidth * 2 + tokens.layout.sectionGap
            val shouldSplit = maxWidth >= splitThreshold
            if (isPrintResult) {
                // Print results show no preview. The summary is centred and capped at the
                // inspector width, and it shrinks to maxWidth when the space is narrower.
                resultSummaryContent(
                    Modifier
                        .width(minOf(maxWidth, tokens.layout.editorInspectorWidth))
                        .fillMaxHeight()
                        .align(Alignment.Center),
                )
            } else if (shouldSplit) {
                // In the wide layout the summary has a fixed width and the preview takes all the
                // remaining width.
                Row(modifier = Modifier.fillMaxSize()) {
                    resultPreviewContent(Modifier.weight(1f).fillMaxHeight())
                    VerticalDivider(color = colorScheme.outlineVariant)
                    resultSummaryContent(Modifier.width(tokens.layout.editorInspectorWidth).fillMaxHeight())
                }
            } else {
                // The narrow layout stacks the panels, giving the preview 1.3 parts of the height
                // to the summary's 1, which is roughly 57% to 43%.
                Column(modifier = Modifier.fillMaxSize()) {
                    resultPreviewContent(Modifier.weight(1.3f).fillMaxWidth())
                    HorizontalDivider(color = colorScheme.outlineVariant)
                    resultSummaryContent(Modifier.weight(1f).fillMaxWidth())
                }
            }
        }
    }
}
