/*
 * Shows the summary dialog after a workbench save. It reports how many items were saved and, when
 * known, how long it took, where the output folder is, and which files failed and why. The confirm
 * button opens the output folder when there is one and otherwise returns home, while dismissing
 * always returns home. The dialog is always visible, so the caller shows or hides it by whether it
 * composes this function. The only local state is the failure-list toggle.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCompletionInfo
import com.ixlatia.txgj.pc.foundation.image.isSupportedImageFile
import com.ixlatia.txgj.pc.ui.components.AppDialog
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import java.io.File

@Composable
internal fun ImageWorkbenchSaveCompletionDialog(
    completion: ImageWorkbenchCompletionInfo,
    onOpenOutputDirectory: (File) -> Unit,
    onReturnHome: () -> Unit,
) {
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    val outputDirectory = completion.outputDirectory
    val failedFiles = completion.failedFiles
    // Failure details collapse again whenever a new completion is shown.
    var showFailures by remember(completion) { mutableStateOf(false) }
    // The unit word reads as pictures only when every saved file passes isSupportedImageFile, and
    // as generic files otherwise. Because all() is true on an empty list, zero saved files also
    // reads as pictures.
    val unitText = if (completion.savedFiles.all { it.isSupportedImageFile() }) "张图片" else "个文件"
    // With 3 saved images and a positive duration, this reads as the count part and the formatted
    // duration joined by " · ". A zero or negative duration leaves only the count part, with no
    // separator.
    val detailText = buildList {
        add("已保存 ${completion.savedFiles.size} $unitText")
        if (completion.durationMillis > 0L) add("耗时 ${completion.durationMillis.formatResultDuration()}")
    }.joinToString(" · ")
    val title = if (failedFiles.isEmpty()) "保存完成" else "部分保存完成"
    // Without an output directory there is no dismiss button, and confirm itself returns home.
    val confirmText = if (outputDirectory != null) "打开文件夹" else "返回首页"
    val dismissText = if (outputDirectory != null) "返回首页" else null
    // Remembered so the same click lambda is reused across recompositions until the directory or
    // either callback changes.
    val handleConfirm = remember(outputDirectory, onOpenOutputDirectory, onReturnHome) {
        {
            if (outputDirectory != null) onOpenOutputDirectory(outputDirectory) else onReturnHome()
        }
    }

    AppDialog(
        visible = true,
        title = title,
        confirmText = confirmText,
        dismissText = dismissText,
        onConfirm = handleConfirm,
        onDismiss = onReturnHome,
    ) {
        // The body is capped at 320dp and scrolls, so a long path or failure list cannot stretch
        // the dialog without limit.
        Column(
            modifier = Modifier
                .heightIn(max = 320.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(tokens.layout.sectionGap),
        ) {
            Text(
                text = detailText,
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            if (outputDirectory != null) {
                Column(verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap)) {
                    Text(
                        text = "保存位置",
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // The visible path is cut to two lines with an ellipsis. The tooltip carries
                    // the full path, and SelectionContainer lets the user copy it.
                    ImageWorkbenchTooltip(text = outputDirectory.absolutePath) {
                        SelectionContainer {
                            Text(
                                text = outputDirectory.absolutePath,
                                color = colors.onSurface,
                                style = MaterialTheme.typography.bodyMedium,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
            if (failedFiles.isNotEmpty()) {
                Column {
                    Text(
                        text = "${failedFiles.size} 项未完成",
                        color = colors.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Flips the toggle that shows or hides the reasons. The toggle resets to
                    // collapsed when a different completion arrives, because the state is keyed on
                    // completion.
                    TextButton(onClick = { showFailures = !showFailures }) {
                        Text(if (showFailures) "收起原因" else "查看原因")
                    }
                    if (showFailures) {
                        // The reason list has its own 168dp scroll region, nested inside the outer
                        // scrolling column.
                        Column(
                            modifier = Modifier
                                .heightIn(max = 168.dp)
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardTitleGap),
                        ) {
                            // Only the source file name is shown, not its folder, so failures for
                            // same-named files in different folders look alike apart from their
                            // reasons.
                            failedFiles.forEach { failure ->
                                Column {
                                    Text(
                                        text = failure.sourceFile.name,
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                    Text(
                                        text = failure.reason,
                                        color = colors.error,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
