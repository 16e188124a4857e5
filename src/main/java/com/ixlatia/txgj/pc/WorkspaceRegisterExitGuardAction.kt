/*
 * Passes an editor exit guard, or null, to the coordinator; the guard itself takes a no-argument
 * callback as its only parameter.
 */
package com.ixlatia.txgj.pc

import com.ixlatia.txgj.pc.appshell.AppShellCoordinator

internal class WorkspaceRegisterExitGuardAction(
    private val coordinator: AppShellCoordinator
) : (((() -> Unit) -> Unit)?) -> Unit {

    override fun invoke(guard: ((() -> Unit) -> Unit)?) {
        coordinator.registerEditorExitGuard(guard)
    }
}
