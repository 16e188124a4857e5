/*
 * Builds, inside Compose, one callback that runs an action on a record's result file, plus the
 * rename dialog that action can open, and supplies the name rules and pre-checks that file changes
 * rely on. A single Mutex and a busy flag gate every operation: the callback or the dialog's
 * confirm button takes the lock with tryLock, sets busy and starts a coroutine that hands the lock
 * to a helper. The dialog is driven by three state holders (file, stem, error), and the action
 * helper receives setters for them. Renaming moves the file first and updates the record second,
 * undoing the move if the update throws.
 */
package com.ixlatia.txgj.pc.feature.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.ixlatia.txgj.pc.ui.components.LocalAppMessageHost
import com.ixlatia.txgj.pc.ui.components.isInvalidResourceEntryNameCharacter
import com.ixlatia.txgj.pc.ui.components.isReservedWindowsResourceName
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

/**
 * Returns a callback taking a file and an action; a call is dropped silently while another
 * operation holds the lock, busy is set, a rename dialog is open or the scope is no longer active.
 */
@Composable
internal fun rememberRecordFileActions(
    recordId: Long,
    originalFilesByResult: Map<Path, List<File>>,
    onPreviewImage: (File) -> Unit,
    onPreviewImages: (List<File>) -> Unit,
    onFileRenamed: suspend (Path, Path) -> Unit,
    onSaveAs: suspend (File) -> Unit,
    onFileRemoved: (Path) -> Unit,
): (File, RecordFileAction) -> Unit {
    // Remembered outside key(recordId), so the same Mutex survives a change of record and an
    // operation started for one record still blocks actions for the next until it releases the
    // lock.
    val operationMutex = remember { Mutex() }
    // Everything inside is keyed on recordId: switching records discards the dialog state, the
    // busy flag and the coroutine scope, and the old scope's jobs are cancelled as it leaves the
    // composition.
    return key(recordId) {
        val scope = rememberCoroutineScope()
        val messageHost = LocalAppMessageHost.current
        val tokens = txgjPcTokens()
        val currentOnPreviewImage by rememberUpdatedState(onPreviewImage)
        val currentOnPreviewImages by rememberUpdatedState(onPreviewImages)
        val currentOnFileRenamed by rememberUpdatedState(onFileRenamed)
        val currentOnFileRemoved by rememberUpdatedState(onFileRemoved)
        val currentOnSaveAs by rememberUpdatedState(onSaveAs)
        // Merges entries whose result paths resolve to the same absolute normalized path, so with
        // working directory /work the keys out/a.png and /work/out/a.png both become
        // /work/out/a.png; duplicate originals are then dropped by normalized path, keeping the
        // first one seen.
        val normalizedOriginalFilesByResult = remember(originalFilesByResult) {
            originalFilesByResult.entries
                .groupBy { (result, _) -> result.toAbsolutePath().normalize() }
                .mapValues { (_, entries) ->
                    entries.flatMap { (_, originals) -> originals }
                        .distinctBy { original -> original.toPath().toAbsolutePath().normalize() }
                }
        }
        val currentOriginalFilesByResult by rememberUpdatedState(normalizedOriginalFilesByResult)
        val busy = remember { mutableStateOf(false) }
        val renameFile = remember { mutableStateOf<File?>(null) }
        val renameStem = remember { mutableStateOf("") }
        val renameError = remember { mutableStateOf<String?>(null) }
        // The dialog shows only while renameFile is non-null; the extension is whatever follows
        // the stem, so photo.tar.gz gives stem photo.tar and extension .gz.
        renameFile.value?.let { file ->
            val stem = file.recordNameStem()
            val extension = file.name.removePrefix(stem)
            val autoError = recordFileNameError(renameStem.value, extension)
            // An error stored by a failed rename is shown in preference to the live validation
            // message until the next edit clears it.
            val displayError = renameError.value ?: autoError
            val canSubmit = !busy.value && autoError == null && renameStem.value != stem
            // Dismissal is ignored while busy, so the dialog cannot close mid-rename. The confirm
            // handler repeats the busy, validity and lock checks because canSubmit was computed at
            // composition and can be stale by click time, and it captures target, originals and
            // callback before launching so later recompositions cannot change them.
            AlertDialog(
                onDismissRequest = { if (!busy.value) renameFile.value = null },
                title = { Text("重命名结果文件", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardTitleGap)) {
                        // The extension appears as a fixed suffix outside the editable text, so
                        // only the stem can change; with no extension, no suffix is shown.
                        OutlinedTextField(
                            value = renameStem.value,
                            onValueChange = {
                                renameStem.value = it
                                renameError.value = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("文件名") },
                            suffix = extension.takeIf { it.isNotEmpty() }?.let { { Text(it) } },
                            singleLine = true,
                            isError = displayError != null,
                            enabled = !busy.value,
                            supportingText = {
                                Text(
                                    text = displayError ?: if (extension.isEmpty()) "请输入新的文件名" else "扩展名保持不变",
                                    color = if (displayError == null) {
                                        MaterialTheme.colorScheme.onSurfaceVariant
                                    } else {
                                        MaterialTheme.colorScheme.error
                                    },
                                )
                            },
                        )
                    }
                },
                dismissButton = {
                    TextButton(onClick = { renameFile.value = null }, enabled = !busy.value) {
                        Text("取消")
                    }
                },
                confirmButton = {
                    Button(
                        enabled = canSubmit,
                        onClick = {
                            val requestedStem = renameStem.value
                            if (busy.value || !scope.isActive) return@Button
                            if (recordFileNameError(requestedStem, extension) != null || requestedStem == stem) return@Button
                            if (!operationMutex.tryLock()) return@Button
                            val source = file.toPath().toAbsolutePath().normalize()
                            val target = source.resolveSibling(requestedStem + extension)
                            val originalPaths = currentOriginalFilesByResult.values.flatten().map { it.toPath() }
                            val renameCallback = currentOnFileRenamed
                            busy.value = true
                            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                                // The lock was taken in onClick; renameRecordFileAction releases it
                                // and clears busy on every path.
                                renameRecordFileAction(
                                    source,
                                    target,
                                    originalPaths,
                                    renameCallback,
                                    operationMutex,
                                    renameFile,
                                    renameError,
                                    busy,
                                    messageHost,
                                )
                            }
                        },
                    ) {
                        Text(if (busy.value) "重命名中" else "重命名")
                    }
                },
            )
        }
        // tryLock comes last in the && chain, so the lock is taken only when every other check has
        // passed; taking it earlier would leave it held with no coroutine to release it.
        val performAction: (File, RecordFileAction) -> Unit = { file, action ->
            if (!busy.value && renameFile.value == null && scope.isActive && operationMutex.tryLock()) {
                val source = file.toPath().toAbsolutePath().normalize()
                // Snapshots the map and callbacks at click time, so the coroutine keeps the values
                // that were current when the action was chosen.
                val originalFilesByResult = currentOriginalFilesByResult
                val originalPaths = originalFilesByResult.values.flatten().map { it.toPath() }
                val previewImage = currentOnPreviewImage
                val previewImages = currentOnPreviewImages
                val fileRemoved = currentOnFileRemoved
                busy.value = true
                // UNDISPATCHED runs the coroutine immediately on the current thread up to its
                // first suspension, so the helper starts before any further event or
                // recomposition.
                scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    // performRecordFileAction releases the lock and clears busy on every path.
                    // Rename only opens the dialog there; confirm takes the lock again.
                    performRecordFileAction(
                        action = action,
                        file = file,
                        source = source,
                        operationMutex = operationMutex,
                        setBusy = { busy.value = it },
                        originalsByResult = originalFilesByResult,
                        originals = originalPaths,
                        setRenameStem = { renameStem.value = it },
                        setRenameError = { renameError.value = it },
                        setRenameFile = { renameFile.value = it },
                        removeFile = fileRemoved,
                        previewImage = previewImage,
                        previewImages = previewImages,
                        currentSaveAs = { currentOnSaveAs },
                        messageHost = messageHost,
                    )
                }
            }
        }
        // This lambda is rebuilt on every recomposition, but it reads busy and renameFile through
        // their remembered holders, so an older copy still sees the live flags.
        performAction
    }
}

/**
 * A leading dot counts as part of the name: .env stays .env, a.b.c gives a.b, and a name with no
 * dot is returned whole.
 */
internal fun File.recordNameStem(): String {
    val dot = name.lastIndexOf('.')
    return if (dot > 0) name.substring(0, dot) else name
}

/**
 * Returns the message for the first rule broken, or null when the name is acceptable. The length
 * limit counts UTF-8 bytes of stem plus extension, so 86 three-byte CJK characters with no
 * extension (258 bytes) fail, while 85 (255 bytes) pass.
 */
private fun recordFileNameError(stem: String, extension: String): String? = when {
    stem.isBlank() -> "文件名不能为空"
    stem == "." || stem == ".." -> "请输入有效的文件名"
    stem.any { it.isInvalidResourceEntryNameCharacter() } -> "文件名不能包含 / \\ : * ? \" < > | 等字符"
    // Names such as " a" and "a." fail here.
    stem != stem.trim() || stem.endsWith('.') -> "文件名首尾不能有空格，末尾不能是句点"
    stem.isReservedWindowsResourceName() -> "该文件名是系统保留名称"
    (stem + extension).toByteArray(Charsets.UTF_8).size > 255 -> "文件名过长"
    else -> null
}

/**
 * Each check throws IllegalStateException with a user-facing message; returning normally means the
 * file may be renamed or removed.
 */
internal fun requireSavedRecordFile(source: Path, originalPaths: List<Path>) {
    check(!source.isWorkbenchResultPath()) { "请先保存结果，再操作文件" }
    // NOFOLLOW_LINKS makes a symbolic link fail this test even when it points at a regular file.
    check(Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) { "结果文件不存在或不是普通文件" }
    // Links can still sit in parent directories, so the resolved real path is checked again.
    val realSource = source.toRealPath()
    check(!realSource.isWorkbenchResultPath()) { "不能修改应用临时结果" }
    // An original matches by equal normalized path or, when it exists, by Files.isSameFile, which
    // also catches hard links and other spellings of the same file; the exists test keeps
    // isSameFile from throwing for a missing original.
    check(originalPaths.none { original ->
        source == original.toAbsolutePath().normalize() ||
            (Files.exists(original) && Files.isSameFile(source, original))
    }) { "不能重命名或移除原始图片" }
}

// Renames the file, then updates the record; if the update fails the rename is rolled back.
internal suspend fun renameRecordResultFile(
    source: Path,
    target: Path,
    originals: List<Path>,
    onFileRenamed: suspend (Path, Path) -> Unit,
) = withContext(NonCancellable) {
    // NonCancellable ensures that once the move has happened, the record update and any rollback
    // finish even if the caller's scope is cancelled, for example when the record changes.
    moveRecordResult(source, originals, target)
    try {
        onFileRenamed(source, target)
    } catch (error: Exception) {
        // A null result means the file is back at source.
        val rollbackError = rollbackRecordMove(target, source)
        if (rollbackError == null) {
            // The original error stays attached as the cause, so its details survive.
            throw IllegalStateException("记录更新失败，已恢复原文件名：${error.localizedMessage ?: "请重试"}", error)
        }
        // Attaches the rollback failure to the update error, so both appear in the stack trace.
        error.addSuppressed(rollbackError)
        // The message names the new file name because the file is left there.
        throw IllegalStateException(
            "文件已重命名为 ${target.fileName}，但记录更新失败且无法恢复原文件名。请在文件夹中检查：${error.localizedMessage ?: "未知错误"}",
            error,
        )
    }
}
