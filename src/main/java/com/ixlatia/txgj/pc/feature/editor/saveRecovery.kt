/*
 * Writes recovery data for each registered document, or clears it for discarded ones, then
 * disposes every session.
 */
package com.ixlatia.txgj.pc.feature.editor

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun saveRecovery(
    allSessions: ConcurrentHashMap.KeySetView<EditorDocument, Boolean>,
    recoveryDirectory: File,
) {
    // NonCancellable lets the loop finish even if the calling coroutine is cancelled.
    withContext(NonCancellable) {
        // A snapshot list means documents added or removed meanwhile don't change this pass.
        allSessions.toList().forEach { document ->
            runCatching {
                if (document.discarded) {
                    document.clearRecovery(recoveryDirectory)
                } else {
                    document.writeRecovery(recoveryDirectory)
                }
            }
            document.session.dispose()
        }
    }
}
