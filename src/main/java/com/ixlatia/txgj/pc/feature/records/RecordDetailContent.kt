/*
 * Renders the detail pane for one processing record, together with an empty-state placeholder, the
 * record header, a delete-confirmation dialog and a helper that opens a path and reports failures.
 * RecordDetailPane reads the record and, for a batch, its loaded child items. From them it works
 * out which image and PDF previews to show, which output files still exist, which file to reveal
 * or save, and how far cloud-result repair has got. It then hands these values to the action bar,
 * the cloud status row and the preview composables. Files removed from the preview are kept in
 * local state as normalized absolute paths and filtered out of the previews and save lists. When
 * images exist, their preview fills the remaining height. Otherwise a scrollable column shows the
 * info section and a PDF preview or processing placeholder, with the info section placed first
 * while there are issues or the record is still active.
 */
package com.ixlatia.txgj.pc.feature.records

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.core.record.ProcessingRecord
import com.ixlatia.txgj.pc.core.record.RecordKind
import com.ixlatia.txgj.pc.core.record.RecordStatus
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.foundation.platform.DesktopAppPaths
import com.ixlatia.txgj.pc.foundation.time.AppDateTimeFormats
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import com.ixlatia.txgj.pc.ui.components.LocalAppMessageHost
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.time.ZoneId
import kotlinx.coroutines.launch

/**
 * Centred placeholder with an icon and a short prompt; the caller's modifier sizes it and 24dp of
 * padding is added inside.
 */
@Composable
internal fun EmptyRecordDetailPane(modifier: Modifier) {
    Column(
        modifier = modifier.padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null contentDescription makes accessibility services skip the icon and read only the
        // prompt text.
        Icon(
            imageVector = Icons.Outlined.History,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = "选择一条记录",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * All record data and side effects belong to the caller through parameters and callbacks. This
 * composable keeps only transient UI state, namely the removed preview paths and the scroll
 * position, and launches saves and reveals in its own coroutine scope.
 */
@Composable
internal fun RecordDetailPane(
    record: ProcessingRecord,
    batchItems: List<ProcessingRecord>,
    batchItemsLoading: Boolean,
    batchItemsLoadError: String?,
    onRetryBatchItems: () -> Unit,
    cloudResultFailedRecordIds: Set<Long>,
    cloudRepairGeneration: Int,
    onRetryCloudResults: (Collection<Long>) -> Unit,
    onBack: (() -> Unit)? = null,
    onDeleteRequested: () -> Unit,
    onConfirmSaveDirectory: suspend (initialDirectory: File, isSingleFile: Boolean) -> File?,
    onResultSavedToLocal: suspend (ProcessingRecord, Path) -> Unit,
    onResultFileRenamed: suspend (Path, Path) -> Unit,
    onPreviewImage: (File) -> Unit,
    onPreviewImages: (List<File>) -> Unit,
    modifier: Modifier,
) {
    val messageHost = LocalAppMessageHost.current
    val scope = rememberCoroutineScope()
    // Filled only through removePreviewPath, which is handed to fileActions; entries are stored
    // already normalized so later lookups compare like with like.
    var removedPreviewPaths by remember { mutableStateOf(emptySet<Path>()) }
    // Paths are compared in normalized absolute form, so one file reached through different
    // relative or `..` paths still matches an entry in removedPreviewPaths. A finished repair may
    // bring a file back at the path the record already holds, so the repair generation is a key.
    val processedImageFiles = remember(record.id, record.processedFilePath, batchItems, removedPreviewPaths, cloudRepairGeneration) {
        record.previewImageFiles(batchItems)
            .filterNot { file -> file.toPath().toAbsolutePath().normalize() in removedPreviewPaths }
    }
    // A batch works on its children and a single item on a one-element list of itself, so the
    // filters and counts below work the same way for both kinds.
    val previewSourceItems = if (record.kind == RecordKind.Batch) batchItems else listOf(record)
    // Computed for item records as well as batches; it is true as soon as any source item holds a
    // cloud result reference.
    val cloudBatch = previewSourceItems.any { item ->
        item.hasCloudResultReference
    }
    val pendingCloudRecords =
        previewSourceItems.filter { item ->
            item.needsCloudResultRepair()
        }
    // Only pending items whose ids the caller has reported as failed; these ids are what the retry
    // button sends back.
    val failedCloudRecords = pendingCloudRecords.filter { item -> item.id in cloudResultFailedRecordIds }
    // While any pending item already has a URL, the result is treated as still downloading, and
    // the processing placeholder stays hidden.
    val downloadingCloudRecords = pendingCloudRecords.any { item -> item.hasCloudResultUrl }
    // Maps each normalized output path to the distinct original files that produced it, skipping
    // items that lack either path, so the filter guarantees a value before the non-null assertion.
    // For example, two children that both write out.pdf from a.png and b.png give one key with
    // [a.png, b.png]. The map is keyed only on record and batchItems, so removals do not change
    // it.
    val sourceFilesByProcessedPath = remember(record, batchItems) {
        (if (record.kind == RecordKind.Batch) batchItems else listOf(record))
            .filter { item -> item.processedFilePath != null && item.originalFilePath != null }
            .groupBy { item -> item.processedFilePath!!.toAbsolutePath().normalize() }
            .mapValues { (_, sourceItems) ->
                sourceItems.mapNotNull { item -> item.originalFilePath?.toFile() }
                    .distinct()
            }
    }

    suspend fun saveFiles(files: List<File>, directory: Path) {
        saveRecordResultFilesToLocal(files, previewSourceItems, record, directory, onResultSavedToLocal)
    }

    // Saves one file chosen from a preview. It proposes a folder under the user's Pictures
    // directory with the single-file flag set, and returns quietly when the caller yields no
    // directory. The success message appears only after saveFiles returns, and any exception
    // reaches whoever invoked the lambda.
    val saveRecordFiles: suspend (File) -> Unit = remember(
        onConfirmSaveDirectory,
        messageHost,
        previewSourceItems,
        record,
        onResultSavedToLocal,
    ) {
        saveToLocal@{ file ->
            val targetDirectory = onConfirmSaveDirectory(
                DesktopAppPaths.userHomeDirectory.resolve("Pictures").resolve("图像工具").toFile(),
                true,
            ) ?: return@saveToLocal
            saveFiles(listOf(file), targetDirectory.toPath())
            messageHost.showMessage("已保存到本地", AppMessageType.Success)
        }
    }
    // Remembered once without keys. It still updates the current set, because it assigns through
    // the state delegate rather than capturing a snapshot.
    val removePreviewPath = remember {
        { path: Path -> removedPreviewPaths = removedPreviewPaths.plusElement(path.toAbsolutePath().normalize()) }
    }
    val fileActions = rememberRecordFileActions(
        record.id,
        sourceFilesByProcessedPath,
        onPreviewImage,
        onPreviewImages,
        onResultFileRenamed,
        saveRecordFiles,
        removePreviewPath,
    )
    // Unlike the image list, this is not filtered by removedPreviewPaths or keyed on the repair
    // generation.
    val processedPdfFiles = remember(record.id, record.processedFilePath, batchItems) {
        record.previewPdfFiles(batchItems)
    }
    // Recomputed on every recomposition: only existing regular files that were not removed, with
    // duplicates dropped. Two children pointing at the same output yield one entry.
    val allOutputFiles = previewSourceItems
        .mapNotNull { item -> item.processedFilePath?.toFile() }
        .filter { file ->
            file.isFile && file.toPath().toAbsolutePath().normalize() !in removedPreviewPaths
        }
        .distinctBy { file -> file.absolutePath }
    val singleGif = remember(record.id, record.processedFilePath, batchItems) {
        record.singleGifOutputFromBatchItems(batchItems)
    }
    // 批次在没有单 GIF 输出时，只有存在任一子项产物才算有结果。
    val hasDownloadResult = when {
        // Item records and single-GIF batches skip the existence check here; the resultPath step
        // below still checks that the file exists.
        record.kind != RecordKind.Batch || singleGif != null -> true
        else -> batchItems.any { item -> item.processedFilePath?.let { Files.exists(it) } == true }
    }
    // A single GIF takes priority over the record's own output path. For a batch with no GIF and
    // no existing child outputs, hasDownloadResult is false, so this is null even when
    // record.processedFilePath exists.
    val resultPath = (singleGif ?: record.processedFilePath)
        ?.takeIf { hasDownloadResult && Files.exists(it) }
    // A batch counts children whose status is an issue, while an item record counts itself as 0 or
    // 1.
    val failedCount = if (record.kind == RecordKind.Batch) {
        batchItems.count { item -> item.status.isIssue }
    } else if (record.status.isIssue) {
        1
    } else {
        0
    }
    // GIF maker records always show one item. A batch with no loaded children gives null, so the
    // header leaves the count out instead of showing 0.
    val itemCount: Int? = if (record.isGifMakerFeature()) {
        1
    } else if (record.kind == RecordKind.Item) {
        1
    } else {
        batchItems.takeIf(List<ProcessingRecord>::isNotEmpty)?.size
    }
    val shouldShowResultPreview = processedImageFiles.isNotEmpty() || processedPdfFiles.isNotEmpty()
    // The placeholder needs an active record with no preview, nothing downloading and no failed
    // cloud items, so it never appears alongside the cloud status row.
    val shouldShowProcessingPreviewPlaceholder = !shouldShowResultPreview &&
        record.status.isActive &&
        !downloadingCloudRecords &&
        failedCloudRecords.isEmpty()
    val shouldShowResultSection = shouldShowResultPreview || shouldShowProcessingPreviewPlaceholder
    // Revealing is offered only when no PDF lies under a workbench result path.
    val canRevealProcessedPdf = processedPdfFiles.none { file -> file.toPath().isWorkbenchResultPath() }
    // Keyed on record.id, so selecting another record starts the scroll at the top.
    val detailContentScrollState = remember(record.id) { ScrollState(initial = 0) }
    // Ends with an explicit Unit so the lambda's type is (Path) -> Unit rather than returning the
    // launched Job.
    val revealPath = remember(scope, messageHost) {
        { path: Path ->
            scope.launch {
                openPathOrReportError(path, messageHost)
            }
            Unit
        }
    }
    val revealProcessedPdf = remember(revealPath) {
        { pdf: File ->
            revealPath(pdf.toPath())
        }
    }
    // Failures or ongoing processing move the info section above the previews; otherwise it
    // follows them.
    val showIssuesFirst = failedCount > 0 || record.status.isActive
    val detailSectionSpacing = 16.dp
    val infoContent = @Composable {
        RecordDetailInfoColumn(
            record = record,
            batchItems = batchItems,
            batchItemsLoading = batchItemsLoading,
            batchItemsLoadError = batchItemsLoadError,
            onRetryBatchItems = onRetryBatchItems,
        )
    }
    Box(modifier = modifier.padding(start = 8.dp)) {
        Column(
            modifier = Modifier
                .fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(detailSectionSpacing),
        ) {
            // The fourth argument is true for item records and for batches with cloud results. The
            // save-all lambda receives the directory the caller confirmed.
            RecordDetailActions(
                record,
                resultPath,
                allOutputFiles,
                record.kind != RecordKind.Batch || cloudBatch,
                onDeleteRequested,
                revealPath,
                onConfirmSaveDirectory,
                { directory ->
                    // 工作台结果目录整体保存，其余按文件逐个保存
                    if (!cloudBatch && resultPath != null && resultPath.isWorkbenchResultPath() && Files.isDirectory(resultPath)) {
                        // The whole workbench directory is copied in one step, and the path it was
                        // saved to is reported for the record.
                        val saved = saveRecordResultToLocal(resultPath, directory, record)
                        onResultSavedToLocal(record, saved)
                    } else {
                        saveFiles(allOutputFiles, directory)
                    }
                    // Cloud batches also report the batch itself with its output path cleared,
                    // pointing at the chosen directory.
                    if (record.kind == RecordKind.Batch && cloudBatch) {
                        onResultSavedToLocal(record.copy(processedFilePath = null), directory)
                    }
                },
                {
                    RecordDetailHeader(
                        record = record,
                        itemCount = itemCount,
                        onBack = onBack,
                    )
                },
            )
            // Shown while any item is failing or downloading; retrying sends only the ids of the
            // failed items.
            if (failedCloudRecords.isNotEmpty() || downloadingCloudRecords) {
                RecordCloudResultStatus(
                    failedCloudRecords.isNotEmpty(),
                    { onRetryCloudResults(failedCloudRecords.map(ProcessingRecord::id)) },
                )
            }
            if (processedImageFiles.isNotEmpty()) {
                // The info section goes into the leading or trailing slot depending on
                // showIssuesFirst. The predicate looks up a file's normalized path to decide
                // whether it has an original file.
                RecordProcessedImagesPreview(
                    processedImageFiles,
                    record.id,
                    fileActions,
                    { file -> sourceFilesByProcessedPath[file.toPath().toAbsolutePath().normalize()].orEmpty().isNotEmpty() },
                    if (showIssuesFirst) infoContent else null,
                    if (!showIssuesFirst) infoContent else null,
                    Modifier
                        .fillMaxWidth()
                        .weight(1f),
                )
            } else {
                // Without images, a scrollable column shares this box with a scrollbar drawn at
                // its end; the 12dp end padding keeps the content clear of the bar.
                Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(detailSectionSpacing),
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(detailContentScrollState)
                            .padding(end = 12.dp, bottom = 16.dp),
                    ) {
                        if (showIssuesFirst) {
                            infoContent()
                        }
                        if (shouldShowResultSection) {
                            if (shouldShowResultPreview) {
                                Text(
                                    "输出文件",
                                    modifier = Modifier.semantics { heading() },
                                    style = MaterialTheme.typography.titleMedium,
                                )
                            }
                            // No images exist in this branch. When the PDF list is also empty, the
                            // result section was entered only because the placeholder flag is set.
                            if (processedPdfFiles.isNotEmpty()) {
                                RecordProcessedPdfPreview(
                                    processedPdfFiles,
                                    revealProcessedPdf,
                                    canRevealProcessedPdf,
                                    0.dp,
                                    Modifier.fillMaxWidth(),
                                )
                            } else {
                                RecordProcessingPreviewPlaceholder(
                                    record,
                                    180.dp,
                                    Modifier.fillMaxWidth(),
                                )
                            }
                        }
                        if (!showIssuesFirst) {
                            infoContent()
                        }
                    }
                    VerticalScrollbar(
                        adapter = rememberScrollbarAdapter(detailContentScrollState),
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .fillMaxHeight(),
                    )
                }
            }
        }
    }
}

/**
 * Shows an optional back button, the feature title, an item count with the creation time, and a
 * status tag.
 */
@Composable
private fun RecordDetailHeader(
    record: ProcessingRecord,
    itemCount: Int?,
    onBack: (() -> Unit)?,
) {
    val tokens = txgjPcTokens()
    // Formatted in the system default time zone.
    val createdAt = record.createdAt.atZone(ZoneId.systemDefault()).format(AppDateTimeFormats.dateTime)
    // A polite live region lets screen readers announce the header when its content changes.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (onBack != null) {
            TextButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                    contentDescription = null,
                    modifier = Modifier.size(tokens.layout.navigationIconSize),
                )
                Spacer(modifier = Modifier.width(tokens.layout.featureCardDescriptionGap))
                Text("返回记录")
            }
            Spacer(modifier = Modifier.height(tokens.layout.featureCardDescriptionGap))
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = record.featureTitle,
                        modifier = Modifier.semantics { heading() },
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Reads like "3 项 · <time>"; a null itemCount drops the count and the
                    // separator.
                    Text(
                        text = listOfNotNull(
                            itemCount?.let { "$it 项" },
                            createdAt,
                        ).joinToString(" · "),
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The tag appears only for active or canceled records; finished and failed records
            // show none here.
            if (record.status.isActive || record.status == RecordStatus.Canceled) {
                StatusTag(record.status)
            }
        }
    }
}

/**
 * Showing and hiding the dialog is up to the caller: confirming only calls onConfirm, and both
 * outside dismissal and the cancel button call onDismiss. The batch wording warns that the batch's
 * item records are removed too.
 */
@Composable
internal fun DeleteRecordDialog(
    record: ProcessingRecord,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val isBatch = record.kind == RecordKind.Batch
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text("删除记录")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        },
        title = {
            Text(if (isBatch) "删除批次记录" else "删除记录")
        },
        text = {
            Text(
                if (isBatch) {
                    "删除后会同时移除该批次下的单项记录，本机记录不可恢复。"
                } else {
                    "删除后本机记录不可恢复。"
                },
            )
        },
    )
}

/**
 * Any failure to open the path becomes an error message instead of an exception, with a fallback
 * text when the error has no localized message.
 */
internal suspend fun openPathOrReportError(
    path: Path,
    messageHostState: AppMessageHostState,
) {
    try {
        openDesktopPath(path)
    } catch (error: Exception) {
        // Cancellation is rethrown so that a cancelled coroutine stops instead of being reported
        // as an open failure.
        error.rethrowIfCancellation()
        messageHostState.showMessage("打开失败：${error.localizedMessage ?: "未知错误"}", AppMessageType.Error)
    }
}
