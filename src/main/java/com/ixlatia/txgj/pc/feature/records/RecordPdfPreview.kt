/*
 * Shows processed PDF files as a centered, width-capped stack of clickable cards. It shows at most
 * nine cards and adds a trailing tile that counts the rest. RecordProcessedPdfPreview trims the
 * list and passes each file to RecordProcessedPdfCard, which shows name, size and path and tracks
 * hover to tint its container, border and open icon. The one canOpenFiles flag reaches every card
 * and the tile: it enables clicks, picks between the path and an unsaved label, and chooses the
 * tile's wording. Every click goes to onFileClick, with a card's file or, from the tile, the first
 * visible file's parent.
 */
package com.ixlatia.txgj.pc.feature.records

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Description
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.ui.components.formatReadableFileSize
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

import java.io.File

@Composable
fun RecordProcessedPdfPreview(
    files: List<File>,
    onFileClick: (File) -> Unit,
    canOpenFiles: Boolean,
    minHeight: Dp,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    // Keyed on files, so the trim reruns only when a different list arrives; with 12 files,
    // visibleFiles holds the first 9.
    val visibleFiles = remember(files) { files.take(9) }
    // heightIn only sets a floor, so a long list can grow past minHeight, while a short one sits
    // centered inside it.
    Box(modifier.fillMaxWidth().heightIn(min = minHeight), contentAlignment = Alignment.Center) {
        Column(
            Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .padding(tokens.layout.sectionGap),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(
                tokens.layout.featureCardVerticalPadding,
                Alignment.CenterVertically,
            ),
        ) {
            visibleFiles.forEach { file ->
                RecordProcessedPdfCard(
                    file = file,
                    canOpenFile = canOpenFiles,
                    onClick = { onFileClick(file) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The tile appears only when files were cut off; for 12 files it reads 3 remaining,
            // and an empty list draws nothing inside the box.
            if (files.size > visibleFiles.size) {
                RecordPreviewMoreTile(
                    text = if (canOpenFiles) {
                        "还有 ${files.size - visibleFiles.size} 个 PDF，点击打开所在位置"
                    } else {
                        "还有 ${files.size - visibleFiles.size} 个 PDF，保存到本地后可打开"
                    },
                    enabled = canOpenFiles,
                    onClick = { visibleFiles.firstOrNull()?.parentFile?.let(onFileClick) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                )
            }
        }
    }
}

@Composable
private fun RecordProcessedPdfCard(
    file: File,
    canOpenFile: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    val colorScheme = MaterialTheme.colorScheme
    // Remembered so the same source survives recomposition; passing it to the Surface below is
    // what lets collectIsHoveredAsState see pointer hover.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // Hover swaps both fill and border to primary-based colors, with alphas taken from the theme
    // tokens.
    val container = if (hovered) colorScheme.primaryContainer.copy(alpha = tokens.state.hoverContainerAlpha) else colorScheme.surface
    val border = if (hovered) colorScheme.primary.copy(alpha = tokens.state.hoverBorderAlpha) else colorScheme.outlineVariant.copy(alpha = tokens.state.weakBorderAlpha)
    // With canOpenFile false the card still renders fully but ignores clicks.
    Surface(
        onClick = onClick,
        modifier = modifier,
        enabled = canOpenFile,
        shape = MaterialTheme.shapes.medium,
        color = container,
        contentColor = colorScheme.onSurface,
        border = BorderStroke(1.dp, border),
        interactionSource = source,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(tokens.layout.featureCardHorizontalPadding),
            horizontalArrangement = Arrangement.spacedBy(tokens.layout.featureCardHorizontalPadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                modifier = Modifier.size(tokens.layout.featureCardIconSize),
                shape = MaterialTheme.shapes.medium,
                color = colorScheme.primaryContainer,
                contentColor = colorScheme.onPrimaryContainer,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(Icons.Outlined.Description, contentDescription = null, modifier = Modifier.size(tokens.layout.navigationIconSize))
                }
            }
            // Weight makes the text column take the leftover width, so the trailing icon stays at
            // the end and long names or paths are cut with an ellipsis.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
            ) {
                Text(file.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // java.io.File.length() is read on every recomposition and gives 0 for a file that
                // does not exist, so a missing file shows as zero size.
                Text("PDF 文件 · ${file.length().formatReadableFileSize()}", color = colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    if (canOpenFile) file.absolutePath else "未保存到本地",
                    color = colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The open icon shows only for openable files, and its tint follows the same hover
            // state as the card.
            if (canOpenFile) Icon(Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = "打开文件", modifier = Modifier.size(tokens.layout.navigationIconSize), tint = if (hovered) colorScheme.primary else colorScheme.onSurfaceVariant)
        }
    }
}
