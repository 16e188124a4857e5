/*
 * Shows the information of one image file, either in a modal dialog with copy and export actions
 * or as a panel inside the inspector. Both forms read an ImageInfoLoadState and show a loading,
 * empty, failed or ready view. The ready view, ImageInfoSections, lists warnings, basic rows,
 * image rows and metadata sections. The dialog gets its state from
 * rememberWorkbenchImageInfoLoadState and copies the loaded info to the clipboard as plain text.
 * It also exports that text to a file picked in the overlay's resource manager, writing on the IO
 * dispatcher and then revealing the file.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.foundation.image.contentVersion
import com.ixlatia.txgj.pc.foundation.platform.DesktopFileManager
import com.ixlatia.txgj.pc.ui.components.ImageResourceManagerSelectionMode
import com.ixlatia.txgj.pc.ui.components.LocalAppOverlay
import com.ixlatia.txgj.pc.ui.components.copyTextToSystemClipboard
import com.ixlatia.txgj.pc.ui.components.DefaultTextSaveFileTypes
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun RowScope.CopyButtonContent() {
    Icon(Icons.Outlined.ContentCopy, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("复制")
}

@Composable
internal fun RowScope.ExportButtonContent() {
    Icon(Icons.Outlined.SaveAlt, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("导出")
}

@Composable
internal fun CloseInfoIcon() {
    Icon(Icons.Outlined.Close, contentDescription = "关闭图片信息")
}

/**
 * 图片信息详情对话框。
 *
 * 负责加载并展示单张图片的信息，底部操作提供纯文本复制和导出。
 *
 * @param file 当前要展示信息的图片文件。
 * @param onDismiss 关闭对话框回调。
 */
@Composable
fun ImageWorkbenchImageInfoDialog(
    file: File,
    onDismiss: () -> Unit,
) {
    val tokens = txgjPcTokens()
    val scope = rememberCoroutineScope()
    val overlay = LocalAppOverlay.current
    // The message resets whenever file.contentVersion changes, so a new or changed file drops the
    // last copy or export result.
    var actionMessage by remember(file.contentVersion) { mutableStateOf<String?>(null) }
    val infoState = rememberWorkbenchImageInfoLoadState(file)
    // info is non-null only in the Ready state, and it alone decides whether the copy and export
    // buttons are enabled.
    val info = (infoState as? ImageInfoLoadState.Ready)?.info
    // 宽度固定，高度限制在最小与最大值之间。
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier =
                Modifier
                    .width(ImageInfoDialogWidth)
                    .heightIn(
                        min = ImageInfoDialogMinHeight,
                        max = ImageInfoDialogMaxHeight,
                    ),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
            tonalElevation = tokens.layout.editorCropperBorderWidth * 3f,
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                ImageInfoDialogHeader(
                    fileName = file.name,
                    onDismiss = onDismiss,
                )
                // Loading, failed and ready views take the column's spare height. The empty view
                // gets no weight, so in that state the actions row sits directly under its text.
                when (val state = infoState) {
                    ImageInfoLoadState.Loading ->
                        ImageInfoDialogLoading(modifier = Modifier.weight(1f).fillMaxWidth())
                    ImageInfoLoadState.Empty -> ImageInfoPanelEmpty()
                    is ImageInfoLoadState.Failed ->
                        ImageInfoDialogFailed(
                            message = state.message,
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                        )
                    is ImageInfoLoadState.Ready ->
                        ImageInfoDialogContent(
                            info = state.info,
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                        )
                }
                // The callbacks below capture this snapshot, so they act on the info that was
                // shown when they were built.
                val loadedInfo = info
                // Copy converts the snapshot with toPlainTextExport and turns the clipboard result
                // into a success or failure message. The error itself is not shown.
                ImageInfoDialogActions(
                    enabled = loadedInfo != null,
                    actionMessage = actionMessage,
                    onCopy = {
                        loadedInfo?.let { snapshot ->
                            actionMessage = copyTextToSystemClipboard(snapshot.toPlainTextExport()).fold(
                                onSuccess = { "已复制为纯文本" },
                                onFailure = { "复制失败，请重试" },
                            )
                        }
                    },
                    onExport = {
                        loadedInfo?.let { snapshot ->
                            val baseFileName = file.nameWithoutExtension.ifBlank { "图片" }
                            // The save picker starts in the image's folder, with the base name
                            // plus "-图片信息" as the file name; a blank base name falls back to "图片".
                            // Only the first selected file is used, and an empty selection does
                            // nothing.
                            overlay.showResourceManager(
                                title = "图片信息",
                                selectionMode = ImageResourceManagerSelectionMode.SaveText,
                                initialDirectory = file.parentFile,
                                initialSaveFileName = "$baseFileName-图片信息",
                                saveFileTypes = DefaultTextSaveFileTypes,
                            ) { selectedFiles ->
                                selectedFiles.firstOrNull()?.let { targetFile ->
                                    scope.launch {
                                        // 普通异常转为失败结果，协程取消继续向上抛出。
                                        val exportResult: Result<File> =
                                            try {
                                                // The file write runs on the IO dispatcher, and the
                                                // written file comes back as the success value.
                                                Result.success(
                                                    withContext(Dispatchers.IO) {
                                                        writeWorkbenchImageInfoExport(
                                                            info = snapshot,
                                                            sourceFileName = file.name,
                                                            targetFile = targetFile,
                                                        )
                                                    },
                                                )
                                            } catch (error: Exception) {
                                                error.rethrowIfCancellation()
                                                Result.failure(error)
                                            }
                                        // After a successful write, the file is revealed in the
                                        // system file manager on IO. A failed reveal still reports
                                        // the export as done and only notes that the file manager
                                        // did not open. A failed write shows the error's localized
                                        // message, or "未知错误" when it has none.
                                        exportResult.onSuccess { exportedFile ->
                                            val opened =
                                                withContext(Dispatchers.IO) {
                                                    DesktopFileManager.reveal(exportedFile).isSuccess
                                                }
                                            actionMessage =
                                                if (opened) {
                                                    "已导出：${exportedFile.name}"
                                                } else {
                                                    "已导出，资源管理器打开失败"
                                                }
                                        }.onFailure { error ->
                                            actionMessage =
                                                "导出失败：${error.localizedMessage ?: "未知错误"}"
                                        }
                                    }
                                }
                            }
                        }
                    },
                )
            }
        }
    }
}

/**
 * 渲染复制和导出操作，并展示最近一次操作结果。
 *
 * @param enabled 图片信息是否已经加载完成。
 * @param actionMessage 最近一次复制或导出结果。
 * @param onCopy 复制纯文本回调。
 * @param onExport 导出纯文本回调。
 */
@Composable
private fun ImageInfoDialogActions(
    enabled: Boolean,
    actionMessage: String?,
    onCopy: () -> Unit,
    onExport: () -> Unit,
) {
    // The buttons stay right-aligned: the message takes the spare width when present, and a spacer
    // takes it otherwise.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(ActionGap, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (actionMessage != null) {
            Text(
                text = actionMessage,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        } else {
            Spacer(modifier = Modifier.weight(1f))
        }
        // Both buttons share the enabled flag, so neither works until the info has loaded.
        OutlinedButton(onClick = onCopy, enabled = enabled) {
            Text(text = "复制纯文本")
        }
        Button(onClick = onExport, enabled = enabled) {
            Text(text = "导出纯文本")
        }
    }
}

/**
 * 渲染信息对话框标题，展示语义图标、图片名称和关闭按钮，下方接分隔线。
 *
 * @param fileName 当前图片文件名。
 * @param onDismiss 点击关闭时触发的取消回调。
 */
@Composable
private fun ImageInfoDialogHeader(
    fileName: String,
    onDismiss: () -> Unit,
) {
    // The icon, then the title and file name column taking the spare width, then the close button,
    // all on one row above a divider.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, top = 18.dp, end = 8.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.Info,
            contentDescription = null,
            modifier = Modifier.size(txgjPcTokens().layout.navigationIconSize),
            tint = MaterialTheme.colorScheme.primary,
        )
        Column(
            modifier = Modifier.weight(1f).padding(start = 12.dp),
        ) {
            Text(
                text = "图片信息",
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = fileName,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        IconButton(onClick = onDismiss) {
            Icon(imageVector = Icons.Outlined.Close, contentDescription = "关闭")
        }
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}

private val ImageInfoDialogWidth = 760.dp
private val ImageInfoDialogMinHeight = 460.dp
private val ImageInfoDialogMaxHeight = 680.dp
private val ActionGap = 10.dp

/**
 * The image info of the inspector panel. It does not scroll itself, since the inspector does.
 */
@Composable
internal fun ImageWorkbenchImageMetadataPanel(
    loadState: ImageInfoLoadState,
    modifier: Modifier = Modifier,
) {
    // Loading gets a minimum height of 120dp so the spinner has room; the other states size to
    // their content and take the caller's modifier unchanged.
    when (loadState) {
        ImageInfoLoadState.Loading -> ImageInfoDialogLoading(modifier = modifier.heightIn(min = 120.dp))
        ImageInfoLoadState.Empty -> ImageInfoPanelEmpty(modifier = modifier)
        is ImageInfoLoadState.Failed -> ImageInfoDialogFailed(message = loadState.message, modifier = modifier)
        is ImageInfoLoadState.Ready -> ImageInfoSections(info = loadState.info, modifier = modifier)
    }
}

@Composable
internal fun ImageInfoDialogContent(
    info: WorkbenchImageInfo,
    modifier: Modifier = Modifier,
) {
    // The dialog version adds its own vertical scroll and padding around the same sections used by
    // the panel.
    ImageInfoSections(
        info = info,
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 16.dp),
    )
}

@Composable
internal fun ImageInfoDialogLoading(modifier: Modifier = Modifier) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 3.dp)
    }
}

@Composable
internal fun ImageInfoDialogFailed(
    message: String,
    modifier: Modifier = Modifier,
) {
    // The padding is applied before centring, so long failure messages keep a 24dp margin on every
    // side.
    Box(modifier = modifier.padding(24.dp), contentAlignment = Alignment.Center) {
        Text(
            text = message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
internal fun ImageInfoPanelEmpty(modifier: Modifier = Modifier) {
    Box(modifier = modifier.padding(24.dp), contentAlignment = Alignment.Center) {
        Text(
            text = "选择图片后查看信息",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Read warnings first, then the file and image rows, then each metadata section in load order.
 */
@Composable
private fun ImageInfoSections(
    info: WorkbenchImageInfo,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        info.warnings.forEach { warning ->
            Text(
                text = warning,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        ImageInfoSection(ImageInfoBasicSectionTitle, info.basicRows)
        ImageInfoSection(ImageInfoImageSectionTitle, info.imageRows)
        info.metadataSections.forEach { section -> ImageInfoSection(section.title, section.rows) }
    }
}

@Composable
private fun ImageInfoSection(
    title: String,
    rows: List<ImageWorkbenchInfoRow>,
) {
    // An empty row list draws nothing, not even its title, so sections without data disappear from
    // the list.
    if (rows.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
        )
        ImageWorkbenchInfoRows(rows = rows)
    }
}
