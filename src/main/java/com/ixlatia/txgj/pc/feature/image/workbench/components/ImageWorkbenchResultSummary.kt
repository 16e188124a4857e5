/*
 * Renders the completion summary panel of an image workbench feature from the shared workbench
 * context and the feature definition. A status block always comes first. The input count and
 * duration, the local output folder, and the list of failed files are added only after processing
 * has finished and the relevant data exists. Opening the folder and opening a record's details are
 * handed back to the caller through callbacks. The failure list starts collapsed and can be
 * expanded in place.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchFeatureDefinition
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

import java.io.File

@Composable
fun ImageWorkbenchResultSummary(
    context: ImageWorkbenchContext,
    definition: ImageWorkbenchFeatureDefinition,
    onOpenOutputDirectory: (File) -> Unit,
    onOpenRecordDetail: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val tokens = txgjPcTokens()
    val scheme = MaterialTheme.colorScheme
    val result = context.completionInfo
    // Either signal counts as busy, and while busy every section below the status block is hidden,
    // even if stale completion info is still present.
    val isProcessing = context.phase.isBusy || context.isExecuting
    // With no completion info yet, the result is treated as not saved, so no output directory can
    // appear.
    val savedToLocal = result?.isSavedToLocal ?: false
    // The output directory is only shown when the results were actually written locally.
    val outputDirectory = result?.outputDirectory?.takeIf { savedToLocal }
    // A missing result becomes an empty list, so the failure section's emptiness check covers the
    // null case too.
    val failedFiles = result?.failedFiles.orEmpty()
    // Keyed on the failure list, so a new run's failures start collapsed again instead of
    // inheriting the previous expansion.
    var expandFailed by remember(failedFiles) { mutableStateOf(false) }

    // Scrolling keeps long content reachable, such as a long path or a fully expanded failure
    // list.
    Column(
        modifier =
            modifier
                .verticalScroll(rememberScrollState())
                .padding(tokens.layout.sectionGap),
    ) {
        // The status block is drawn in every phase, including while processing.
        ImageWorkbenchResultStatus(
            context = context,
            resultKind = definition.presentation.resultKind,
            onOpenRecordDetail = onOpenRecordDetail,
            savingDirectly = definition.savesDirectlyAfterProcessing,
        )

        val resultInfo = result
        if (!isProcessing && resultInfo != null) {
            val items =
                buildList {
                    add("输入 ${resultInfo.sourceCount} 项")
                    // A duration of zero or less is left out, so the line then shows only the
                    // input count.
                    if (resultInfo.durationMillis > 0L) {
                        add("耗时 ${resultInfo.durationMillis.formatResultDuration()}")
                    }
                }
            Spacer(Modifier.height(tokens.layout.featureCardTitleGap))
            // Items are separated by a middle dot; with both present the line reads "count ·
            // duration".
            Text(
                text = items.joinToString(" · "),
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        if (!isProcessing && outputDirectory != null) {
            Spacer(Modifier.height(tokens.layout.sectionGap))
            ImageWorkbenchResultSectionTitle("保存位置")
            Spacer(Modifier.height(tokens.layout.featureCardDescriptionGap))
            // Wrapped in a selection container so the absolute path can be selected and copied.
            SelectionContainer {
                Text(
                    text = outputDirectory.absolutePath,
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The button only passes the directory to the caller, which decides how to open it.
            TextButton(onClick = { onOpenOutputDirectory(outputDirectory) }) {
                Icon(
                    imageVector = Icons.Outlined.FolderOpen,
                    contentDescription = null,
                    modifier = Modifier.size(tokens.layout.navigationIconSize),
                )
                Spacer(Modifier.width(tokens.layout.featureCardDescriptionGap))
                Text("打开文件夹")
            }
        }

        if (!isProcessing && failedFiles.isNotEmpty()) {
            Spacer(Modifier.height(tokens.layout.sectionGap))
            ImageWorkbenchResultSectionTitle("未完成的素材 · ${failedFiles.size}")
            // When collapsed, at most the first three failures are shown. For example, with 5
            // failures, 3 rows show collapsed and all 5 show expanded.
            failedFiles.take(if (expandFailed) failedFiles.size else 3).forEach { fileOutcome ->
                Spacer(Modifier.height(tokens.layout.featureCardTitleGap))
                // The file name is clipped to one line with an ellipsis, while the reason below it
                // may wrap freely.
                Text(
                    text = fileOutcome.sourceFile.name,
                    color = scheme.onSurface,
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = fileOutcome.reason,
                    color = scheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The toggle appears only when something is hidden; with exactly three failures, all
            // of them already show and no button is drawn.
            if (failedFiles.size > 3) {
                // The label flips between collapsing the list and viewing all N items, matching
                // the current expansion state.
                TextButton(onClick = { expandFailed = !expandFailed }) {
                    Text(
                        if (expandFailed) {
                            "收起"
                        } else {
                            "查看全部 ${failedFiles.size} 项"
                        },
                    )
                }
            }
        }
    }
}
