/*
 * Runs a document's recovery cleanup on the IO dispatcher and suspends the caller until it
 * finishes.
 */
package com.ixlatia.txgj.pc.feature.editor

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearRecoveryOnIo(
    closing: EditorDocument,
    recoveryDirectory: File,
) {
    withContext(Dispatchers.IO) {
        closing.clearRecovery(recoveryDirectory)
    }
}
