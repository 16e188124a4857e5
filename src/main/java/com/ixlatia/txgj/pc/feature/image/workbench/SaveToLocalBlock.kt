/*
 * Runs the prepare-save step as a suspend function object. It checks that the command's output
 * directory is writable, then has the coordinator persist the pending delivery for that command.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import com.ixlatia.txgj.pc.foundation.platform.requireWritableSaveDirectory

private class SaveToLocalBlock(
    private val command: ImageWorkbenchLocalSaveCommand,
    private val coordinator: ImageWorkbenchSaveCoordinator,
    private val sessionGuard: ImageWorkbenchSessionGuard,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        requireWritableSaveDirectory(command.outputDirectory)
        coordinator.persistPendingDelivery(
            command.completionState,
            command.sourceFiles,
            command.outputDirectory,
            sessionGuard,
        )
    }
}
