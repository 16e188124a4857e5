/*
 * No-argument action that passes its fixed file to the remove-request callback. The track row
 * caches one per file.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import java.io.File

internal class RemoveFileAction(
    private val onRequestRemoveFile: (File) -> Unit,
    private val file: File,
) : () -> Unit {

    override fun invoke() {
        onRequestRemoveFile(file)
    }
}
