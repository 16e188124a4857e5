package com.ixlatia.txgj.pc.feature.editor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixlatia.txgj.pc.foundation.config.DesktopLaunchMode
import com.ixlatia.txgj.pc.foundation.platform.DesktopAppPaths
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import java.io.File
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * 启动时恢复本机草稿并打开传入的文件，之后每 30 秒保存一次打开的文档，退出时清理会话。
 */
private suspend fun CoroutineScope.runEditorHostStartup(
    recoveryDirectory: File,
    document: EditorDocument,
    sourceFiles: List<File>,
    documents: SnapshotStateList<EditorDocument>,
    working: MutableState<Boolean>,
    confirmation: MutableState<EditorConfirmation?>,
    allSessions: ConcurrentHashMap.KeySetView<EditorDocument, Boolean>,
    activeId: MutableState<String?>,
    scope: CoroutineScope,
    messages: AppMessageHostState,
    closeQueueActive: MutableState<Boolean>,
    localDialogActive: MutableState<Boolean>,
    pickerOpen: MutableState<Boolean>,
    closeRequest: MutableState<EditorCloseRequest?>,
    exportDialog: MutableState<Boolean>
) {
    try {
        // Listing runs on IO. mkdirs makes sure the folder exists for later saves, and orEmpty
        // covers a null result from listFiles. The .psd match ignores case.
        val recoveryFiles = withContext(Dispatchers.IO) {
            recoveryDirectory.mkdirs()
            recoveryDirectory.listFiles { _, name ->
                name.endsWith(".psd", true)
            }.orEmpty().toList()
        }
        if (recoveryFiles.isNotEmpty()) {
            working.value = true
            // If the user declines, the drafts are left on disk and nothing is opened here.
            val ok = ask(confirmation, "恢复未完成的编辑", "发现${recoveryFiles.size}个本机编辑草稿。恢复不会扣积分，也不会覆盖原图。")
            if (ok) {
                recoveryFiles.forEach { file ->
                    val next = EditorDocument()
                    // Each draft has its own try, so one bad file is reported and its session
                    // disposed without stopping the rest.
                    try {
                        next.session.openRecovery(file, true)
                        val metadata = Properties()
                        val metadataFile = File(recoveryDirectory, "${file.nameWithoutExtension}.properties")
                        withContext(Dispatchers.IO) {
                            // The metadata file is optional; without it the name falls back to the
                            // default and source stays null.
                            if (metadataFile.isFile) metadataFile.inputStream().use { metadata.load(it) }
                        }
                        next.name = metadata.getProperty("name", "恢复的图片")
                        next.source = metadata.getProperty("source")?.let(::File)
                        withContext(Dispatchers.IO) {
                            finishRecovery(next, recoveryDirectory)
                        }
                        addDocument(documents, allSessions, activeId, scope, next)
                        // Draft files are deleted only after the document was added, so a failure
                        // earlier keeps them for the next launch.
                        withContext(Dispatchers.IO) {
                            file.delete()
                            metadataFile.delete()
                        }
                    } catch (throwable: Exception) {
                        next.session.dispose()
                        showError(scope, messages, throwable)
                    }
                }
            }
            working.value = false
        } else if (DesktopLaunchMode.isUiPreview() && System.getProperty("txgj.editor.demo") == "true") {
            working.value = true
            try {
                val previewDirectory = DesktopAppPaths.dataDirectory.resolve("editor-preview").toFile()
                document.source = prepareEditorPreviewDocument(document.session, previewDirectory)
                document.name = "海岸练习.psd"
            } catch (throwable: Exception) {
                showError(scope, messages, throwable)
            } finally {
                working.value = false
            }
        }
        // Passed files open after recovery, so recovered tabs are added first.
        if (sourceFiles.isNotEmpty()) {
            openFiles(document, scope, working, documents, activeId, allSessions, localDialogActive, messages, pickerOpen, confirmation, closeRequest, exportDialog, closeQueueActive, sourceFiles)
        }
        while (isActive) {
            delay(30000)
            // The save pass is skipped while other work or the close queue runs; the next try is
            // 30 s later.
            if (working.value || closeQueueActive.value) continue
            // A copy is iterated so tabs added or closed during IO saves don't disturb the loop.
            val active = documents.toList()
            active.forEach { item ->
                try {
                    withContext(Dispatchers.IO) {
                        reportDocument(item, recoveryDirectory)
                    }
                } catch (throwable: Exception) {
                    showError(scope, messages, throwable)
                }
            }
        }
    } finally {
        // NonCancellable lets cleanup finish even when this coroutine ends by cancellation.
        withContext(NonCancellable + Dispatchers.IO) {
            cleanupSessions(allSessions, recoveryDirectory)
        }
    }
}
