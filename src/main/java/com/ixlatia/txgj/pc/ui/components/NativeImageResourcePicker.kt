/*
 * Shows a native folder, save or file dialog from Compose, with a translucent mask that blocks
 * input to the app while the dialog is open. NativeImageResourcePicker runs
 * openNativeResourcePicker in a LaunchedEffect and turns its outcome into a confirm call, a
 * dismiss call or a warning message. openNativeResourcePicker chooses the dialog kind from the
 * selection mode, then merges newly picked files with earlier ones under an optional count limit.
 * fileKitType supplies each mode's dialog filter, and isAcceptedBy is the check applied to the
 * files that come back.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

import com.ixlatia.txgj.pc.foundation.image.isSupportedImageFile
import com.ixlatia.txgj.pc.foundation.image.isSupportedMediaFile
import com.ixlatia.txgj.pc.foundation.image.isSupportedPdfFile
import com.ixlatia.txgj.pc.foundation.image.SupportedImageFileExtensions
import com.ixlatia.txgj.pc.foundation.image.SupportedPdfFileExtensions
import com.ixlatia.txgj.pc.foundation.image.SupportedVideoFileExtensions
import com.ixlatia.txgj.pc.foundation.platform.MacAppStoreBridge
import com.ixlatia.txgj.pc.foundation.platform.NativeFileDialogRuntime

import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.dialogs.FileKitDialogSettings
import io.github.vinceglb.filekit.dialogs.FileKitMode
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.openDirectoryPicker
import io.github.vinceglb.filekit.dialogs.openFilePicker
import io.github.vinceglb.filekit.dialogs.openFileSaver

import java.awt.Window
import java.io.File
import java.util.concurrent.CancellationException

import org.slf4j.LoggerFactory

private val NativeResourcePickerLogger = LoggerFactory.getLogger("NativeImageResourcePicker")

/**
 * The visible output is only the mask, since the dialog runs inside the effect. Each run that
 * finishes ends by calling onConfirm or onDismiss, while a cancelled run calls neither.
 */
@Composable
fun NativeImageResourcePicker(
    featureName: String,
    selectionMode: ImageResourceManagerSelectionMode,
    maxSelectedFiles: Int?,
    initialDirectory: File?,
    initialSelectedFiles: List<File>,
    initialSaveFileName: String,
    saveFileTypes: List<String>,
    parentWindow: Window,
    onDismiss: () -> Unit,
    onConfirm: (List<File>) -> Unit,
    modifier: Modifier = Modifier,
) {
    val messageHost = LocalAppMessageHost.current
    // The callbacks are not effect keys, so a parent that recomposes with new lambdas does not
    // reopen the dialog. These wrappers make the running effect call the newest lambdas anyway.
    val latestOnDismiss by rememberUpdatedState(onDismiss)
    val latestOnConfirm by rememberUpdatedState(onConfirm)

    // Changing any of these inputs cancels the running effect and opens a fresh dialog with the
    // new values.
    LaunchedEffect(
        featureName,
        selectionMode,
        maxSelectedFiles,
        initialDirectory,
        initialSelectedFiles,
        initialSaveFileName,
        saveFileTypes,
        parentWindow,
    ) {
        try {
            when (
                val outcome = openNativeResourcePicker(
                    featureName = featureName,
                    selectionMode = selectionMode,
                    maxSelectedFiles = maxSelectedFiles,
                    initialDirectory = initialDirectory,
                    initialSelectedFiles = initialSelectedFiles,
                    initialSaveFileName = initialSaveFileName,
                    saveFileTypes = saveFileTypes,
                    parentWindow = parentWindow,
                )
            ) {
                NativeResourcePickerOutcome.Cancelled -> latestOnDismiss()
                is NativeResourcePickerOutcome.LimitReached -> {
                    messageHost.showMessage(
                        "最多支持 ${outcome.limit} ${selectionMode.selectionUnit}，请先移除已有项",
                        AppMessageType.Warning,
                    )
                    latestOnDismiss()
                }

                is NativeResourcePickerOutcome.Selected -> {
                    // This receives the whole result list, preserved files included, before it is
                    // passed to onConfirm.
                    MacAppStoreBridge.retainFileAccess(outcome.files)
                    // discardedCount can only be positive when a limit was given, because without
                    // one every accepted file is appended. That is why checkNotNull is expected to
                    // pass.
                    if (outcome.discardedCount > 0) {
                        val limit = checkNotNull(outcome.limit)
                        messageHost.showMessage(
                            "最多支持 $limit ${selectionMode.selectionUnit}，已保留前 $limit ${selectionMode.selectionUnit}",
                            AppMessageType.Warning,
                        )
                    }
                    latestOnConfirm(outcome.files)
                }
            }
        } catch (cause: CancellationException) {
            // Cancellation happens when the keys change or the composable leaves the composition.
            // Rethrowing it stops that case from being shown as a failure and keeps both callbacks
            // from firing.
            throw cause
        } catch (cause: Throwable) {
            // Fatal JVM errors propagate. Every other failure, including the "no supported files"
            // error raised by the picker, is logged, shown as a warning and dismissed.
            if (cause is VirtualMachineError || cause is ThreadDeath) {
                throw cause
            }
            NativeResourcePickerLogger.warn("Native resource picker failed", cause)
            messageHost.showMessage("系统选择器打开失败，请重试", AppMessageType.Warning)
            latestOnDismiss()
        }
    }

    NativeResourcePickerProgress(modifier)
}

@Composable
private fun NativeResourcePickerProgress(modifier: Modifier) {
    // Translucent mask that swallows all pointer events while the native chooser is open.
    Surface(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Consuming every change in the Initial pass marks it consumed before other
                // handlers see it. The loop ends only when the pointerInput coroutine is cancelled
                // as the mask leaves the composition.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        event.changes.forEach { change -> change.consume() }
                    }
                }
            },
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.72f),
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
    }
}

private suspend fun openNativeResourcePicker(
    featureName: String,
    selectionMode: ImageResourceManagerSelectionMode,
    maxSelectedFiles: Int?,
    initialDirectory: File?,
    initialSelectedFiles: List<File>,
    initialSaveFileName: String,
    saveFileTypes: List<String>,
    parentWindow: Window,
): NativeResourcePickerOutcome {
    NativeFileDialogRuntime.prepare()
    val settings = FileKitDialogSettings(
        title = "$featureName：${selectionMode.title}",
        parentWindow = parentWindow,
    )
    // The start folder is initialDirectory if it is an existing directory. Otherwise it is the
    // parent of the first preselected file, if that parent is a directory. Otherwise it is null
    // and the dialog uses its own default.
    val directory = initialDirectory
        ?.takeIf { it.isDirectory }
        ?: initialSelectedFiles.firstOrNull()?.parentFile?.takeIf { it.isDirectory }
    val platformDirectory = directory?.let(::PlatformFile)

    // Modes without file selection open a directory picker and return the single chosen folder. A
    // closed dialog gives Cancelled.
    if (!selectionMode.usesFileSelection) {
        val selectedFolder = FileKit.openDirectoryPicker(
            directory = platformDirectory,
            dialogSettings = settings,
        )?.file
        return selectedFolder?.let { folder ->
            NativeResourcePickerOutcome.Selected(listOf(folder))
        } ?: NativeResourcePickerOutcome.Cancelled
    }

    if (selectionMode == ImageResourceManagerSelectionMode.SaveText) {
        // An empty saveFileTypes falls back to DefaultTextSaveFileTypes, and the first entry
        // becomes the default extension.
        val fileTypes = saveFileTypes.ifEmpty { DefaultTextSaveFileTypes }
        val defaultFileType = fileTypes.first()
        val saveDirectory = directory ?: defaultImageDirectory()
        // Only the resolved base name is used here; the dialog adds the extension through
        // defaultExtension. saveDirectory only feeds this name resolution, while the dialog itself
        // still gets platformDirectory, which may be null.
        val baseName = saveDirectory.resolveSaveTextFile(
            fileName = initialSaveFileName,
            fileType = defaultFileType,
            fileTypes = fileTypes,
        ).nameWithoutExtension
        val selectedFile = FileKit.openFileSaver(
            suggestedName = baseName,
            defaultExtension = defaultFileType.normalizedExtension(),
            allowedExtensions = fileTypes.mapTo(linkedSetOf(), String::normalizedExtension),
            directory = platformDirectory,
            dialogSettings = settings,
        )?.file
        return selectedFile?.let { file ->
            NativeResourcePickerOutcome.Selected(listOf(file))
        } ?: NativeResourcePickerOutcome.Cancelled
    }

    // In single-file mode, or with a limit of 1, a new pick replaces the old selection. Otherwise
    // earlier files that still pass the mode check are kept, deduplicated by canonical path.
    val preservedFiles = if (selectionMode.singleFileSelection || maxSelectedFiles == 1) {
        emptyList()
    } else {
        initialSelectedFiles
            .filter { file -> file.isAcceptedBy(selectionMode) }
            .distinctBy(File::canonicalPathKey)
    }
    // A null limit means unlimited. With limit 5 and 3 preserved files, capacity is 2. With limit
    // 2 and 3 preserved files, the result is coerced to 0, so LimitReached is returned without
    // opening a dialog.
    val remainingCapacity = maxSelectedFiles?.let { limit ->
        (limit - preservedFiles.size).coerceAtLeast(0)
    }
    if (remainingCapacity == 0) {
        return NativeResourcePickerOutcome.LimitReached(checkNotNull(maxSelectedFiles))
    }

    // This uses the same condition as the preservation step, so a replacing pick also opens a
    // single-file dialog.
    val pickedFiles = if (selectionMode.singleFileSelection || maxSelectedFiles == 1) {
        listOfNotNull(
            FileKit.openFilePicker(
                type = selectionMode.fileKitType(),
                directory = platformDirectory,
                dialogSettings = settings,
            )?.file,
        )
    } else {
        // The multiple picker returns null when the dialog is closed. orEmpty turns that into an
        // empty list, which the next line reports as Cancelled.
        FileKit.openFilePicker(
            type = selectionMode.fileKitType(),
            mode = FileKitMode.Multiple(),
            directory = platformDirectory,
            dialogSettings = settings,
        ).orEmpty().map { platformFile -> platformFile.file }
    }
    // Cancelling returns Cancelled even when preserved files exist, so the caller dismisses rather
    // than confirming the old selection again.
    if (pickedFiles.isEmpty()) return NativeResourcePickerOutcome.Cancelled

    // Picked files are kept only if they pass the mode check, appear once by canonical path, and
    // are not already among the preserved files.
    val acceptedFiles = pickedFiles
        .filter { file -> file.isAcceptedBy(selectionMode) }
        .distinctBy(File::canonicalPathKey)
        .filterNot { file -> preservedFiles.any { existing -> existing.canonicalPathKey() == file.canonicalPathKey() } }
    // If every pick was unsupported or already present, the preserved files are returned
    // unchanged. With nothing preserved, error() throws, and the composable reports that as a
    // failure.
    if (acceptedFiles.isEmpty()) {
        if (preservedFiles.isNotEmpty()) {
            return NativeResourcePickerOutcome.Selected(preservedFiles)
        }
        error("System picker returned no supported files")
    }

    // Preserved files always come first. For example, with capacity 2 and 4 accepted files, 2 are
    // appended, discardedCount is 2 and the limit is passed on for the warning.
    val appendedFiles = remainingCapacity?.let { capacity -> acceptedFiles.take(capacity) } ?: acceptedFiles
    val resultFiles = preservedFiles + appendedFiles
    val discardedCount = acceptedFiles.size - appendedFiles.size
    return NativeResourcePickerOutcome.Selected(
        files = resultFiles,
        discardedCount = discardedCount,
        limit = maxSelectedFiles,
    )
}

/**
 * Image, media, PDF and editor modes get an extension filter. Folder and SaveText modes get an
 * unfiltered File type so that the when stays exhaustive.
 */
private fun ImageResourceManagerSelectionMode.fileKitType(): FileKitType = when (this) {
    ImageResourceManagerSelectionMode.Images,
    ImageResourceManagerSelectionMode.SingleImage,
    -> FileKitType.File(SupportedImageFileExtensions)

    ImageResourceManagerSelectionMode.Media,
    -> FileKitType.File(SupportedImageFileExtensions + SupportedVideoFileExtensions)

    ImageResourceManagerSelectionMode.Pdf,
    -> FileKitType.File(SupportedPdfFileExtensions)

    ImageResourceManagerSelectionMode.EditorDocument -> FileKitType.File(
        setOf("psd", "psb", "png", "jpg", "jpeg", "webp"),
    )

    ImageResourceManagerSelectionMode.Folder,
    ImageResourceManagerSelectionMode.MediaFolder,
    ImageResourceManagerSelectionMode.PdfFolder,
    ImageResourceManagerSelectionMode.SaveText,
    -> FileKitType.File()
}

/**
 * Each folder mode uses the same check as its file counterpart. EditorDocument requires a regular
 * file whose lowercased extension is in the same set as its dialog filter, and SaveText accepts
 * any regular file.
 */
private fun File.isAcceptedBy(selectionMode: ImageResourceManagerSelectionMode): Boolean = when (selectionMode) {
    ImageResourceManagerSelectionMode.Images,
    ImageResourceManagerSelectionMode.SingleImage,
    ImageResourceManagerSelectionMode.Folder,
    -> isSupportedImageFile()

    ImageResourceManagerSelectionMode.Media,
    ImageResourceManagerSelectionMode.MediaFolder,
    -> isSupportedMediaFile()

    ImageResourceManagerSelectionMode.Pdf,
    ImageResourceManagerSelectionMode.PdfFolder,
    -> isSupportedPdfFile()

    ImageResourceManagerSelectionMode.EditorDocument ->
        isFile && extension.lowercase() in setOf("psd", "psb", "png", "jpg", "jpeg", "webp")

    ImageResourceManagerSelectionMode.SaveText -> isFile
}

/**
 * The function trims the text, drops leading dots, lowercases it and keeps only letters and
 * digits. " .TxT " becomes "txt", ".tar.gz" becomes "targz", and "..." becomes blank and falls
 * back to "txt".
 */
private fun String.normalizedExtension(): String =
    trim()
        .trimStart('.')
        .lowercase()
        .filter { character -> character.isLetterOrDigit() }
        .ifBlank { "txt" }
