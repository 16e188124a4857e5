/*
 * Draws the workbench's horizontal file strip: an add tile, chevron boxes on either side when the
 * items overflow, a LazyRow of track items, a caption row for the selected file, and an info
 * dialog. Data comes in one way from the context (files, selection, phase, busy flag), and user
 * actions go back out only through the callbacks. Two pieces of local state hold the measured
 * LazyRow width and the file whose info dialog is open. Effects keyed on them scroll the selection
 * into view and close the dialog once the workbench turns busy.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchPhase
import com.ixlatia.txgj.pc.feature.image.workbench.indexOfWorkbenchFile
import com.ixlatia.txgj.pc.foundation.image.isSupportedVideoFile
import com.ixlatia.txgj.pc.ui.components.AppDialog
import com.ixlatia.txgj.pc.ui.components.WheelScrollAxis
import com.ixlatia.txgj.pc.ui.components.formatReadableFileSize
import com.ixlatia.txgj.pc.ui.components.wheelScrollInput
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Width used for the add tile and for the overflow estimate when fileTrackMode is true; otherwise
 * the theme's editorImageTrackItemWidth is used.
 */
internal val WorkbenchFileTrackItemMaxWidth = 150.dp

/**
 * Square slot reserved for each chevron. The slot is laid out whenever overflow is detected, even
 * while its chevron is hidden, so the LazyRow's width does not change when scrolling reaches
 * either end.
 */
private val WorkbenchTrackScrollControlSize = 48.dp

/**
 * fileTrackMode switches the add label, the add tile width and which info dialog opens. modifier
 * has no default and is applied only to the outer Surface.
 */
@Composable
internal fun ImageWorkbenchImageTrack(
    context: ImageWorkbenchContext,
    onSelectFile: (File) -> Unit,
    onSelectImages: () -> Unit,
    onRequestRemoveFile: (File) -> Unit,
    fileTrackMode: Boolean,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    val colorScheme = MaterialTheme.colorScheme
    val sourceFiles = context.sourceFiles
    val selectedFile = context.selectedFile
    // Gates the add tile and every track item. Both are disabled outside the Editing phase and
    // whenever the context is busy.
    val actionsEnabled = context.phase == ImageWorkbenchPhase.Editing && !context.isBusy
    val listState = rememberLazyListState()
    val addFocusRequester = remember { FocusRequester() }
    val coroutineScope = rememberCoroutineScope()
    // Width in pixels of the LazyRow, written by onSizeChanged. It stays 0 until the first layout,
    // and the auto-scroll effect waits for a positive value.
    var viewportWidth by remember { mutableStateOf(0) }
    // File whose info dialog is open; null means no dialog.
    var infoFile by remember { mutableStateOf<File?>(null) }

    // Dropping the file as soon as work starts keeps the dialog from reappearing once busy ends.
    // Without it, the takeIf guard below would only hide the dialog while busy.
    LaunchedEffect(context.isBusy) {
        if (context.isBusy) {
            infoFile = null
        }
    }

    // -1 when no file is selected. The index marks the highlighted item and feeds the caption
    // counter.
    val selectedIndex = selectedFile?.let { file ->
        sourceFiles.indexOfWorkbenchFile(file)
    } ?: -1

    // Scroll the selected item into view when it is not fully visible.
    LaunchedEffect(selectedFile?.absolutePath, selectedIndex, viewportWidth) {
        // Bails out with no selection or before the first measurement. Because viewportWidth is a
        // key, the effect runs again once the width is known and after every resize.
        if (selectedIndex < 0 || viewportWidth <= 0) return@LaunchedEffect
        // Only items currently laid out are searched, so a selection scrolled far off screen
        // counts as not visible.
        val visibleItem = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == selectedIndex }
        // Both edges must fall inside the viewport, so a clipped item also triggers a scroll. For
        // example, with a viewport of 0..600 and an item at offset 520 with size 120, the end is
        // 640 > 600, so it scrolls.
        val isVisible = visibleItem != null &&
            visibleItem.offset >= listState.layoutInfo.viewportStartOffset &&
            visibleItem.offset + visibleItem.size <= listState.layoutInfo.viewportEndOffset
        if (!isVisible) {
            // Suspends inside the effect. If the selection or width changes mid-animation, the
            // effect is cancelled and restarted with the new keys.
            listState.animateScrollToItem(selectedIndex)
        }
    }

    Surface(
        modifier = modifier,
        color = colorScheme.surface,
    ) {
        Column {
            HorizontalDivider(
                color = colorScheme.outlineVariant.copy(alpha = tokens.state.weakBorderAlpha),
            )
            // Supplies constraints.maxWidth for the overflow estimate below.
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                val itemWidth = if (fileTrackMode) {
                    WorkbenchFileTrackItemMaxWidth
                } else {
                    tokens.layout.editorImageTrackItemWidth
                }
                val density = LocalDensity.current
                val itemWidthPx = with(density) { itemWidth.roundToPx() }
                val gapPx = with(density) { tokens.layout.featureCardTitleGap.roundToPx() }
                // Long arithmetic keeps the product from overflowing Int on very long lists. For
                // example, with 100px items, 8px gaps and 10 files: 100*10 + 8*11 = 1088.
                val contentWidthPx = itemWidthPx.toLong() * sourceFiles.size + gapPx.toLong() * (sourceFiles.size + 1)
                // Approximates the width taken by the add tile plus two gaps. It does not measure
                // the real layout.
                val trackHorizontalChromePx = itemWidthPx + gapPx * 2
                // Continuing the example, with maxWidth 900: 900 - (100 + 16) = 784.
                val viewportAvailableWidthPx = constraints.maxWidth - trackHorizontalChromePx
                // 1088 > 784, so the chevron slots appear. An empty list never shows them, however
                // narrow the track.
                val shouldShowTrackScrollControls = sourceFiles.isNotEmpty() && contentWidthPx > viewportAvailableWidthPx

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(tokens.layout.editorImageTrackHeight)
                        .padding(horizontal = tokens.layout.featureCardTitleGap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // One string serves as both the tooltip and the accessibility description of
                    // the add tile.
                    val addTrackTooltipText = if (fileTrackMode) "添加 PDF" else "添加图片"
                    ImageWorkbenchTooltip(addTrackTooltipText) {
                        // Clicking moves focus onto the tile before onSelectImages runs.
                        Surface(
                            onClick = {
                                addFocusRequester.requestFocus()
                                onSelectImages()
                            },
                            modifier = Modifier
                                .focusRequester(addFocusRequester)
                                .width(itemWidth)
                                .height(tokens.layout.editorImageTrackItemWidth)
                                .semantics {
                                    role = Role.Button
                                    contentDescription = addTrackTooltipText
                                },
                            enabled = actionsEnabled,
                            shape = MaterialTheme.shapes.small,
                            color = colorScheme.surface,
                            contentColor = if (actionsEnabled) {
                                colorScheme.onSurfaceVariant
                            } else {
                                colorScheme.onSurfaceVariant.copy(alpha = tokens.state.disabledContentAlpha)
                            },
                            border = BorderStroke(
                                tokens.layout.editorCropperBorderWidth,
                                colorScheme.outlineVariant.copy(alpha = tokens.state.weakBorderAlpha),
                            ),
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Icon(
                                    imageVector = Icons.Outlined.Add,
                                    contentDescription = null,
                                    modifier = Modifier.size(tokens.layout.editorImageTrackActionIconSize),
                                )
                            }
                        }
                    }
                    // Left slot. It exists whenever overflow is estimated; the chevron inside
                    // depends on the list's actual scroll position.
                    if (shouldShowTrackScrollControls) {
                        Box(
                            modifier = Modifier.size(WorkbenchTrackScrollControlSize),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Hidden at the start of the list, while the empty box keeps its
                            // space.
                            if (listState.canScrollBackward) {
                                IconButton(onClick = {
                                    coroutineScope.launch {
                                        // Runs in the composition's coroutine scope, because the
                                        // click handler itself cannot suspend.
                                        scrollBackward(listState)
                                    }
                                }) {
                                    Icon(
                                        imageVector = Icons.Outlined.ChevronLeft,
                                        contentDescription = "向左浏览素材",
                                        modifier = Modifier.size(20.dp),
                                        tint = colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }

                    // weight(1f) gives the LazyRow all width left after the add tile and chevron
                    // slots. That width is recorded for the auto-scroll effect.
                    val trackScrollModifier = Modifier
                        .weight(1f)
                        .onSizeChanged { size ->
                            viewportWidth = size.width
                        }
                        .wheelScrollInput(listState, WheelScrollAxis.Horizontal) { delta ->
                            listState.dispatchRawDelta(delta)
                        }

                    LazyRow(
                        modifier = trackScrollModifier,
                        state = listState,
                        contentPadding = PaddingValues(horizontal = tokens.layout.featureCardTitleGap),
                        horizontalArrangement = Arrangement.spacedBy(tokens.layout.featureCardTitleGap),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Keys on the absolute path so each item's state follows its file across
                        // reorders and removals. Paths must be unique within sourceFiles, because
                        // lazy lists reject duplicate keys.
                        itemsIndexed(sourceFiles, key = { _, file -> file.absolutePath }) { index, file ->
                            // Direct-save features show no per-file status.
                            val status = if (context.savesDirectlyAfterProcessing) {
                                null
                            } else {
                                context.sourceStatus(file)
                            }
                            ImageWorkbenchTrackItem(
                                file = file,
                                selected = index == selectedIndex,
                                position = index + 1,
                                totalCount = sourceFiles.size,
                                fileMode = fileTrackMode,
                                enabled = actionsEnabled,
                                dimWhenDisabled = true,
                                status = status,
                                onClick = remember(onSelectFile, file) { SelectFileAction(onSelectFile, file) },
                                onRemove = remember(onRequestRemoveFile, file) { RemoveFileAction(onRequestRemoveFile, file) },
                            )
                        }
                    }

                    // Right slot, mirroring the left one; scrollForward also receives the file
                    // list.
                    if (shouldShowTrackScrollControls) {
                        Box(
                            modifier = Modifier.size(WorkbenchTrackScrollControlSize),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Hidden at the end of the list, while the slot keeps its width.
                            if (listState.canScrollForward) {
                                IconButton(onClick = {
                                    coroutineScope.launch {
                                        scrollForward(listState, sourceFiles)
                                    }
                                }) {
                                    Icon(
                                        imageVector = Icons.Outlined.ChevronRight,
                                        contentDescription = "向右浏览素材",
                                        modifier = Modifier.size(20.dp),
                                        tint = colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // The caption row is composed only while a file is selected.
            selectedFile?.let { file ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = tokens.layout.featureCardTitleGap),
                    horizontalArrangement = Arrangement.spacedBy(tokens.layout.featureCardTitleGap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = file.name,
                        modifier = Modifier.weight(1f),
                        color = colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = "${selectedIndex + 1} / ${sourceFiles.size}",
                        color = colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // PDF-track mode and video files get the generic file label; anything else is
                    // labelled as an image.
                    val fileInfoTooltipText = if (fileTrackMode || file.isSupportedVideoFile()) {
                        "文件信息"
                    } else {
                        "图片信息"
                    }
                    // The info button is removed while busy, matching the effect that clears
                    // infoFile.
                    if (!context.isBusy) {
                        ImageWorkbenchTooltip(fileInfoTooltipText) {
                            IconButton(
                                onClick = { infoFile = file },
                                modifier = Modifier.size(tokens.layout.resourceManagerNavigationIconContainerSize),
                            ) {
                                Icon(
                                    imageVector = Icons.Outlined.Info,
                                    contentDescription = fileInfoTooltipText,
                                    modifier = Modifier.size(tokens.layout.resourceManagerNavigationIconSize),
                                    tint = colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Hides the dialog during busy periods even in the frame before the effect clears infoFile.
    val shownInfoFile = infoFile?.takeIf { !context.isBusy }
    if (shownInfoFile != null) {
        // The same test as the tooltip label. PDF and video files get a two-row format-and-size
        // dialog, and other files go to the image info dialog.
        if (fileTrackMode || shownInfoFile.isSupportedVideoFile()) {
            AppDialog(
                visible = true,
                title = "文件信息",
                message = shownInfoFile.name,
                confirmText = "关闭",
                onDismiss = { infoFile = null },
                onConfirm = { infoFile = null },
            ) {
                // Locale.ROOT keeps the uppercase result independent of the default locale. For
                // example, "scan.pdf" gives "PDF", and a file without an extension shows the
                // fallback label.
                val formatText = shownInfoFile.extension.uppercase(Locale.ROOT).ifBlank { "未知" }
                // File.length() returns 0 for a file that no longer exists, so a deleted file
                // shows a zero size instead of failing.
                val sizeText = shownInfoFile.length().formatReadableFileSize()
                ImageWorkbenchInfoRows(
                    rows = listOf(
                        ImageWorkbenchInfoRow(label = "格式", value = formatText),
                        ImageWorkbenchInfoRow(label = "文件大小", value = sizeText),
                    ),
                )
            }
        } else {
            // Closing clears infoFile, the same as the generic dialog.
            ImageWorkbenchImageInfoDialog(
                file = shownInfoFile,
                onDismiss = { infoFile = null },
            )
        }
    }
}
