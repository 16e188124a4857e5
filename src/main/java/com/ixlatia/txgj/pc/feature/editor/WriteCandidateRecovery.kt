/*
 * Writes candidate recovery data; a null recoveryDirectory throws NullPointerException.
 */
package com.ixlatia.txgj.pc.feature.editor

import java.io.File

internal suspend fun writeCandidateRecovery(
    candidate: EditorDocument,
    recoveryDirectory: File?,
) {
    candidate.writeRecovery(recoveryDirectory!!)
}
