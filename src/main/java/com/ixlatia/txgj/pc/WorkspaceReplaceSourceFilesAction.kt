/*
 * Hands a list of files to the coordinator to replace the workbench source files, forwarding the
 * list without filtering it.
 */
package com.ixlatia.txgj.pc

import com.ixlatia.txgj.pc.appshell.AppShellCoordinator

import java.io.File

internal class WorkspaceReplaceSourceFilesAction(
    private val coordinator: AppShellCoordinator
) : (List<File>) -> Unit {

    override fun invoke(files: List<File>) {
        coordinator.replaceWorkbenchSourceFiles(files)
    }
}
