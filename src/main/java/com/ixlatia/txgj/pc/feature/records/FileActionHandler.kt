/*
 * Binds a fixed file to the action callback, so callers report only the action.
 */
package com.ixlatia.txgj.pc.feature.records

import java.io.File

class FileActionHandler(
    private val onAction: (File, RecordFileAction) -> Unit,
    private val file: File,
) : (RecordFileAction) -> Unit {
    override fun invoke(action: RecordFileAction) {
        onAction(file, action)
    }
}
