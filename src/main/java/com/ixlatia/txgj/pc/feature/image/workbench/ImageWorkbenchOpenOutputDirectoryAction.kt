/*
 * Adapts the output coordinator into a (File) -> Unit callback that opens the given directory
 * through openOutputDirectory.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import java.io.File

private class ImageWorkbenchOpenOutputDirectoryAction(
    private val outputCoordinator: ImageWorkbenchOutputCoordinator,
) : (File) -> Unit {
    override fun invoke(directory: File) {
        outputCoordinator.openOutputDirectory(directory)
    }
}
