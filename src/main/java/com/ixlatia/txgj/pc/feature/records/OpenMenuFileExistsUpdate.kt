/*
 * Refreshes the shared fileExists state from a disk check run on the IO dispatcher, keeping
 * file-system access off the caller's thread.
 */
package com.ixlatia.txgj.pc.feature.records

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OpenMenuFileExistsUpdate(
    private val file: File,
    private val fileExists: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        fileExists.value = withContext(Dispatchers.IO) {
            OpenMenuFileExistsCheck(file).invoke()
        }
    }
}
