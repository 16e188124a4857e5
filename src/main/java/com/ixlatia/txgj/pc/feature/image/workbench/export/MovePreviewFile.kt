/*
 * Moves a finished preview into its reserved output path while holding the given mutex, and checks
 * that the session is still current both before and after the move.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import java.io.File
import java.nio.file.Path

import kotlinx.coroutines.sync.Mutex

private suspend fun movePreviewFile(
    ensureSessionCurrent: suspend () -> Unit,
    mutex: Mutex,
    sourcePreview: Path,
    previewOutput: Path,
): File {
    ensureSessionCurrent()
    moveToReservedOutput(mutex, sourcePreview, previewOutput)
    // The second check comes after the move, so a session that was superseded during the move does
    // not get the file back.
    ensureSessionCurrent()
    return previewOutput.toFile()
}
