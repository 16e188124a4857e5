/*
 * Exposes the output coordinator's openOutputDirectory as a function value that takes the file to
 * open.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import java.io.File

private class ImageWorkbenchOpenOutputDirectoryHandler(
    private val outputCoordinator: ImageWorkbenchOutputCoordinator,
) : (File) -> Unit {
    override fun invoke(file: File) {
        outputCoordinator.openOutputDirectory(file)
    }
}
