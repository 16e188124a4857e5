/*
 * Runs one record file action (preview, reveal, copy, save as, rename or trash) against a saved
 * record file and turns its outcome into an optional message. Each branch of the action switch
 * yields a RecordFileFeedback or null, and any non-cancellation exception becomes an error
 * feedback instead. The busy flag and the operation mutex are always released in the finally
 * block, and only then is any feedback shown through the message host.
 */
package com.ixlatia.txgj.pc.feature.records

import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.foundation.image.isSupportedImageFile
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import java.io.File
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * The caller must already hold operationMutex, because the finally block unlocks it
 * unconditionally and unlocking a mutex that is not locked throws.
 */
internal suspend fun performRecordFileAction(
    action: RecordFileAction,
    file: File,
    source: Path,
    operationMutex: Mutex,
    setBusy: (Boolean) -> Unit,
    originalsByResult: Map<Path, List<File>>,
    originals: List<Path>,
    setRenameStem: (String) -> Unit,
    setRenameError: (String?) -> Unit,
    setRenameFile: (File?) -> Unit,
    removeFile: (Path) -> Unit,
    previewImage: (File) -> Unit,
    previewImages: (List<File>) -> Unit,
    currentSaveAs: () -> suspend (File) -> Unit,
    messageHost: AppMessageHostState,
) {
    var feedback: RecordFileFeedback? = null
    try {
        feedback = when (action) {
            RecordFileAction.Preview -> {
                // A missing file throws here, so previewImage is never called and the exception
                // becomes error feedback.
                withContext(Dispatchers.IO) { requireRecordImageExists(source) }
                previewImage(source.toFile())
                null
            }

            RecordFileAction.PreviewOriginal -> {
                val originalFiles = originalsByResult[source] ?: emptyList()
                // Originals are filtered for existence off the main thread; a source with no entry
                // in the map yields an empty list and fails the check below.
                val available = withContext(Dispatchers.IO) { originalFiles.filter { it.exists() } }
                check(available.isNotEmpty()) { "原始文件不存在或未记录原文件位置" }
                val notices = mutableListOf<String>()
                if (available.size == 1) {
                    val original = available.single()
                    if (original.isSupportedImageFile()) {
                        previewImage(original)
                    } else {
                        revealRecordFile(original.toPath())
                    }
                } else if (available.all { it.isSupportedImageFile() }) {
                    previewImages(available)
                } else {
                    // Mixed originals cannot be previewed together; locate the first one instead.
                    revealRecordFile(available.first().toPath())
                    notices.add("原文件包含非图片，已在文件夹中定位第一个原文件")
                }
                // For example, if three originals were recorded, two still exist and both are
                // images, then both are previewed and the warning reports one missing file.
                val missingCount = originalFiles.size - available.size
                if (missingCount > 0) {
                    notices.add("$missingCount 个原文件不存在")
                }
                if (notices.isNotEmpty()) {
                    RecordFileFeedback(notices.joinToString("；"), AppMessageType.Warning)
                } else {
                    null
                }
            }

            RecordFileAction.Reveal -> {
                revealRecordFile(source)
                null
            }

            RecordFileAction.CopyImage -> {
                copyRecordImage(source)
                RecordFileFeedback("已复制", AppMessageType.Success)
            }

            RecordFileAction.SaveAs -> {
                // The save-as callback is fetched when the action runs, not when it was requested.
                val saveAs = currentSaveAs()
                saveAs(source.toFile())
                null
            }

            RecordFileAction.CopyPath -> {
                copyRecordPath(source)
                RecordFileFeedback("已复制文件路径", AppMessageType.Success)
            }

            RecordFileAction.Rename -> {
                // If the check throws, the rename state below is never set.
                checkSavedRecordFile(source, originals)
                setRenameStem(file.recordNameStem())
                setRenameError(null)
                setRenameFile(source.toFile())
                null
            }

            RecordFileAction.Trash -> {
                // Once the trash move starts it runs to completion even if the caller is
                // cancelled, and its returned feedback is used as is.
                withContext(NonCancellable) {
                    moveRecordFileToTrash(removeFile, source, originals)
                }
            }
        }
    } catch (exception: Exception) {
        // Cancellation propagates and skips the message below, while any other failure shows its
        // localized message or a fallback text.
        rethrowIfCancellation(exception)
        feedback = RecordFileFeedback(exception.localizedMessage ?: "文件操作失败", AppMessageType.Error)
    } finally {
        setBusy(false)
        operationMutex.unlock()
    }
    // Feedback is shown only after the lock is released, so a slow message never blocks the next
    // file operation.
    feedback?.let {
        messageHost.showMessage(it.message, it.type)
    }
}
