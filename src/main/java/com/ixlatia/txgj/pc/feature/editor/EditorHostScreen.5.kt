package com.ixlatia.txgj.pc.feature.editor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixlatia.txgj.editor.EditorException
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Opens the chosen files in a background coroutine. When placing into a document that
// already has content, plain images are placed into it and PSD / PSB files open as new
// documents; the files that could not be opened are reported together at the end.
fun openFiles(
    document: EditorDocument,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    documents: SnapshotStateList<EditorDocument>,
    activeId: MutableState<String>,
    allSessions: ConcurrentHashMap.KeySetView<EditorDocument, Boolean>,
    localDialogActive: MutableState<Boolean>,
    messages: AppMessageHostState,
    pickerOpen: MutableState<Boolean>,
    confirmation: MutableState<EditorConfirmation?>,
    closeRequest: MutableState<EditorCloseRequest?>,
    exportDialog: MutableState<Boolean>,
    closeQueueActive: MutableState<Boolean>,
    files: List<File>,
    place: Boolean
) {
    if (!canStart(
            scope,
            localDialogActive,
            messages,
            documents,
            working,
            pickerOpen,
            confirmation,
            closeRequest,
            exportDialog,
            closeQueueActive
        )
    ) {
        return
    }
    // This is cleared only in the finally block below, after any placement has been resolved.
    working.value = true
    scope.launch {
        var placementToken: Long? = null
        try {
            val unique = withContext(Dispatchers.IO) {
                uniqueFiles(files)
            }
            // Without a document that already has content, every file opens as its own document.
            val reorder = place && document.session.snapshot.value.hasDocument
            val ordered = if (reorder) {
                // Sorting by a Boolean puts false first, so PSD / PSB files come before plain
                // images, and files of the same kind keep their original order.
                unique.sortedBy { it.extension.lowercase(Locale.ROOT) !in setOf("psd", "psb") }
            } else {
                unique
            }
            val failures = ArrayList<String>()
            for (file in ordered) {
                try {
                    val extension = file.extension.lowercase(Locale.ROOT)
                    require(file.isFile && extension in editorDocumentExtensions) {
                        "格式不受支持，请选择图片或 PSD / PSB。"
                    }
                    val psd = extension in setOf("psd", "psb")
                    if (reorder && !psd) {
                        // One placement is started per batch, and every plain image in the batch
                        // is placed into it.
                        if (placementToken == null) {
                            try {
                                document.session.beginPlacement()
                            } finally {
                                // The token is read even when starting the placement fails,
                                // so a half-started placement is still cleaned up below.
                                placementToken = document.session.snapshot.value.pendingEdit?.token
                            }
                            check(placementToken != null) { "未能开始置入，请重试。" }
                        }
                        document.session.placeImage(file)
                        document.workspace.showPlacedImage()
                        activeId.value = document.id
                        continue
                    }
                    // Canonical paths are compared, so a file reached through a different path
                    // switches to the open document instead of opening again.
                    val existing = documents.firstOrNull {
                        it.source?.canonicalFile == file.canonicalFile ||
                            it.session.currentFile.value?.canonicalFile == file.canonicalFile
                    }
                    if (existing != null) {
                        activeId.value = existing.id
                        continue
                    }
                    // The limit is checked before each open, so once 16 documents hold content,
                    // each remaining file is reported as a failure.
                    require(documents.count { it.session.snapshot.value.hasDocument } < 16) {
                        "已打开16个文档，请关闭部分文档后继续。"
                    }
                    val opened = openCandidate(confirmation, file)
                    if (opened != null) {
                        addDocument(documents, allSessions, activeId, scope, opened)
                    }
                } catch (exception: CancellationException) {
                    // Cancellation is rethrown so it is not reported as a failed file.
                    throw exception
                } catch (exception: Exception) {
                    failures += "${file.name}：${exception.message ?: "打开失败"}"
                }
            }
            if (failures.isNotEmpty()) {
                showError(
                    scope,
                    messages,
                    EditorException(
                        buildString {
                            // With 8 failures, the first 5 are listed, followed by "另有3个文件未打开。".
                            append(failures.take(5).joinToString(separator = "\n"))
                            if (failures.size > 5) {
                                append("\n另有${failures.size - 5}个文件未打开。")
                            }
                        }
                    )
                )
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            showError(scope, messages, exception)
        } finally {
            val pending = document.session.snapshot.value.pendingEdit
            // Matching the token means only a placement started by this call is touched, never
            // another pending edit.
            if (pending != null && pending.token == placementToken) {
                if (pending.changed) {
                    // The placement changed the target document, so keep it in front.
                    activeId.value = document.id
                } else {
                    // NonCancellable lets the discard finish even when this coroutine was
                    // cancelled; otherwise a suspending call here would throw straight away.
                    withContext(NonCancellable) {
                        discardPlacement(document, pending, scope, messages)
                    }
                }
            }
            working.value = false
        }
    }
}
