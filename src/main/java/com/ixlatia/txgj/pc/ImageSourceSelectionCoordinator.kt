/*
 * Routes a feature's request for source files to the resource-manager overlay, the shell's image
 * source picker, or straight into a workbench, then turns the overlay's selection into workbench
 * files. showResourceManager registers a callback, and handleResourceSelection dispatches on the
 * selection mode: file modes go to handleFileSelection, which either updates an open workbench of
 * the same feature or opens a new one, and folder modes go to handleFolderSelection, which lists
 * the folder on the IO dispatcher and caps the result. Warnings go through the message host from
 * coroutines in the shared scope. The composable factory keeps one coordinator per set of
 * dependencies across recompositions.
 */
package com.ixlatia.txgj.pc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import com.ixlatia.txgj.pc.appshell.AppShellCoordinator
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import com.ixlatia.txgj.pc.ui.components.AppOverlayState
import com.ixlatia.txgj.pc.ui.components.ImageResourceManagerSelectionMode
import com.ixlatia.txgj.pc.ui.feature.presentation
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ImageSourceSelectionCoordinator(
    private val shellCoordinator: AppShellCoordinator,
    private val overlayState: AppOverlayState,
    private val messageHostState: AppMessageHostState,
    private val coroutineScope: CoroutineScope
) {
    /**
     * The current overlay is dismissed first, then the shell opens the workbench. Every path in
     * this class that opens a workbench goes through here.
     */
    fun openWorkbench(feature: AppFeature, sourceFiles: List<File>) {
        overlayState.dismissCurrent()
        shellCoordinator.openWorkbench(feature, sourceFiles)
    }

    /**
     * PDF_TO_IMAGE skips the picker and opens the resource manager in Pdf mode. TEXT_TO_IMAGE and
     * IMAGE_EDITOR open an empty workbench. Every other feature gets the shell's picker, with
     * origin passed on as given, possibly null.
     */
    fun handleImageSourceRequest(feature: AppFeature, origin: Offset?) {
        when (feature) {
            AppFeature.PDF_TO_IMAGE -> {
                showResourceManager(feature, ImageResourceManagerSelectionMode.Pdf)
            }
            AppFeature.TEXT_TO_IMAGE -> openWorkbench(feature, emptyList())
            AppFeature.IMAGE_EDITOR -> openWorkbench(feature, emptyList())
            else -> shellCoordinator.showImageSourcePicker(feature, origin)
        }
    }

    /**
     * The shell picker is dismissed before the overlay opens. replaceCurrentWorkbenchFiles is
     * carried into the selection callback, but only Images mode passes it on. The overlay's cap
     * comes from resourceSelectionLimit, while folder results are capped separately by the
     * feature's imageSourcePolicy.
     */
    fun showResourceManager(
        feature: AppFeature,
        mode: ImageResourceManagerSelectionMode,
        initialDirectory: File? = null,
        initialSelectedFiles: List<File> = emptyList(),
        replaceCurrentWorkbenchFiles: Boolean = false
    ) {
        shellCoordinator.dismissImageSourcePicker()
        overlayState.showResourceManager(
            title = feature.presentation.displayName,
            selectionMode = mode,
            maxSelectedFiles = resourceSelectionLimit(feature, mode),
            initialDirectory = initialDirectory,
            initialSelectedFiles = initialSelectedFiles
        ) { files ->
            handleResourceSelection(feature, mode, files, replaceCurrentWorkbenchFiles)
        }
    }

    private fun handleResourceSelection(
        feature: AppFeature,
        mode: ImageResourceManagerSelectionMode,
        files: List<File>,
        replaceCurrentWorkbenchFiles: Boolean
    ) {
        // Folder modes use only the first returned file as the chosen folder. An empty list gives
        // null, which handleFolderSelection reports as a warning.
        val selectedFolder = files.firstOrNull()
        when (mode) {
            ImageResourceManagerSelectionMode.Images -> handleFileSelection(
                feature,
                files,
                emptyMessage = "未选择图片",
                replaceCurrentWorkbenchFiles = replaceCurrentWorkbenchFiles
            )
            // Only the first file is kept, and reuse is off, so a new workbench is always opened.
            ImageResourceManagerSelectionMode.SingleImage -> handleFileSelection(
                feature,
                files.take(1),
                emptyMessage = "未选择图片",
                reuseCurrentWorkbench = false
            )
            ImageResourceManagerSelectionMode.Folder -> handleFolderSelection(
                feature,
                selectedFolder,
                "该文件夹没有可用图片",
                selectionUnit = "张图片"
            ) { folder -> folder.listWorkbenchImageFiles() }
            ImageResourceManagerSelectionMode.Media -> handleFileSelection(
                feature,
                files,
                emptyMessage = "未选择素材"
            )
            ImageResourceManagerSelectionMode.MediaFolder -> handleFolderSelection(
                feature,
                selectedFolder,
                "该文件夹没有可用图片或视频",
                selectionUnit = "个素材"
            ) { folder -> folder.listWorkbenchMediaFiles() }
            ImageResourceManagerSelectionMode.Pdf -> handleFileSelection(
                feature,
                files,
                emptyMessage = "未选择 PDF"
            )
            ImageResourceManagerSelectionMode.PdfFolder -> handleFolderSelection(
                feature,
                selectedFolder,
                "该文件夹没有可用 PDF",
                selectionUnit = "个 PDF"
            ) { folder -> folder.listWorkbenchPdfFiles() }
            // Editor documents also never merge into an open workbench.
            ImageResourceManagerSelectionMode.EditorDocument -> handleFileSelection(
                feature,
                files,
                emptyMessage = "未选择文档",
                reuseCurrentWorkbench = false
            )
            // A SaveText selection is ignored here.
            ImageResourceManagerSelectionMode.SaveText -> Unit
        }
    }

    private fun handleFolderSelection(
        feature: AppFeature,
        folder: File?,
        emptyMessage: String,
        selectionUnit: String,
        filesInFolder: (File) -> List<File>
    ) {
        // The null check runs inside the coroutine, so every outcome, including the warnings,
        // happens asynchronously in the shared scope.
        coroutineScope.launch {
            if (folder == null) {
                messageHostState.showMessage("未选择文件夹", AppMessageType.Warning)
                return@launch
            }
            // Listing runs on Dispatchers.IO. The coroutine resumes in the scope's context before
            // the workbench is opened.
            val sourceFiles = withContext(Dispatchers.IO) { filesInFolder(folder) }
            if (sourceFiles.isEmpty()) {
                messageHostState.showMessage(emptyMessage, AppMessageType.Warning)
                return@launch
            }
            val selectionLimit = feature.imageSourcePolicy().maxSelectedFiles
            // A null limit means no cap. With a limit of 20 and 35 files found, the first 20 are
            // kept, truncated is true, and the warning reports 20 as both the limit and the count
            // chosen.
            val acceptedSourceFiles = selectionLimit?.let(sourceFiles::take) ?: sourceFiles
            openWorkbench(feature, acceptedSourceFiles)
            val truncated = acceptedSourceFiles.size < sourceFiles.size
            if (truncated) {
                messageHostState.showMessage(
                    "最多支持 $selectionLimit $selectionUnit，已选择前 ${acceptedSourceFiles.size} $selectionUnit",
                    AppMessageType.Warning
                )
            }
        }
    }

    private fun handleFileSelection(
        feature: AppFeature,
        files: List<File>,
        emptyMessage: String,
        reuseCurrentWorkbench: Boolean = true,
        replaceCurrentWorkbenchFiles: Boolean = false
    ) {
        // An empty selection only shows the mode's warning and opens nothing.
        if (files.isEmpty()) {
            coroutineScope.launch {
                messageHostState.showMessage(emptyMessage, AppMessageType.Warning)
            }
            return
        }
        val currentWorkbench = shellCoordinator.state.workbenchSession
        // The open session is reused only when reuse is allowed and it belongs to the same
        // feature. Otherwise a new workbench is opened with these files.
        if (reuseCurrentWorkbench && currentWorkbench != null && currentWorkbench.feature == feature) {
            // In replace mode the selection is used as is. Otherwise it is combined with the
            // session's current files through reorderedWithSelection.
            val nextFiles = if (replaceCurrentWorkbenchFiles) {
                files
            } else {
                currentWorkbench.sourceFiles.reorderedWithSelection(files)
            }
            // Comparison is by absolute path and is order-sensitive, so the same files in a
            // different order count as changed.
            val sourceUnchanged = nextFiles.map { it.absolutePath } == currentWorkbench.sourceFiles.map { it.absolutePath }
            // Only PDF_TO_IMAGE in merge mode treats an unchanged list as "nothing new": it warns
            // and leaves the session alone. Other features call replaceWorkbenchSourceFiles even
            // when nothing changed.
            if (!replaceCurrentWorkbenchFiles && feature == AppFeature.PDF_TO_IMAGE && sourceUnchanged) {
                coroutineScope.launch {
                    messageHostState.showMessage("没有新增 PDF 文件", AppMessageType.Warning)
                }
                return
            }
            shellCoordinator.replaceWorkbenchSourceFiles(nextFiles)
        } else {
            openWorkbench(feature, files)
        }
    }
}

@Composable
internal fun rememberImageSourceSelectionCoordinator(
    shellCoordinator: AppShellCoordinator,
    overlayState: AppOverlayState,
    messageHostState: AppMessageHostState,
    coroutineScope: CoroutineScope,
): ImageSourceSelectionCoordinator {
    // Keyed on all four dependencies, so replacing any one of them creates a new coordinator.
    return remember(
        shellCoordinator,
        overlayState,
        messageHostState,
        coroutineScope,
    ) {
        ImageSourceSelectionCoordinator(
            shellCoordinator,
            overlayState,
            messageHostState,
            coroutineScope,
        )
    }
}
