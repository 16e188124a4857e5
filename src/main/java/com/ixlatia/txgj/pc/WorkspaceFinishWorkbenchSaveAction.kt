/*
 * Adapts finishing a workbench save into a two-argument callback, passing the record id and
 * completion info unchanged to the command coordinator.
 */
package com.ixlatia.txgj.pc

import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCompletionInfo

internal class WorkspaceFinishWorkbenchSaveAction(
    private val coordinator: AppShellCommandCoordinator
) : (Long, ImageWorkbenchCompletionInfo) -> Unit {

    override fun invoke(
        recordId: Long,
        completionInfo: ImageWorkbenchCompletionInfo
    ) {
        coordinator.finishWorkbenchSave(recordId, completionInfo)
    }
}
