/*
 * Finishes a local save as a callable object. It writes the saved result into workbench state with
 * the working directory and billing IDs cleared, then clears the pending delivery and the old
 * working directory, ignoring any cleanup failure. Last, it calls onCompleted and moves the phase
 * to Saved.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import java.io.File

internal class CompleteSaveBlock(
    private val sessionGuard: ImageWorkbenchSessionGuard,
    private val coordinator: ImageWorkbenchSaveCoordinator,
    private val completionState: ImageWorkbenchCompletionState,
    private val saveResult: ImageWorkbenchProcessResult,
    private val sourceCount: Int,
    private val outputDirectory: File,
    private val onCompleted: () -> Unit,
) {
    suspend operator fun invoke(): Boolean {
        sessionGuard.ensureCurrent()
        coordinator.workbenchState.updateCompletionState(
            completionState.copy(
                result = saveResult,
                workingDirectory = null,
                sourceCount = sourceCount,
                localBillingClientRecordId = null,
                localBillingOwnerUserId = null,
                outputDirectory = outputDirectory,
                savedToLocal = true,
            ),
        )
        val feature = coordinator.feature
        val currentCompletionState = completionState
        // 清理失败不影响保存结果
        runCatching {
            ImageWorkbenchPendingDeliveryStore.clear(
                feature = feature,
                completionState = currentCompletionState,
                ensureCurrent = sessionGuard::ensureCurrent,
            )
            // The old working directory comes from the constructor's completion state, because the
            // stored state now holds null for it. It is kept when it equals the output directory.
            val oldWorkingDirectory = completionState.workingDirectory
            if (oldWorkingDirectory != null && oldWorkingDirectory != outputDirectory) {
                oldWorkingDirectory.deleteRecursivelyOnIo()
            }
        }
        onCompleted()
        // The block's Boolean result is whatever dispatching the Saved transition returns.
        return coordinator.workbenchState.dispatch(
            ImageWorkbenchIntent.FinishOutput(ImageWorkbenchPhase.Saved),
        )
    }
}
