/*
 * Closes one editor document and removes it from the shared session set.
 */
package com.ixlatia.txgj.pc.feature.editor

import java.io.File
import java.util.concurrent.ConcurrentHashMap

internal suspend fun closeNow(
    closing: EditorDocument,
    allSessions: ConcurrentHashMap.KeySetView<EditorDocument, Boolean>,
    recoveryDirectory: File,
) {
    // If clearing throws, the session is neither disposed nor removed from the set.
    clearRecoveryOnIo(closing, recoveryDirectory)
    closing.session.dispose()
    allSessions.remove(closing)
}
