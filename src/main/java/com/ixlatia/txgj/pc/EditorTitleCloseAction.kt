/*
 * Adapts the shell coordinator's request to close the workbench into a no-argument callback that
 * UI code can call.
 */
package com.ixlatia.txgj.pc

import com.ixlatia.txgj.pc.appshell.AppShellCoordinator

internal class EditorTitleCloseAction(
    private val coordinator: AppShellCoordinator
) : () -> Unit {

    override fun invoke() {
        coordinator.requestCloseWorkbench()
    }
}
