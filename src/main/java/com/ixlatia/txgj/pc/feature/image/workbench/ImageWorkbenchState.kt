/*
 * Holds the Compose-observable state of one image workbench session: the ordered source files, the
 * selected file and its load state, the workflow phase, and the output folder and name settings.
 * Most changes arrive as intents through dispatch, and every list edit ends in replaceSourceFiles,
 * which picks the selection and returns the phase to Editing unless a busy phase is running.
 * rememberImageWorkbenchState keeps one instance per session id. Two suspend helpers read an
 * image's pixel size or decode it to a bitmap on the IO dispatcher, turning errors into a failed
 * state or null.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.IntSize
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.foundation.image.isSupportedVideoFile
import com.ixlatia.txgj.pc.foundation.image.readImagePixelSize
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image

internal class ImageWorkbenchState(sourceFiles: List<File>) {
    /**
     * The constructor list is copied, so later changes to the caller's list do not reach the
     * workbench.
     */
    var activeSourceFiles: List<File> by mutableStateOf(sourceFiles.toList())
        private set
    /**
     * Starts on the first source, or null when the list is empty.
     */
    var selectedFile: File? by mutableStateOf(activeSourceFiles.firstOrNull())
    var selectedImageState: ImageWorkbenchImageLoadState by mutableStateOf(
        ImageWorkbenchImageLoadState.Loading
    )
    var phase: ImageWorkbenchPhase by mutableStateOf(ImageWorkbenchPhase.Editing)
        private set
    var selectedOutputDirectory: File? by mutableStateOf(null)
        private set
    var outputNamePrefix: String by mutableStateOf("")
        private set
    var outputNameSuffix: String by mutableStateOf("")
        private set
    var exportProgress: ImageWorkbenchProgress? by mutableStateOf(null)
        private set
    internal var completionState: ImageWorkbenchCompletionState? by mutableStateOf(null)

    val isExecutingFeature: Boolean
        get() = phase == ImageWorkbenchPhase.Processing
    val isSavingOutput: Boolean
        get() = phase == ImageWorkbenchPhase.Saving

    /**
     * Returns true for every intent except SwapSources, whose result reports whether a swap
     * actually happened.
     */
    fun dispatch(intent: ImageWorkbenchIntent): Boolean =
        when (intent) {
            is ImageWorkbenchIntent.SelectSource -> {
                selectedFile = intent.file
                true
            }
            is ImageWorkbenchIntent.RemoveSource -> {
                removeSourceFile(intent.file)
                true
            }
            is ImageWorkbenchIntent.SwapSources -> swapSourceFiles(intent.first, intent.second)
            is ImageWorkbenchIntent.ReplaceSources -> {
                replaceSourceFiles(intent.files, intent.fallbackSelectedFile)
                true
            }
            ImageWorkbenchIntent.StartEditing -> {
                startEditing()
                true
            }
            ImageWorkbenchIntent.BeginProcessing -> {
                phase = ImageWorkbenchPhase.Processing
                true
            }
            ImageWorkbenchIntent.BeginSaving -> {
                phase = ImageWorkbenchPhase.Saving
                true
            }
            is ImageWorkbenchIntent.FinishOutput -> {
                // FinishOutput must carry a non-busy phase, and require throws otherwise, so only
                // BeginProcessing and BeginSaving enter a working phase.
                require(!intent.phase.isBusy) { "输出完成阶段不能是忙碌状态" }
                phase = intent.phase
                true
            }
            is ImageWorkbenchIntent.ChangeOutputDirectory -> {
                selectedOutputDirectory = intent.directory
                true
            }
            is ImageWorkbenchIntent.ChangeOutputNamePrefix -> {
                outputNamePrefix = intent.value
                true
            }
            is ImageWorkbenchIntent.ChangeOutputNameSuffix -> {
                outputNameSuffix = intent.value
                true
            }
            is ImageWorkbenchIntent.ImageLoadChanged -> {
                selectedImageState = intent.state
                true
            }
            is ImageWorkbenchIntent.ProgressChanged -> {
                exportProgress = intent.progress
                true
            }
        }

    fun removeSourceFile(file: File) {
        val removedIndex = activeSourceFiles.indexOfWorkbenchFile(file)
        if (removedIndex < 0) return
        val nextFiles = activeSourceFiles.filterIndexed { index, _ -> index != removedIndex }
        // The fallback is the file just before the removed one, clamped into range. For [a, b, c],
        // removing a gives -1 clamped to 0, which is b, and removing c gives index 1, also b.
        // Removing the only file gives -1, so getOrNull yields null.
        val fallbackIndex = if (nextFiles.isEmpty()) -1 else (removedIndex - 1).coerceIn(0, nextFiles.lastIndex)
        // The fallback only matters when the removed file was selected, because replaceSourceFiles
        // keeps a selection that is still present.
        replaceSourceFiles(nextFiles, nextFiles.getOrNull(fallbackIndex))
    }

    fun swapSourceFiles(first: File, second: File): Boolean {
        val firstIndex = activeSourceFiles.indexOfWorkbenchFile(first)
        val secondIndex = activeSourceFiles.indexOfWorkbenchFile(second)
        // Unknown files, or a file swapped with itself, leave the list untouched and report false.
        if (firstIndex < 0 || secondIndex < 0 || firstIndex == secondIndex) return false
        val nextFiles = activeSourceFiles.toMutableList()
        val temporaryFile = nextFiles[firstIndex]
        nextFiles[firstIndex] = nextFiles[secondIndex]
        nextFiles[secondIndex] = temporaryFile
        // The selection usually survives a swap, since both files stay in the list, so first is
        // used only when nothing valid was selected.
        replaceSourceFiles(nextFiles, fallbackSelectedFile = first)
        return true
    }

    fun replaceSourceFiles(files: List<File>, fallbackSelectedFile: File?) {
        // An unchanged list returns early, so the selection and phase stay as they are.
        if (activeSourceFiles.hasSameWorkbenchFiles(files)) return
        val nextFiles = files.toList()
        // Files are matched by absolute path, not by File identity.
        val selectedPath = selectedFile?.absolutePath
        // Keep the current selection if still present, else the fallback if present, else the first file.
        val nextSelectedFile = nextFiles.firstOrNull { it.absolutePath == selectedPath }
            ?: fallbackSelectedFile.takeIf { it != null && nextFiles.indexOfWorkbenchFile(it) >= 0 }
            ?: nextFiles.firstOrNull()
        activeSourceFiles = nextFiles
        selectedFile = nextSelectedFile
        // A busy phase is left running; otherwise any list change sends the workbench back to
        // Editing.
        if (!phase.isBusy) phase = ImageWorkbenchPhase.Editing
    }

    fun startEditing() {
        // With no sources this does nothing, and the phase does not change.
        if (activeSourceFiles.isEmpty()) return
        selectedFile = selectedFile ?: activeSourceFiles.first()
        phase = ImageWorkbenchPhase.Editing
    }

    internal fun updateCompletionState(value: ImageWorkbenchCompletionState?) {
        completionState = value
    }
}

@Composable
internal fun rememberImageWorkbenchState(sessionId: Long, sourceFiles: List<File>): ImageWorkbenchState = remember(sessionId) {
    ImageWorkbenchState(sourceFiles = sourceFiles)
}

internal suspend fun loadWorkbenchImageSource(file: File?): ImageWorkbenchImageLoadState =
    when {
        file == null -> ImageWorkbenchImageLoadState.Failed("请选择图片")
        // Video files are not decoded here; they get a fixed 1280x720 size.
        file.isSupportedVideoFile() -> ImageWorkbenchImageLoadState.Ready(IntSize(1280, 720))
        else -> try {
            ImageWorkbenchImageLoadState.Ready(withContext(Dispatchers.IO) { file.readImagePixelSize() })
        } catch (error: Exception) {
            // A null error message falls back to a generic failure text.
            error.rethrowIfCancellation()
            ImageWorkbenchImageLoadState.Failed(error.message ?: "图片加载失败")
        }
    }

internal suspend fun File.toWorkbenchImageSrc(): ImageBitmap? = withContext(Dispatchers.IO) {
    try {
        // The whole file is read into memory, and use closes the Skia image once it has been
        // converted; any decode error yields null.
        Image.makeFromEncoded(readBytes()).use { skiaImage ->
            skiaImage.toComposeImageBitmap()
        }
    } catch (error: Exception) {
        error.rethrowIfCancellation()
        null
    }
}
