/*
 * No-argument action binding one file to the select callback, so the track row can cache it per
 * file.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import java.io.File

internal class SelectFileAction(
    private val onSelectFile: (File) -> Unit,
    private val file: File,
) : () -> Unit {

    override fun invoke() {
        onSelectFile(file)
    }
}
