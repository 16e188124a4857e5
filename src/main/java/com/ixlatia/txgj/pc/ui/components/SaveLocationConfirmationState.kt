/*
 * Picks a save directory: a remembered writable one is returned at once, otherwise a request is
 * published in pending for the UI. confirm suspends on its result; accept validates the chosen
 * directory, stores it and completes that request.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.foundation.platform.requireWritableSaveDirectory
import com.ixlatia.txgj.pc.foundation.preferences.AppPreferences
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SaveLocationConfirmationState(private val preferences: AppPreferences) {
    var pending by mutableStateOf<SaveLocationRequest?>(null)
        private set
    suspend fun confirm(defaultDirectory: File, forcePrompt: Boolean = false): File? {
        // Only one confirmation may run at once; a second call throws IllegalStateException.
        check(pending == null) { "保存位置确认尚未完成" }
        val preference = preferences.observe().value
        val savedDirectory = preference.saveDirectoryPath?.let(::File)
        // Validate the remembered directory, keeping coroutine cancellation propagating.
        val savedDirectoryResult = savedDirectory?.let { directory ->
            try {
                Result.success(requireWritableSaveDirectory(directory))
            } catch (error: Exception) {
                error.rethrowIfCancellation()
                Result.failure(error)
            }
        }
        // Returns without prompting only when asking is off and the saved directory validated; a
        // failed check prompts with its message.
        if (!forcePrompt && !preference.askBeforeSaving && savedDirectoryResult?.isSuccess == true) return savedDirectoryResult.getOrThrow()
        val request = SaveLocationRequest(directory = savedDirectory ?: defaultDirectory, createIfMissing = savedDirectory == null, rememberDirectory = !preference.askBeforeSaving, error = savedDirectoryResult?.exceptionOrNull()?.localizedMessage)
        pending = request
        // Clearing pending only when it is still this request and cancelling the deferred means a
        // cancelled confirm leaves no stale prompt.
        try { return request.result.await() } finally { if (pending === request) pending = null; request.result.cancel() }
    }

    suspend fun accept(request: SaveLocationRequest, directory: File, createIfMissing: Boolean, remember: Boolean) {
        if (pending !== request) return
        val targetDirectory = requireWritableSaveDirectory(directory, createIfMissing)
        if (pending !== request) return
        withContext(Dispatchers.IO) { preferences.setSaveLocation(targetDirectory.absolutePath, !remember) }
        // Checked again after the IO write, since confirm may have been cancelled while it ran.
        if (pending === request) request.result.complete(targetDirectory)
    }
}
